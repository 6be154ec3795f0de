/*
 * Callbacks from the game and the database code to their host: database failures, the array file,
 * native heap figures in kilobytes, toasts and dialogs, and the ends of a session such as cancel,
 * success or a returned world range.
 */
package com.talderex.isometricviewer;

import java.io.File;

/** What the game and the database ask of the activity that hosts them (AndroidLauncher). */
public interface DbListener {
    void onDbOpenedByAnotherApp();

    void onDbCorrupted();

    File getArrayFile();

    long getNativeHeapSizeKb();

    long getNativeHeapAllocatedKb();

    boolean isActivityFinishing();

    void cancel();

    void finishWithSuccess();

    void openYoutube(String vId);

    void showMaxHeightToast(int maxHeight);

    void showToast(String message, int toastType);

    void showExitWorldToast();

    void returnWorldResult(int bottomY, int topY, int chunksOnY, int chunksOnX, int worldTop);

    void onError(String message);

    void returnFromIntent();

    void handleException(Exception e);

    void handleStatus(String event);

    void showInstallDialog(boolean pickWorld);
}
