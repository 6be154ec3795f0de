package com.talderex.isometricviewer;

import androidx.annotation.Nullable;

import com.talderex.isometricviewer.util.BackgroundTasks;

import java.io.File;
import java.util.concurrent.FutureTask;

@SuppressWarnings("FieldCanBeLocal")
public class WorldBackups {

    /**
     * Each world is backed up into a subfolder named after the world.
     */
    public final static String BACKUP_DIR = WorldsListActivity.MINECRAFT_DIR + "buildingsBackups/";

    private WorldBackups(){}

    public static WorldBackups getInstance() {
        return WorldBackups.Holder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * creates exactly one instance.
     */
    private static final class Holder {
        private final static WorldBackups INSTANCE = new WorldBackups();
    }

    /**
     * When to exists and deleteIfExists is false, nothing is copied. onFinished then runs at once
     * on the caller's thread, without start. Otherwise start runs on the caller's thread and
     * onFinished, or onFailed when deleting or copying throws, on the background task.
     */
    public void copyWorldAsync(File worldDir, File to, @Nullable BackupCallback callback, boolean deleteIfExists) {

        if (!deleteIfExists && to.exists()) {
            if (callback != null)
                callback.onFinished();
            return;
        }
        if (callback != null)
            callback.start();
        BackgroundTasks.submitTask(new FutureTask<>(() -> {
            // Copies only when the source holds a world marker. An existing destination is deleted
            // only if it is itself a world folder; otherwise the copy is merged into it.
            try {
                if (WorldScanner.isWorldFolder(worldDir)) {
                    if (WorldScanner.isWorldFolder(to))
                        WorldScanner.deleteRecursive(to);
                    WorldScanner.copyRecursive(worldDir, to);
                }
            } catch (Exception e) {
                // A failed delete or copy ends here: onFailed runs instead of onFinished.
                if (callback != null)
                    callback.onFailed(e);
                return false;
            }
            if (callback != null)
                callback.onFinished();
            return true;
        }));
    }

    /**
     * Passes false, so an existing backup is kept and never refreshed.
     */
    public void backupWorld(String worldName, @Nullable BackupCallback callback) {
        copyWorldAsync(new File(WorldsListActivity.MINECRAFT_WORLDS_DIR + worldName), new File(BACKUP_DIR + worldName), callback, false);
    }

    /**
     * Passes true, so the world folder is overwritten with the backup.
     */
    public void restoreWorld(String worldName, @Nullable BackupCallback callback) {
        File origin = new File(WorldsListActivity.MINECRAFT_WORLDS_DIR + worldName);
        copyWorldAsync(new File(BACKUP_DIR + worldName), origin, callback, true);
    }

    public interface BackupCallback {
        void start();
        void onFinished();
        void onFailed(Exception e);
    }
}
