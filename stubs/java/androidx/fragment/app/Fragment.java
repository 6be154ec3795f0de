// Stand-in for androidx.fragment.app.Fragment: the platform fragment, whose lifecycle the platform runs.
// It is built on the platform's DialogFragment so that androidx's DialogFragment is a Fragment too; a
// fragment added to a container never shows a dialog (the platform's DialogFragment.onCreate).
package androidx.fragment.app;

public class Fragment extends android.app.DialogFragment {
}
