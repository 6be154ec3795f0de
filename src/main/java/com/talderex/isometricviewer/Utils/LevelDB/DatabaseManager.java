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
            /* Блокировка нужна, чтобы при одновременном вызове getInstance() из двух потоков экземпляр был создан только один раз */
            synchronized (DatabaseManager.class) {
                /* Повторная проверка внутри блокировки: экземпляр создаётся, только если его ещё нет */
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
            } catch (NullPointerException | com.talderex.isometricviewer.Utils.LevelDB.NotFoundException |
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
