/*
 * Gives a browse tab for buildings held in the BuildingCache singleton. The list JSON, the image
 * base URL and the zip files all come from the cache and its directories. The delete button is
 * shown, and each deletion is passed back to the cache. After the base class builds the view, an
 * info line about downloaded buildings is added.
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

public class DownloadedBuildingsFragment extends BuildingsTabFragment {
    public static final String DOWNLOADED_KEY = "downloadedBuildings";

    @Override
    protected String getBuildingType() {
        return DOWNLOADED_KEY;
    }

    @Override
    protected JSONArray getBuildingsJson() {
        return BuildingCache.getInstance().getDownloadedBuildings();
    }

    @Override
    protected void onBuildingDeleted(BuildingEntry entry) {
        BuildingCache.getInstance().removeDownloadedBuilding(entry);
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
        // Zips are stored as the name plus .zip in the cache's array directory, so "castle" opens
        // castle.zip there. If the file is missing, FileInputStream throws an IOException to the
        // caller.
        return new FileInputStream(new File(BuildingCache.getInstance().getArrayDirPath(), buildingName+".zip"));
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This info line is shown only on the offline tabs, and only after the base view exists.
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText(getString(R.string.downloaded_buildings_info));
        return view;
    }
}
