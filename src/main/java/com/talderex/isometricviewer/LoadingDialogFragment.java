package com.talderex.isometricviewer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

// This is a DialogFragment subclass representing the indefinite loading dialog
public class LoadingDialogFragment extends DialogFragment {
    /**
     * Tag used when adding this dialog through a FragmentManager.
     */
    public static final String loadingTag = "loadingDialog";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do not destroy this on rotation
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Spinner with no progress value. setCancelable(false) stops back presses and outside taps
        // from closing it, so only code can dismiss it.
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    // Keep a retained dialog from being dismissed along with its view
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Only a retained fragment's dialog is kept alive across view teardown.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
