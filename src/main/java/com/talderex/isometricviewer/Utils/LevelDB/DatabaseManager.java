package com.talderex.isometricviewer.Utils.LevelDB;

import com.talderex.isometricviewer.DbListener;

import java.io.IOException;

public final class DatabaseManager {

    private static volatile DatabaseManager instance;
    private volatile boolean opened = false;
    private DB database;

    private DatabaseManager() { }

    /**
     * Lazily creates the single shared manager.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            /* The lock makes two threads that call getInstance() at the same time create only one instance */
            synchronized (DatabaseManager.class) {
                /* Checked again inside the lock: the instance is created only if there is none yet */
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing unless open() succeeded. The flag is cleared before closing, so a close that
     * throws still leaves the manager marked closed.
     */
    public void close() {
        if (opened) {
            opened = false;
            database.close();
        }
    }

    /**
     * Only the first successful call opens a database; later calls are ignored until close(). On
     * failure the listener is told and isOpened() stays false.
     */
    public void open(String path, DbListener dbListener) {
        if (!opened) {
            try {
                database = new DB();
                database.open(path);
                opened = true;
            } catch (NullPointerException | NotFoundException |
                    InvalidArgumentException | IOException e) {
                opened = false;
                dbListener.onDbOpenedByAnotherApp();
            } catch (DatabaseCorruptException d) {
                opened = false;
                dbListener.onDbCorrupted();
            }
        }
    }

    /**
     * Requires open() to have been called, since database is only assigned there.
     */
    public long getHandle() {
        return database.getHandle();
    }

    public boolean isOpened() {
        return opened;
    }
}
