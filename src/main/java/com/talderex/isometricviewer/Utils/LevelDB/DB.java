/*
 * Opens a natively managed database and reads player data from it, keeping the native handle in
 * the NativeResource base. open appends "/db/" to the given folder before the native open,
 * getPlayerData asks for the entry with player id 0 through that handle, and releaseHandle closes
 * it. logEntry writes a key and value pair to the app log as byte lists.
 */
package com.talderex.isometricviewer.Utils.LevelDB;

import com.badlogic.gdx.Gdx;
import com.talderex.isometricviewer.util.NativeResource;

import java.io.IOException;
import java.util.Arrays;

public class DB extends NativeResource {

    static private native long nativeOpen(String file) throws IOException, DatabaseCorruptException, NotFoundException, NotSupportedException, InvalidArgumentException;
    static private native void nativeClose(long ref);
    static private native byte[] nativeGetPlayerFromDB(long ref, long playerUniqueId);

    public void open(String file) throws IOException, DatabaseCorruptException, NotFoundException, NotSupportedException, InvalidArgumentException {
        handle = nativeOpen(file + "/db/");
    }

    public byte[] getPlayerData() {
        return nativeGetPlayerFromDB(handle, 0);
    }

    @Override protected void releaseHandle(long ref) {
        nativeClose(ref);
    }

    public static void logEntry(byte[] key, byte[] value) {
        Gdx.app.log("tester", "key: " + Arrays.toString(key) + " value: " + Arrays.toString(value));
    }
}
