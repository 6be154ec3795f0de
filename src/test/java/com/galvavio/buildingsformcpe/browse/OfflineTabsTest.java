/*
 * Drives the main screen's offline tabs through Robolectric as a user would. Each test starts
 * BuildingPlacingActivity, clicks a tab by its index in the tab row, reads card names from the
 * list's adapter, taps buttons on the top card and checks the activity started for result. Every
 * click or scroll is followed by idle(), so pages load and the next tap is not swallowed by the
 * cards' one-second guard. Kept buildings live in the BuildingCache singleton, so tests add them
 * there before opening the My buildings or Downloaded tab.
 */
package com.galvavio.buildingsformcpe.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvavio.buildingsformcpe.AdsManager;
import com.galvavio.buildingsformcpe.BuildingPlacingActivity;
import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.TestData;
import com.galvavio.buildingsformcpe.WorldsListActivityWithEvents;
import com.galvavio.buildingsformcpe.offline.BuildingCache;
import com.galvavio.buildingsformcpe.online.BuildingOnline;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.talderex.isometricviewer.AndroidLauncher;
import com.talderex.isometricviewer.WorldConstants.Mode;
import com.talderex.isometricviewer.util.FileUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bundled, My buildings and Downloaded tabs of the main screen, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTabsTest {

	/**
	 * Set by start(). Every helper reads views from it, so start() must run before any of them;
	 * job 6 calls start() a second time and this field then points to the new activity.
	 */
	private BuildingPlacingActivity activity;

	/** No worlds or search server: these tabs work offline. */
	private void start() throws Exception {
		// setup() takes the activity through create, start and resume, and the idle that follows
		// lets the first page of the default tab load.
		activity = Robolectric.buildActivity(BuildingPlacingActivity.class).setup().get();
		idle();
	}

	/** Lets a second pass (the cards ignore taps within a second of the last) and background work come back. */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Runs after the looper has moved on, so work posted by the click or scroll is included.
		TestData.idle();
	}

	/**
	 * Index counts children of tab_row from 0. In these tests 9 is the tab with make_btn that
	 * lists own buildings, 10 lists downloaded ones and 6 is the tab behind the rewarded ad.
	 */
	private void tab(int index) throws Exception {
		((ViewGroup) activity.findViewById(R.id.tab_row)).getChildAt(index).performClick();
		idle();
	}

	private ListView list() {
		// The ListView is the first child of the buildings_list container, not the container
		// itself. list(), names(), scrollTo() and tapCard() all rely on that layout.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.buildings_list)).getChildAt(0);
	}

	private List<String> names() {
		ListView list = list();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a fresh card for each adapter position, so
			// the result holds every loaded entry, including those scrolled off screen.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.building_name)).getText().toString());
		}
		return names;
	}

	private void scrollTo(int position) throws Exception {
		// Moving the row to the top is what brings the last loaded card near the end and makes the
		// tab load its next page.
		list().setSelection(position);
		idle();
	}

	/** Taps a button of the first card on screen. */
	private void tapCard(int buttonId) throws Exception {
		// Child 0 is the top card on screen, which after a scroll is not adapter position 0.
		// Throws if the card has no view with this id.
		list().getChildAt(0).findViewById(buttonId).performClick();
		idle();
	}

	private IntentForResult nextStarted() {
		// Takes the next launch from the shadow's queue, so each call consumes one. Returns null
		// when nothing was started, which aFailedUnzipDismissesTheLoadingDialog relies on.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static File write(File file, String text) throws Exception {
		// Makes the parent folders first, so files can be written into fresh cache subfolders.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes());
		}
		return file;
	}

	/**
	 * Every launch here is a one-by-one-chunk building from bottomY 4 in a world 256 high, so only
	 * topY is passed per call. The -1 defaults make a missing extra fail instead of matching.
	 */
	private static void assertLaunch(IntentForResult started, Class<?> cls, int requestCode, Mode mode, File filePath,
			String fileName, int topY) {
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		assertEquals(mode, started.intent.getSerializableExtra("mode"));
		assertEquals(filePath.getAbsolutePath(), started.intent.getStringExtra("filePath"));
		assertEquals(fileName, started.intent.getStringExtra("fileName"));
		assertEquals(topY, started.intent.getIntExtra("topY", -1));
		assertEquals(4, started.intent.getIntExtra("bottomY", -1));
		assertEquals(1, started.intent.getIntExtra("chunksOnX", -1));
		assertEquals(1, started.intent.getIntExtra("chunksOnY", -1));
		assertEquals(256, started.intent.getIntExtra("worldTop", -1));
	}

	// job 1
	@Test
	public void browsesCategoriesPagesOnScrollKeepsEachTabsPlaceAndScrollsToTop() throws Exception {
		start();
		tab(7);
		// Tab 7 holds a single bundled entry.
		assertEquals(Arrays.asList("Ship 1"), names());
		tab(0);
		List<String> builds = Arrays.asList("Build 7", "Build 6", "Build 5", "Build 4", "Build 3", "Build 2", "Build 1");
		// Pages are five cards with the newest first, so Build 2 and Build 1 are missing until the
		// list nears its end.
		assertEquals(builds.subList(0, 5), names());
		// With row 4 on top the last loaded card is near the end, so the last two builds load as
		// one more page.
		scrollTo(4);
		assertEquals(builds, names());
		scrollTo(6);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_to_top_btn).getVisibility());

		tab(1);
		assertEquals(Arrays.asList("Creation 1"), names());
		// back on the tab, enough pages load again to cover its kept place
		tab(0);
		assertEquals(builds, names());
		// The tab comes back at row 6, the place it had when the user left it.
		assertEquals(6, list().getFirstVisiblePosition());

		scrollTo(5);
		// Scrolling to top clears the list and reloads only its first page. That is why just five
		// names come back, position 0 is first and the button is INVISIBLE rather than GONE.
		activity.findViewById(R.id.scroll_to_top_btn).performClick();
		idle();
		assertEquals(builds.subList(0, 5), names());
		assertEquals(0, list().getFirstVisiblePosition());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.scroll_to_top_btn).getVisibility());
	}

	// job 2
	@Test
	public void reviewUnpacksTheBuildingAndSelectYourWorldGoesOnToInstalling() throws Exception {
		start();
		tapCard(R.id.eye_btn);
		// The chosen building's zip is unpacked into this cache folder before any launch.
		File temp = new File(activity.getCacheDir(), "tempReading");
		IntentForResult review = nextStarted();
		// builds_7 is the top card of the default tab; its topY is 8.
		assertLaunch(review, AndroidLauncher.class, 223, Mode.REVIEWING, temp, "builds_7", 8);
		assertTrue(new File(temp, "builds_7/0_0").isFile());

		// A copy of the review intent's extras without "mode" is read as the viewer's "Select your
		// world" answer. The activity then relaunches for placing with the same file and heights.
		Intent selectYourWorld = new Intent().putExtras(review.intent);
		selectYourWorld.removeExtra("mode");
		shadowOf(activity).receiveResult(review.intent, Activity.RESULT_OK, selectYourWorld);
		assertLaunch(nextStarted(), WorldsListActivityWithEvents.class, 8842, Mode.PLACING, temp, "builds_7", 8);
	}

	// job 3
	@Test
	public void imageAndSaveButtonsUnpackAndOpenTheWorldListForPlacing() throws Exception {
		start();
		tab(3);
		File temp = new File(activity.getCacheDir(), "tempReading");
		// Both buttons must give the same launch. temp is deleted before each tap so that the file
		// check proves each tap unpacked the zip again.
		for (int button : new int[] {R.id.save_btn, R.id.building_image}) {
			FileUtils.deleteRecursively(temp);
			tapCard(button);
			IntentForResult install = nextStarted();
			assertLaunch(install, WorldsListActivityWithEvents.class, 8842, Mode.PLACING, temp, "house_1", 7);
			assertTrue(new File(temp, "house_1/0_0").isFile());
		}
	}

	/** A selection as the editor saves it: the folder arrayPath holding the building folder of the same name. */
	private File selection(String id) throws Exception {
		// The editor's layout is arrayPath/id/0_0. The id comes from the folder name, so the kept
		// entry, zip and image are all named after it.
		File arrayPath = new File(activity.getCacheDir(), id);
		write(new File(arrayPath, id + "/0_0"), "0 4 0 minecraft:stone\n");
		return arrayPath;
	}

	// job 4
	@Test
	public void aMadeBuildingIsKeptAndShowsInMyBuildings() throws Exception {
		start();
		tab(9);
		// make_btn opens the worlds list in SELECTING mode under request 1456; its result is what
		// creates the building.
		activity.findViewById(R.id.make_btn).performClick();
		IntentForResult select = nextStarted();
		assertEquals(WorldsListActivityWithEvents.class.getName(), select.intent.getComponent().getClassName());
		assertEquals(1456, select.requestCode);
		assertEquals(Mode.SELECTING, select.intent.getSerializableExtra("mode"));

		File screen = write(new File(activity.getCacheDir(), "screen.jpeg"), "jpeg");
		// These are the extras the editor returns. The entry takes its heights from them,
		// arrayPath is zipped into the cache's array folder and screenPath is kept as made_1.jpeg
		// in the image folder.
		Intent made = new Intent().putExtra("bottomY", 4).putExtra("topY", 6).putExtra("chunksOnX", 1)
				.putExtra("chunksOnY", 1).putExtra("worldTop", 256).putExtra("screenPath", screen.getAbsolutePath())
				.putExtra("arrayPath", selection("made_1").getAbsolutePath());
		shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, made);
		idle();

		JSONArray mine = BuildingCache.getInstance().getMyBuildings();
		assertEquals(1, mine.length());
		assertEquals("made_1", mine.getJSONObject(0).getString("id"));
		assertEquals(6, mine.getJSONObject(0).getInt("topY"));
		assertTrue(new File(BuildingCache.getInstance().getImageDirPath(), "made_1.jpeg").isFile());
		// The new entry already shows on the open tab without a reload.
		assertEquals(1, list().getAdapter().getCount());

		// the kept zip installs like a bundled one
		tapCard(R.id.save_btn);
		File temp = new File(activity.getCacheDir(), "tempReading");
		assertLaunch(nextStarted(), WorldsListActivityWithEvents.class, 8842, Mode.PLACING, temp, "made_1", 6);
		assertTrue(new File(temp, "made_1/0_0").isFile());
	}

	/**
	 * Every entry gets topY 5, bottomY 4 and one chunk each way. The url acts as the id: d_7 is
	 * later kept as d_7.zip in the array folder. The null argument keeps no image.
	 */
	private static void keepDownloaded(String name, String url, File zip) throws Exception {
		BuildingOnline online = new BuildingOnline();
		online.setName(name);
		online.setTopY(5);
		online.setBottomY(4);
		online.setChunksOnX(1);
		online.setChunksOnY(1);
		online.setWorldTop(256);
		online.setFileBlocksUrl(url);
		BuildingCache.getInstance().addDownloadedBuilding(online, zip.getAbsolutePath(), null);
	}

	private static void confirmDelete() throws Exception {
		// Checking isShowing proves the delete tap opened a dialog; only its positive button
		// removes anything.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// job 5
	@Test
	public void myAndDownloadedTabsListKeptBuildingsAndDeleteOneAfterConfirming() throws Exception {
		start();
		File screen = write(new File(activity.getCacheDir(), "screen.jpeg"), "jpeg");
		// addMyBuilding takes topY, bottomY, chunksOnX, chunksOnY and worldTop in that order, as
		// the result extras in job 4 supply them.
		BuildingCache.getInstance().addMyBuilding(6, 4, 1, 1, 256, selection("made_1").getAbsolutePath(), screen.getAbsolutePath());
		keepDownloaded("Tower", "tower_1", write(new File(activity.getCacheDir(), "tower.zip"), "zip"));
		tab(10);
		// The downloaded tab shows only the downloaded entry; the own building appears only on tab
		// 9.
		assertEquals(Arrays.asList("Tower"), names());
		tab(9);
		assertEquals(1, list().getAdapter().getCount());

		File zip = new File(BuildingCache.getInstance().getArrayDirPath(), "made_1.zip");
		File image = new File(BuildingCache.getInstance().getImageDirPath(), "made_1.jpeg");
		tapCard(R.id.delete_btn);
		// The tap alone deletes nothing: both files stay until the dialog is confirmed.
		assertTrue(zip.isFile() && image.isFile());
		confirmDelete();
		assertFalse(zip.exists() || image.exists());
		assertEquals(0, BuildingCache.getInstance().getMyBuildings().length());
		assertEquals(0, list().getAdapter().getCount());
		// Deleting an own building leaves the downloaded list untouched.
		assertEquals(1, BuildingCache.getInstance().getDownloadedBuildings().length());
	}

	// job 6
	@Test
	public void redstoneListHidesBehindTheRewardedAdWhileOneIsLoaded() throws Exception {
		start();
		tab(6);
		// With no ad loaded the watch button is hidden and the list shows directly.
		assertEquals(View.GONE, activity.findViewById(R.id.watchAdButton).getVisibility());
		assertEquals(Arrays.asList("Redstone machine 1"), names());

		// This flag is static, so the finally block clears it again and later tests start without
		// ads.
		RewardedAd.setTestAdsAvailable(true);
		try {
			// A new activity is needed so that the tab is opened with an ad loaded.
			start();
			tab(6);
			View list = activity.findViewById(R.id.buildings_list);
			View watch = activity.findViewById(R.id.watchAdButton);
			assertEquals(View.GONE, list.getVisibility());
			assertEquals(View.VISIBLE, watch.getVisibility());
			watch.performClick();
			idle();
			assertEquals(View.VISIBLE, list.getVisibility());
			assertEquals(View.GONE, watch.getVisibility());
			assertEquals(Arrays.asList("Redstone machine 1"), names());

			// the ad is used up: other errors are only logged, code 5 loads another
			RewardedAdListener listener = new RewardedAdListener((RedstoneFragment)
					activity.getFragmentManager().findFragmentById(R.id.fragment_container), (Button) watch, activity);
			listener.onRewardedAdFailedToShow(2);
			idle();
			assertFalse(AdsManager.getInstance().isRewardedAdLoaded());
			listener.onRewardedAdFailedToShow(5);
			idle();
			assertTrue(AdsManager.getInstance().isRewardedAdLoaded());
		} finally {
			RewardedAd.setTestAdsAvailable(false);
		}
	}

	// rule: after a delete the next page starts right after the last entry shown (nextFromEnd--)
	@Test
	public void deletingThenScrollingShowsEveryOtherBuildingOnce() throws Exception {
		start();
		File zip = write(new File(activity.getCacheDir(), "d.zip"), "zip");
		// All seven entries share one source zip, but each is kept under its own id d_1 to d_7.
		for (int i = 1; i <= 7; i++) keepDownloaded("D" + i, "d_" + i, zip);
		tab(10);
		assertEquals(Arrays.asList("D7", "D6", "D5", "D4", "D3"), names());
		// The top card is D7, the newest.
		tapCard(R.id.delete_btn);
		confirmDelete();
		assertFalse(new File(BuildingCache.getInstance().getArrayDirPath(), "d_7.zip").exists());
		scrollTo(3);
		// Four cards stay after the delete, so the next page must begin with D2. Six names with D3
		// once show that nothing was skipped or repeated.
		assertEquals(Arrays.asList("D6", "D5", "D4", "D3", "D2", "D1"), names());
	}

	// rule: a building that can't be unpacked closes the loading dialog and opens nothing
	@Test
	public void aFailedUnzipDismissesTheLoadingDialog() throws Exception {
		start();
		// The zip path is never written, so unpacking it fails.
		keepDownloaded("Lost", "lost_1", new File(activity.getCacheDir(), "missing.zip"));
		tab(10);
		tapCard(R.id.save_btn);
		// The loading dialog is gone and no activity was launched.
		assertNull(activity.getFragmentManager().findFragmentByTag("loadingDialog"));
		assertNull(nextStarted());
	}
}
