// Stand-in for androidx.appcompat.app.AlertDialog: its Builder hands on to android.app.AlertDialog.Builder,
// and the dialogs it makes are platform AlertDialogs.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
    private AlertDialog() {
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder b;

        public Builder(Context context) {
            b = new android.app.AlertDialog.Builder(context);
        }

        public Builder(Context context, int themeResId) {
            b = new android.app.AlertDialog.Builder(context, themeResId);
        }

        public Builder setTitle(CharSequence title) {
            b.setTitle(title);
            return this;
        }

        public Builder setTitle(int titleId) {
            b.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            b.setMessage(messageId);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            b.setCancelable(cancelable);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            b.setPositiveButton(text, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            b.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            b.setNegativeButton(textId, listener);
            return this;
        }

        /**
         * Returns a platform android.app.AlertDialog, unlike androidx, whose Builder.create() and
         * show() return its own AlertDialog class.
         */
        public android.app.AlertDialog create() {
            return b.create();
        }

        public android.app.AlertDialog show() {
            return b.show();
        }
    }
}
