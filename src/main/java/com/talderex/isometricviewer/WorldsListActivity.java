/*
 * Lists world folders and, by the mode in its launch intent, backs up and opens a chosen world in
 * the launcher activity or restores a backup. A click goes to onWorldSelected, which may first
 * show CloseWorldDialog, answered through onConfirm or cancel. selectWorld, placeWorld and
 * restoreWorld then run a WorldBackups operation whose callbacks show and dismiss a
 * BackupDialogFragment. For select and place, launchWorldEditor starts the launcher for a result,
 * and onActivityResult turns it into this activity's own result and finishes. clickEnabled keeps
 * one operation running at a time, and selectedWorldFolder survives recreation through saved
 * state.
 */
package com.talderex.isometricviewer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import es.dmoral.toasty.Toasty;

public class WorldsListActivity extends AppCompatActivity implements CloseWorldDialog.CloseWorldDialogListener {

    /**
     * Stored in the HELP_PREFS_NAME preferences. While it is true, the default, PLACING and
     * SELECTING clicks ask through CloseWorldDialog first; onConfirm sets it false when the user
     * opts out.
     */
    public static final String SHOW_CLOSE_WORLD_DIALOG_KEY = "showCloseTheWorldDialog";
    private static final String FIRST_TIME_SELECTING_KEY = "firstTimeSelecting";
    private static final String FIRST_TIME_PLACING_KEY = "firstTimePlacing";

    /**
     * Added by onActivityResult to the DONE_PASTING result, holding the folder the user clicked.
     */
    public static final String CLICKED_WORLD_FOLDER_KEY = "clickedWorldFolderName";

    /**
     * Built once when the class is initialized. The worlds path ends in a slash so a folder name
     * can be appended directly.
     */
    public static final String MINECRAFT_DIR = Environment.getExternalStorageDirectory() + "/games/com.mojang/";
    public static final String MINECRAFT_WORLDS_DIR = MINECRAFT_DIR + "minecraftWorlds/";

    /**
     * Scans the backup directory in RESTORING mode and the worlds directory otherwise; onResume
     * reloads it.
     */
    protected WorldScanner worldListProvider;

    /**
     * True after the launcher returned RESULT_OK for DONE_PASTING, false after any other non-null
     * result for it; kept across recreation.
     */
    protected boolean placingDone = false;
    protected boolean clickEnabled = true;

    private WorldListAdapter worldListAdapter;
    private String selectedWorldFolder;

    /**
     * Does nothing for a null activity. Otherwise it looks the dialog up by tag on the UI thread
     * and dismisses it allowing state loss, so it works after the state has been saved.
     */
    public static void dismissDialogIfShown(final Activity activity) {
        if (activity != null) activity.runOnUiThread(() -> {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(BackupDialogFragment.dialogTag);
            if (fragment != null) {
                ((BackupDialogFragment) fragment).dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Added under the tag dismissDialogIfShown looks for. commitAllowingStateLoss lets a backup
     * callback add it even after onSaveInstanceState.
     */
    public static void showModeDialog(FragmentManager fm, WorldConstants.Mode mode) {
        BackupDialogFragment newFragment = new BackupDialogFragment();
        newFragment.setMode(mode);

        if (!newFragment.isAdded()) {
            fm.beginTransaction()
                    .add(newFragment, BackupDialogFragment.dialogTag)
                    .commitAllowingStateLoss();
        }
    }

    private void showDialogForMode(WorldConstants.Mode mode) {
        showModeDialog(getFragmentManager(), mode);
    }

    private void dismissDialogs() {
        dismissDialogIfShown(this);
    }

    /**
     * Hooks for subclasses, called by onCreate only on a first creation, not after recreation.
     */
    protected void onNoWorldsFound() {
    }

    protected void onWorldsFound() {
    }

    /**
     * Builds the adapter from the scanner's current list and wires clicks; refreshWorldList calls
     * it once the list layout is in place.
     */
    private void setupWorldList() {
        ListView listView = findViewById(R.id.worldList);

        worldListAdapter = new WorldListAdapter(worldListProvider.getWorlds());

        listView.setAdapter(worldListAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Blocks further clicks until cancel, onResume, a finished restore, a failed copy or a
            // click that starts nothing sets clickEnabled back to true.
            if (clickEnabled) {
                clickEnabled = false;
                // Indexes the scanner's list, so it relies on the adapter showing getWorlds in the
                // same order.
                WorldInfo worldInfo = worldListProvider.getWorlds().get(position);
                onWorldSelected(worldInfo);
            }
        });

        // Offers a way to the no-worlds screen; setDuration(8000) replaces LENGTH_LONG with 8000
        // ms.
        Snackbar.make(listView, R.string.dont_see_your_worlds, Snackbar.LENGTH_LONG)
                .setAction(R.string.yes, (view) -> {
                    setContentView(R.layout.world_list_no_worlds);
                    logEvent("DontSeeMyWorlds");
                }).setDuration(8000).show();
    }

    /**
     * Skipped when the activity is finishing or destroyed; the dialog reports back through
     * onConfirm or cancel.
     */
    private void showCloseWorldDialog() {
        androidx.fragment.app.Fragment fragment = new CloseWorldDialog();

        if (!fragment.isAdded() && !isFinishing() && !isDestroyed()) {
            getSupportFragmentManager().beginTransaction().add(fragment, CloseWorldDialog.TAG).commitAllowingStateLoss();
        }
    }

    /**
     * Stores the folder so onConfirm and onActivityResult can use it later. A null or empty
     * folder, or REVIEWING mode, only re-enables clicks.
     */
    protected void onWorldSelected(WorldInfo worldInfo) {
        selectedWorldFolder = worldInfo.getFolder();

        WorldConstants.Mode mode = (WorldConstants.Mode) getIntent().getSerializableExtra(AndroidLauncher.MODE_KEY);
        SharedPreferences prefs = getSharedPreferences(WorldConstants.HELP_PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults to true, so the close-world dialog shows until the user opts out.
        boolean shouldShowMessage = prefs.getBoolean(SHOW_CLOSE_WORLD_DIALOG_KEY, true);

        if (selectedWorldFolder != null && !selectedWorldFolder.isEmpty()) {
            // Restoring never shows the dialog.
            if (mode == WorldConstants.Mode.RESTORING) {
                restoreWorld(selectedWorldFolder);
            } else if (mode == WorldConstants.Mode.PLACING) {
                if (shouldShowMessage) {
                    showCloseWorldDialog();
                } else {
                    placeWorld(selectedWorldFolder);
                }
            } else if (mode == WorldConstants.Mode.SELECTING) {
                if (shouldShowMessage) {
                    showCloseWorldDialog();
                } else {
                    selectWorld(selectedWorldFolder);
                }
            } else {
                clickEnabled = true;
            }
        } else {
            clickEnabled = true;
        }
    }

    /**
     * Copies all of this activity's extras into the launch intent, so the launcher sees MODE_KEY
     * and the file and bound values this activity was given.
     */
    protected void launchWorldEditor(String worldFolder, int requestCode) {
        String filePathStr = MINECRAFT_WORLDS_DIR + worldFolder;

        Intent intent = new Intent(this, getLauncherClass());

        intent.putExtra("pathToMinecraftWorld", filePathStr);
        intent.putExtras(getIntent());

        startActivityForResult(intent, requestCode);
    }

    /**
     * No-op hook for subclasses; onActivityResult calls it with an empty action.
     */
    protected void handleEvent(PendingAction action) {
    }

    /**
     * Backs the world up first and opens it with PICK_WORLD only when the backup finishes.
     * onFinished returns early when the activity is already finishing or destroyed by the time the
     * callback arrives.
     */
    protected void selectWorld(String selectedWorldFolder) {
        WorldBackups.getInstance().backupWorld(selectedWorldFolder, new WorldBackups.BackupCallback() {
            @Override
            public void start() {
                showDialogForMode(WorldConstants.Mode.PLACING);
            }

            @Override
            public void onFinished() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissDialogs();
                launchWorldEditor(selectedWorldFolder, AndroidLauncher.REQUEST_CODE_PICK_WORLD);
            }

            @Override
            public void onFailed(Exception e) {
                onCopyFailed(e);
            }
        });
    }

    /**
     * Same flow as selectWorld, but it logs the click and uses DONE_PASTING, so the result is
     * handled as placing.
     */
    protected void placeWorld(final String worldFolder) {
        logEvent("clickOnWorld");
        WorldBackups.getInstance().backupWorld(worldFolder, new WorldBackups.BackupCallback() {
            @Override
            public void start() {
                showDialogForMode(WorldConstants.Mode.PLACING);
            }

            @Override
            public void onFinished() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissDialogs();
                launchWorldEditor(worldFolder, AndroidLauncher.REQUEST_CODE_DONE_PASTING);
            }

            @Override
            public void onFailed(Exception e) {
                onCopyFailed(e);
            }
        });
    }

    /**
     * Nothing is launched after a restore, so onFinished re-enables clicks itself and shows a done
     * toast.
     */
    protected void restoreWorld(String worldFolder) {
        WorldBackups.getInstance().restoreWorld(worldFolder, new WorldBackups.BackupCallback() {
            @Override
            public void start() {
                showDialogForMode(WorldConstants.Mode.RESTORING);
            }

            @Override
            public void onFinished() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                clickEnabled = true;
                dismissDialogs();
                runOnUiThread(() -> Toasty.success(getApplicationContext(), getString(R.string.done), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onFailed(Exception e) {
                onCopyFailed(e);
            }
        });
    }

    /**
     * No editor opens after a failed copy, so clicks are re-enabled here and the failure is shown.
     */
    private void onCopyFailed(Exception e) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        clickEnabled = true;
        dismissDialogs();
        runOnUiThread(() -> Toasty.error(getApplicationContext(), getString(R.string.copy_failed, e.getMessage()), Toast.LENGTH_LONG, true).show());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (requestCode == AndroidLauncher.REQUEST_CODE_PICK_WORLD) {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else if (requestCode == AndroidLauncher.REQUEST_CODE_DONE_PASTING) {
                if (resultCode == RESULT_OK) {
                    placingDone = true;

                    logEvent("DonePastingIntoMinecraft");

                    handleEvent(() -> {
                    });

                    // For DONE_PASTING, the launcher's extras are dropped: the result carries this
                    // activity's own launch extras and the clicked folder. The post runs setResult
                    // and finish on the main looper after onActivityResult returns.
                    new Handler().post(() -> {
                        Intent resultData = new Intent();
                        resultData.putExtras(getIntent());
                        resultData.putExtra(CLICKED_WORLD_FOLDER_KEY, selectedWorldFolder);
                        setResult(RESULT_OK, resultData);
                        finish();
                    });
                } else {
                    if (resultCode == RESULT_CANCELED) {
                        logEvent("PastingCanceledByUser");
                    }

                    placingDone = false;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.worlds_list_activity);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        Object mode = getIntent().getSerializableExtra(AndroidLauncher.MODE_KEY);

        if (mode == WorldConstants.Mode.RESTORING) {
            worldListProvider = new WorldScanner(WorldBackups.BACKUP_DIR);
        } else {
            worldListProvider = new WorldScanner(MINECRAFT_WORLDS_DIR);
        }

        // The no-worlds layout leaves worldListAdapter null, which refreshWorldList later uses to
        // switch layouts.
        if (!worldListProvider.hasWorlds()) {
            setContentView(R.layout.world_list_no_worlds);
        }

        if (!worldListProvider.hasWorlds() && savedInstance == null) {
            onNoWorldsFound();
        } else if (worldListProvider.hasWorlds() && savedInstance == null) {
            onWorldsFound();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshWorldList();
        }
    }

    /**
     * Subclasses can override this to launch another activity class with the same extras.
     */
    public Class getLauncherClass() {
        return AndroidLauncher.class;
    }

    /**
     * The adapter is still null when onCreate chose the no-worlds layout. Then the list layout is
     * set and built here. Nothing changes while there are no worlds and no adapter; an existing
     * adapter is told, so rows of worlds gone while paused are dropped.
     */
    private void refreshWorldList() {
        if (worldListProvider.hasWorlds() || worldListAdapter != null) {
            runOnUiThread(() -> {
                if (worldListAdapter == null) {
                    setContentView(R.layout.worlds_list_activity);
                    setupWorldList();
                }

                worldListAdapter.setWorlds(worldListProvider.getWorlds());
                worldListAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * No-op here; event names take effect only in an overriding subclass.
     */
    protected void logEvent(String eventName) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        logEvent("exitFromWorldsList");
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads before refreshing, so worlds added or removed while away show up. Resetting
        // clickEnabled also covers a launcher that returned with null data.
        worldListProvider.reload();

        refreshWorldList();

        clickEnabled = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("worldFolderName", selectedWorldFolder);
        outState.putBoolean("placingDone", placingDone);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        selectedWorldFolder = savedInstanceState.getString("worldFolderName");
        placingDone = savedInstanceState.getBoolean("placingDone");
    }

    @Override
    public void onConfirm(boolean dontShowAgain) {
        if (dontShowAgain) {
            getSharedPreferences(WorldConstants.HELP_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(SHOW_CLOSE_WORLD_DIALOG_KEY, false).apply();
        }

        WorldConstants.Mode mode = (WorldConstants.Mode) getIntent().getSerializableExtra(AndroidLauncher.MODE_KEY);

        if (mode == WorldConstants.Mode.PLACING) {
            placeWorld(selectedWorldFolder);
        } else if (mode == WorldConstants.Mode.SELECTING) {
            selectWorld(selectedWorldFolder);
        }
    }

    @Override
    public void cancel() {
        clickEnabled = true;
    }
}
