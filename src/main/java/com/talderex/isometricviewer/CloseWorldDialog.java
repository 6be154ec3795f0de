/*
 * Shows a title-less dialog with an OK button and a checkbox, and reports the result to the
 * hosting activity. In onAttach the activity is cast to CloseWorldDialogListener. Pressing OK
 * passes the checkbox state to onConfirm and then dismisses; cancelling, for example with back,
 * calls cancel instead. If the activity does not implement the interface, the cast failure is only
 * logged, listener stays null, and both callbacks are skipped.
 */
package com.talderex.isometricviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class CloseWorldDialog extends DialogFragment {

    public final static String TAG = "CloseTheWorldDialog";
    private CloseWorldDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (CloseWorldDialogListener) getActivity();
        } catch (ClassCastException e) {
            Log.e("tester", e.getMessage());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null)
            listener.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.close_world_dialog, container, false);
        Button button = rootView.findViewById(R.id.ok_close);
        CheckBox checkBox = rootView.findViewById(R.id.undersand_checkbox);
        button.setOnClickListener(view -> {
            if (listener != null)
                listener.onConfirm(checkBox.isChecked());
            // Dismissing does not go through onCancel, so a confirmed dialog does not also report
            // cancel. The state-loss variant avoids an exception when the activity has already
            // saved its state.
            dismissAllowingStateLoss();
        });
        return rootView;
    }


    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // When the fragment is retained, the dialog's dismiss message is cleared so that
            // tearing down the view does not dismiss the retained dialog.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }


    interface CloseWorldDialogListener {
        void onConfirm(boolean donotShowAgainValue);

        void cancel();
    }

}
