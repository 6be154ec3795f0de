/*
 * Puts a UserBuildingsFragment over the whole window and hands it the user name from the launching
 * intent. Results of activities started from here go to BuildingPlacingActivity.installReviewed,
 * so a reviewed building follows the shared install path.
 */
package com.galvavio.buildingsformcpe.online;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galvavio.buildingsformcpe.BuildingPlacingActivity;

/**
 * Lists the uploads of the user named by the "name" extra; a building reviewed from here is
 * installed as from the main activity.
 */
public class UserBuildingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment under its tag, so looking
        // it up first keeps a second copy from being stacked on top.
        UserBuildingsFragment fragment = (UserBuildingsFragment) getSupportFragmentManager()
                .findFragmentByTag(UserBuildingsFragment.userBuildingsTag);
        if (fragment == null) {
            fragment = new UserBuildingsFragment();
            // commitNow runs the transaction at once, where a plain commit would be deferred and
            // reach loadUser too late.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, UserBuildingsFragment.userBuildingsTag)
                    .commitNow();
        }
        // loadUser needs the fragment's onCreate to have run.
        fragment.loadUser(getIntent().getStringExtra("name"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is passed on; this activity acts on no result itself.
        BuildingPlacingActivity.installReviewed(this, requestCode, resultCode, data);
    }
}
