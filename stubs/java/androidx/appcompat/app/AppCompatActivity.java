// Stand-in for androidx.appcompat.app.AppCompatActivity: a platform Activity whose support action bar
// and fragment manager are the platform's.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null) supportActionBar = new ActionBar(getActionBar());
        return supportActionBar;
    }

    /**
     * Returns the platform android.app.FragmentManager, unlike androidx, which returns
     * androidx.fragment.app.FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }

    // The platform calls this for the home-as-up button.
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }
}
