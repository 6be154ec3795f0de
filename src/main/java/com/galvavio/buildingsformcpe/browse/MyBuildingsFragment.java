/*
 * Gives a tab for the user's own buildings, kept in the BuildingCache singleton. It works like the
 * downloaded tab, but it reads and removes entries from the cache's my-buildings list. Images and
 * zips share the same cache directories, so a name must not clash across both lists. A deletion
 * goes back to the cache, and an info line marks the tab as offline.
 */
package com.galvavio.buildingsformcpe.browse;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.offline.BuildingCache;
import com.galvavio.buildingsformcpe.offline.BuildingEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class MyBuildingsFragment extends BuildingsTabFragment {
    public static final String MY_BUILDINGS_KEY = "mybuildings";

    @Override
    protected String getBuildingType() {
        return MY_BUILDINGS_KEY;
    }

    @Override
    protected JSONArray getBuildingsJson() {
        return BuildingCache.getInstance().getMyBuildings();
    }

    @Override
    protected void onBuildingDeleted(BuildingEntry entry) {
        BuildingCache.getInstance().removeMyBuilding(entry);
    }

    @Override
    protected int getDeleteButtonVisibility() {
        return View.VISIBLE;
    }

    @Override
    protected String getImageBaseUrl() {
        return "file://" + BuildingCache.getInstance().getImageDirPath();
    }

    @Override
    protected InputStream openBuildingZip(Activity activity, String buildingName) throws IOException {
        // Opens the name plus .zip from the shared array directory. A missing file throws an
        // IOException.
        return new FileInputStream(new File(BuildingCache.getInstance().getArrayDirPath(), buildingName+".zip"));
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        infoMessage.setVisibility(View.VISIBLE);
        // Set after super.onCreateView, so the base view is already built.
        infoMessage.setText(getString(R.string.my_buildings_offline));
        return view;
    }
}
