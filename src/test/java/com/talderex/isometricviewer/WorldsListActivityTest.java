/*
 * Tests WorldsListActivity under Robolectric: worlds listed newest first, the close-the-world
 * dialog and the backup made before editing, the help layout, restoring a world from its backup
 * (also from the editor's corrupted-database prompt), and a list whose worlds vanish while it is
 * paused. setUp adds to TestData.setUp() a world "Older" with only an empty level.dat and an old
 * timestamp, plus a folder without level.dat. open(...) starts the activity with a mode extra.
 * list(...) lays out the ListView so that its row views exist before they are read.
 */
package com.talderex.isometricviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.galvavio.buildingsformcpe.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WorldsListActivityTest {

    final File worlds = new File(WorldsListActivity.MINECRAFT_WORLDS_DIR);

    @Before
    public void setUp() throws Exception {
        TestData.setUp();
        File older = new File(worlds, "Older");
        older.mkdirs();
        // An empty level.dat is enough for the folder to be listed.
        Files.write(new File(older, "level.dat").toPath(), new byte[0]); // no levelname.txt: named after its folder
        // A timestamp of 1000 ms puts this world after Sample in the newest-first order.
        older.setLastModified(1000);
        // A folder without level.dat, which must not be listed.
        new File(worlds, "NotAWorld").mkdirs();
    }

    static WorldsListActivity open(WorldConstants.Mode mode) {
        return Robolectric.buildActivity(WorldsListActivity.class,
                new Intent().putExtra(AndroidLauncher.MODE_KEY, mode)).setup().get();
    }

    static ListView list(Activity activity) {
        ListView list = activity.findViewById(R.id.worldList);
        // A ListView creates row views only when laid out, so without this getChildAt would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void listsWorldsNewestFirstAndBacksUpTheChosenOneBeforeOpeningIt() throws Exception {
        WorldsListActivity activity = open(WorldConstants.Mode.PLACING);
        ListView list = list(activity);
        // Two rows: NotAWorld is left out.
        assertEquals(2, list.getCount());
        View first = list.getChildAt(0);
        assertEquals("Sample World", ((TextView) first.findViewById(R.id.world_name)).getText().toString());
        WorldInfo sample = (WorldInfo) list.getItemAtPosition(0);
        assertEquals(sample.getFormattedDate(), ((TextView) first.findViewById(R.id.world_date)).getText().toString());
        assertEquals(new File(worlds, "Sample/world_icon.jpeg").getAbsolutePath(), sample.getIconPath());
        assertEquals("Older", ((TextView) list.getChildAt(1).findViewById(R.id.world_name)).getText().toString());

        // the close-the-world dialog, "don't show again" ticked
        list.performItemClick(first, 0, 0);
        TestData.idle();
        CloseWorldDialog dialog = (CloseWorldDialog) activity.getSupportFragmentManager().findFragmentByTag(CloseWorldDialog.TAG);
        // The view id is spelled as declared, undersand_checkbox.
        dialog.getView().findViewById(R.id.undersand_checkbox).performClick();
        dialog.getView().findViewById(R.id.ok_close).performClick();
        TestData.idle();
        assertFalse(activity.getSharedPreferences(WorldConstants.HELP_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(WorldsListActivity.SHOW_CLOSE_WORLD_DIALOG_KEY, true));
        // The chosen world was backed up before the editor was started.
        assertTrue(new File(WorldBackups.BACKUP_DIR, "Sample/db/CURRENT").exists());
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AndroidLauncher.class.getName(), started.getComponent().getClassName());
        // The path is MINECRAFT_WORLDS_DIR joined to "Sample" with no separator added, so the
        // constant must end with one.
        assertEquals(WorldsListActivity.MINECRAFT_WORLDS_DIR + "Sample", started.getStringExtra("pathToMinecraftWorld"));

        // placed: the world list finishes with the chosen folder
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        TestData.idle();
        assertTrue(activity.isFinishing());
        // After RESULT_OK from the editor, the activity finishes and returns the chosen folder
        // name.
        assertEquals("Sample", shadowOf(activity).getResultIntent().getStringExtra(WorldsListActivity.CLICKED_WORLD_FOLDER_KEY));
    }

    @Test
    public void dontSeeYourWorldsShowsTheHelpLayout() {
        WorldsListActivity activity = open(WorldConstants.Mode.SELECTING);
        View root = activity.getWindow().getDecorView();
        assertNotNull(TestData.withText(root, activity.getString(R.string.dont_see_your_worlds)));
        // Tapping "yes" replaces the world list with the help layout.
        TestData.withText(root, activity.getString(R.string.yes)).performClick();
        assertNull(activity.findViewById(R.id.worldList));
    }

    @Test
    public void restoresAWorldFromItsBackupAlsoWhenItsDatabaseIsCorrupted() throws Exception {
        File backup = new File(WorldBackups.BACKUP_DIR, "Sample"), current = new File(worlds, "Sample/db/CURRENT");
        // The backup is taken while CURRENT is still intact, and the world is broken only after
        // that.
        WorldScanner.copyRecursive(new File(worlds, "Sample"), backup);
        Files.write(current.toPath(), "broken".getBytes(StandardCharsets.UTF_8));

        WorldsListActivity activity = open(WorldConstants.Mode.RESTORING);
        // In restoring mode, tapping a row copies its backup over the world.
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        TestData.idle();
        // The restored CURRENT again holds the backup's content.
        assertEquals("MANIFEST-000004\n", new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());

        // the editor finds the database corrupted: "Ok" leaves it and restores the world
        Files.write(current.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        boolean[] exited = {false};
        // Gdx.app is replaced so the test can see that the editor asks to exit.
        Gdx.app = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Application.class}, (p, m, a) -> {
            exited[0] |= m.getName().equals("exit");
            return null;
        });
        // The launcher is built but not set up, so onDbCorrupted can be called on it directly.
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class,
                new Intent().putExtra("pathToMinecraftWorld", WorldsListActivity.MINECRAFT_WORLDS_DIR + "Sample")).get();
        launcher.onDbCorrupted();
        TestData.idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.db_is_corrupted), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // "Ok" exits the editor and restores the world from its backup.
        assertTrue(exited[0]);
        assertEquals("MANIFEST-000004\n", new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8));

        // a file of the backup that can't be read: the failure is shown and the list takes taps again
        Files.createSymbolicLink(new File(backup, "db/gone").toPath(), new File(backup, "missing").toPath());
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        TestData.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.copy_failed, "")));
        // After the failure, clickEnabled is true again, so the list takes taps.
        assertTrue(activity.clickEnabled);
    }

    @Test
    public void worldsGoneWhileListPausedLeaveNoRows() {
        ActivityController<WorldsListActivity> controller = Robolectric.buildActivity(WorldsListActivity.class,
                new Intent().putExtra(AndroidLauncher.MODE_KEY, WorldConstants.Mode.PLACING)).setup().pause();
        WorldScanner.deleteRecursive(worlds);
        // On resume the list is built again and has no rows left.
        WorldsListActivity activity = controller.resume().get();
        assertFalse(activity.worldListProvider.hasWorlds());
        assertEquals(0, ((ListView) activity.findViewById(R.id.worldList)).getCount());
    }
}
