/*
 * Shows a spinner progress dialog that the user cannot cancel while a world backup or restore
 * runs. The title comes from the mode passed to setMode, which must be called before the dialog is
 * created. When the fragment is retained, onDestroyView clears the dialog's dismiss message so the
 * dialog outlives its view being torn down.
 */
package com.talderex.isometricviewer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.talderex.isometricviewer.WorldConstants.Mode;

public class BackupDialogFragment extends DialogFragment {
    public static final String dialogTag = "dialog";

    private Mode mode;
    private ProgressDialog progressDialog;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity(), getTheme());
        // Only RESTORING and PLACING get a title; any other mode, or no mode at all, leaves the
        // dialog untitled while the shared message still shows.
        if (mode == Mode.RESTORING) progressDialog.setTitle(getString(R.string.restoring_dialog_title) );
        else if (mode == Mode.PLACING) progressDialog.setTitle(getString(R.string.backup_dialog_title));
        progressDialog.setMessage(getString(R.string.backup_dialog_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    // Keep a retained dialog from being dismissed along with its view
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
