// Stand-in for androidx.fragment.app.DialogFragment: a Fragment added without a container, shown as a
// dialog by the platform's DialogFragment.
package androidx.fragment.app;

public class DialogFragment extends Fragment {
}
