/*
 * Keeps the latest progress and the download task in fields, so the download code can call in
 * before or after the dialog exists. setDownloadProgress stores the percentage and passes it to
 * the ProgressDialog only once one has been created. onCreateDialog starts from the stored value.
 * The negative button cancels the task given to setDownloadTask and does nothing if none was
 * given.
 */
package com.galvavio.buildingsformcpe.online;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galvavio.buildingsformcpe.R;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageTask;

/**
 * Shows the progress of a building download; its cancel button cancels the download.
 */
public class DownloadingDialogFragment extends DialogFragment {
    private ProgressDialog dialog;
    private StorageTask<FileDownloadTask.TaskSnapshot> downloadTask;
    /**
     * Example: if 40 arrives before onCreateDialog, the dialog opens at 40 instead of 0.
     */
    private int progress;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getString(R.string.downloading));
        // A maximum of 100 matches the 0 to 100 percentages that setDownloadProgress receives.
        dialog.setMax(100);
        dialog.setProgress(progress);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (d, which) -> {
            if (downloadTask != null)
                downloadTask.cancel();
        });
        return dialog;
    }

    /** @param progress percent done, 0 to 100 */
    public void setDownloadProgress(int progress) {
        this.progress = progress;
        if (dialog != null)
            dialog.setProgress(progress);
    }

    public void setDownloadTask(StorageTask<FileDownloadTask.TaskSnapshot> downloadTask) {
        this.downloadTask = downloadTask;
    }
}
