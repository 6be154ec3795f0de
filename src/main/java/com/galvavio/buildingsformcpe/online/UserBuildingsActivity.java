package com.galvavio.buildingsformcpe.online;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the uploads of the user named by the "name" extra.
 */
public class UserBuildingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBuildingsFragment fragment = (UserBuildingsFragment) getSupportFragmentManager()
                .findFragmentByTag(UserBuildingsFragment.userBuildingsTag);
        if (fragment == null) {
            fragment = new UserBuildingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, UserBuildingsFragment.userBuildingsTag)
                    .commitNow();
        }
        // loadUser needs the fragment's onCreate to have run.
        fragment.loadUser(getIntent().getStringExtra("name"));
    }
}
