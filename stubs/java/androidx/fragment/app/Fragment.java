// Stand-in for androidx.fragment.app.Fragment: the platform Fragment, whose lifecycle the platform runs.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
