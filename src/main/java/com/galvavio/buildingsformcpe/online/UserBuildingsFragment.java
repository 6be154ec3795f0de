/*
 * Lists the buildings a given user owns, loading them a page at a time from the Realtime Database.
 * loadUser reads users/<userId>/buildings once and flattens it into categoryPaths, a list of
 * category/key strings. loadNextBuildings then makes a single-value read per path at categoryRef,
 * and the shared buildingListener appends each result to the adapter. loadedCount tracks how far
 * those requests have got through the list.
 */
package com.galvavio.buildingsformcpe.online;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.galvavio.buildingsformcpe.AppSingleton;
import com.galvavio.buildingsformcpe.online.categories.BuildingsTabFragment;

import java.util.ArrayList;
import java.util.Collections;

public class UserBuildingsFragment extends BuildingsTabFragment {
    public static final String userBuildingsTag = "userBuildings";

    /**
     * Paths relative to categoryRef, such as castles/b, in the order they are requested.
     */
    private ArrayList<String> categoryPaths;
    private ValueEventListener buildingListener;
    /**
     * Index of the next path to request, advanced once for each request sent.
     */
    private int loadedCount = 0;
    private String userId;

    private void clearCategories() {
        if (categoryPaths == null || categoryPaths.isEmpty()) {
            return;
        }
        categoryPaths.clear();
    }

    @Override
    public Query getCategoryQuery(DatabaseReference databaseReference) {
        // Given the users node, this resolves to users/<userId>/buildings; loadUser sets userId
        // just before calling it.
        return databaseReference.child(userId).child("buildings");
    }

    @Override
    protected void loadPage(int direction) {
        // direction is ignored, since the list only grows at its end.
        loadNextBuildings();
    }

    public void loadUser(String userId) {
        this.userId = userId;
        // load categories asynchronously
        getCategoryQuery(FirebaseDatabase.getInstance().getReference().child("users"))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("tester", "user building canceled loading");
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Taken before any paths are added, so only a first load starts fetching;
                        // otherwise the new paths are just appended.
                        boolean loadBuildings = categoryPaths.isEmpty();

                        // Unsorted paths are added first and so end up last after the reverse
                        // below, and moderation is left out. E.g. unsorted/a, castles/b, castles/c
                        // reverses to castles/c, castles/b, unsorted/a.
                        if (dataSnapshot.hasChild("unsorted")) {
                            DataSnapshot unsortedSnapshot = dataSnapshot.child("unsorted");

                            for (DataSnapshot buildingSnapshot : unsortedSnapshot.getChildren()) {
                                String path = unsortedSnapshot.getKey() + "/" + buildingSnapshot.getKey();
                                categoryPaths.add(path);
                            }
                        }

                        for (DataSnapshot categorySnapshot : dataSnapshot.getChildren()) {

                            if (categorySnapshot.getKey().equals("unsorted")
                                    || categorySnapshot.getKey().equals("moderation")) {
                                continue;
                            }

                            for (DataSnapshot buildingSnapshot : categorySnapshot.getChildren()) {
                                String path = categorySnapshot.getKey() + "/" + buildingSnapshot.getKey();
                                categoryPaths.add(path);
                            }
                        }

                        Collections.reverse(categoryPaths);

                        // if the list was previously empty, the first buildings need loading
                        if (loadBuildings) {
                            loadNextBuildings();
                        }
                    }
                });
    }

    @Override
    public void onReachedTop() {
        // Nothing lies above the first building, so reaching the top only ends the loading state.
        finishLoading();
    }

    @Override
    protected String getCategoryName() {
        return userBuildingsTag;
    }

    @Override
    protected void resetList() {
        // Zeroed before the reload so it starts again at the first path; categoryPaths is kept.
        loadedCount = 0;
        super.resetList();
    }

    /**
     * Requests up to PAGE_SIZE paths starting at loadedCount. Running past the end of
     * categoryPaths throws IndexOutOfBoundsException, which ends both the loop and loading; with
     * an empty list this happens on the first pass. Each reply arrives later through
     * buildingListener.
     */
    public void loadNextBuildings() {
        showProgress();

        int end = loadedCount + PAGE_SIZE;
        for (int n = loadedCount; n < end; ++n) {
            try {
                String path = categoryPaths.get(n);
                categoryRef.child(path).addListenerForSingleValueEvent(buildingListener);
                loadedCount++;
            } catch (IndexOutOfBoundsException e) {
                // no more paths to load
                finishLoading();
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so loadUser and loadNextBuildings rely on onCreate having run.
        categoryPaths = new ArrayList<>();

        buildingListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError e) {
                Log.e("tester", "user building canceled loading");
                finishLoading();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // A path with no data gives a null value and is skipped, but still ends
                    // loading.
                    if (snapshot.getValue() != null) {
                        BuildingOnline building = parseBuilding(snapshot);
                        // Appended at the end, in the order the replies arrive.
                        adapter.insertAt(adapter.getBuildingsCount(), building);
                        adapter.notifyItemInserted(adapter.getBuildingsCount() - 1);
                    }
                    finishLoading();
                } catch (NullPointerException e) {
                    // A NullPointerException from parsing is reported and that building is
                    // skipped.
                    AppSingleton.logException(e);
                    Log.e("tester", "user building is null");
                    finishLoading();
                }
            }
        };
    }
}
