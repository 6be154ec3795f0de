/*
 * Lists the signed-in user's uploaded buildings from the Firebase Realtime Database one page at a
 * time, and lets the user open, download or delete them. On each resume, loadUser reads the keys
 * under users/{name}/buildings once and flattens them into "category/key" paths in buildingKeys.
 * loadNextBatch then fetches PAGE_SIZE of those paths at a time from the buildings node. One
 * shared listener receives every fetched building and appends it to the adapter.
 * EndlessScrollListener callbacks request further pages and show or hide the scroll-to-top button,
 * and the loadingBatch flag keeps onLoadMore from starting a page while it is set. Users without a
 * profile are offered Google sign-in through FirebaseUI, or anonymous use.
 */
package com.galvavio.buildingsformcpe.online.categories;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.galvavio.buildingsformcpe.AppSingleton;
import com.galvavio.buildingsformcpe.ActivityAwareFragment;
import com.galvavio.buildingsformcpe.BuildingViewHolder;
import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.online.BuildingDownloader;
import com.galvavio.buildingsformcpe.online.BuildingOnline;
import com.galvavio.buildingsformcpe.online.EndlessScrollListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class OnlineBuildingsFragment extends ActivityAwareFragment implements EndlessScrollListener.ScrollListener {

    /// CONSTANTS
    private static final int RC_SIGN_IN = 123;
    public static final String FRAGMENT_TAG = "OnlineBuildingsFragment";
    /**
     * Formats posting times as day-month-year, then two spaces, then the 24-hour time with
     * seconds.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
    /**
     * Number of keys loadNextBatch requests per call; each key is fetched with its own
     * single-value read.
     */
    public static final int PAGE_SIZE = 5;
    protected int firstIndex = 0;
    protected int selectedPosition = -1;

    // scroll listener of the list
    private EndlessScrollListener scrollListener;

    // user
    private String userId;

    // data
    private ArrayList<String> buildingKeys;
    /**
     * Root "buildings" node; loadNextBatch resolves each "category/key" entry of buildingKeys
     * against it.
     */
    protected DatabaseReference buildingsRef;

    // UI Views
    private ProgressBar loadingBar;
    private View rootView;
    private Button scrollToTopButton, signInButton;
    private RecyclerView recyclerView;

    // layout manager
    private LinearLayoutManager layoutManager;

    // record loading state
    private boolean signInPending = false, loadingBatch;

    // adapter
    protected BuildingsAdapter adapter;

    private TextView infoMessage;

    /**
     * One listener instance serves every per-building read, so rows are appended in the order
     * responses arrive, not in key order.
     */
    private ValueEventListener buildingsListener;

    /**
     * Position in buildingKeys of the next key to request; it advances once per request and is
     * reset to 0 by loadUser and refreshBuildings.
     */
    private int nextIndex = 0;


    /** @return the user's display name, stripped of characters not allowed in keys */
    public static String displayNameOf(FirebaseUser user){
        // A null user, or one with neither display name nor email, yields an empty name.
        String userName = "";
        if (user != null) {
            userName = user.getDisplayName();
            // Falls back to the email when the display name is null or empty.
            if (userName == null || userName.isEmpty()) {
                userName = user.getEmail();
            }
        }
        // Example: a display name "a.b#c" becomes "abc", which loadUser then uses as this user's
        // key under the users node.
        return userName == null ? "" : sanitizeKey(userName);
    }

    /**
     * delete a building from the user's buildings and from its category
     */
    private void deleteBuilding(BuildingOnline building, int position) {
        // Does nothing unless loadUser has set a non-empty userId; in that case the dialog simply
        // closes.
        if (userId != null && !userId.isEmpty()){

            /** delete from {category} */
            Query toDelete = FirebaseDatabase.getInstance().getReference().child("buildings")
                    .child(building.getCategory())
                    .child(building.getKey());

            /** delete from the user's buildings node */
            Query target = FirebaseDatabase.getInstance().getReference().child("users")
                    .child(userId).child("buildings")
                    .child(building.getCategory())
                    .child(building.getKey());

            // Both removals start at once and neither is awaited; the row is removed from the list
            // below whatever their outcome.
            Task<Void> deleteCategorySnapShot = toDelete.getRef().removeValue();
            Task<Void> deleteUserBuilding = target.getRef().removeValue();

            // The complete listener fires on both success and failure, so a failed removal logs
            // both events.
            deleteCategorySnapShot
                    .addOnCompleteListener(task -> { AppSingleton.logEvent("userDeletesBuilding");})
                    .addOnFailureListener(e -> { AppSingleton.logEvent("errorDeletingBuildingFromCategory"); });

            deleteUserBuilding.addOnFailureListener(e -> { AppSingleton.logEvent("errorDeletingBuildingFromUser"); });

            // removeBuilding does not notify, so notifyDataSetChanged follows to redraw the list.
            adapter.removeBuilding(position);

            adapter.notifyDataSetChanged();

        }
    }

    /**
     * removes \, $, ., #, [ and ] from the key
     */
    private static String sanitizeKey(String key){
        // Each call strips one character wherever it occurs, e.g. "x.y$z[1]" becomes "xyz1"; the
        // backslash pattern is escaped twice, once for Java and once for the regex.
        return key.replaceAll("\\\\", "")
                .replaceAll("\\$", "")
                .replaceAll("\\.", "")
                .replaceAll("#", "")
                .replaceAll("\\[", "")
                .replaceAll("]", "");
    }

    /**
     * Confirm that the user actually wants to delete the building
     */
    private void confirmDelete(BuildingOnline building, int position) {

        // runWhenAttached supplies the host activity, and the dialog is built and shown on that
        // activity's UI thread; only "yes" calls deleteBuilding.
        runWhenAttached(activity -> {

            activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.delete_this_building);
                builder.setPositiveButton(R.string.yes, (dialog, which) -> deleteBuilding(building, position));
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                    //do nothing
                });
                builder.show();
            });
        });
    }

    /**  create profile or continue anonymously dialog */
    private void promptSignIn(){

        // When the profile prompt is skipped, no dialog is shown, and a user who is not signed in
        // goes straight through continueAnonymously.
        if(AppSingleton.skipProfilePrompt()){

            if(FirebaseAuth.getInstance().getCurrentUser() == null){
                continueAnonymously();
            }
            return;
        }

        runWhenAttached(activity -> {
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle(R.string.add_building_dialog_title)
                    .setMessage(R.string.ask_create_profile)
                    .setNegativeButton(R.string.anon, (dialog, which) -> {
                        // Anonymous sign-in starts only if nobody is signed in at the moment the
                        // button is pressed.
                        if(FirebaseAuth.getInstance().getCurrentUser() == null){
                            continueAnonymously();
                        }
                    })
                    .setPositiveButton(R.string.create_profile, (dialog, which) -> startSignIn())
                    .show());
        });
    }

    private void hideSignInButtons(){
        // Hides the intro text and the sign-in button that onCreateView adds.
        if (infoMessage.getVisibility() == View.VISIBLE){
            infoMessage.setVisibility(View.GONE);
        }
        if (signInButton != null){
            if( signInButton.getVisibility() == View.VISIBLE){
                signInButton.setVisibility(View.GONE);
            }
        }
    }

    /** sign in using Firebase */
    private void startSignIn() {

        runWhenAttached(activity -> {

            hideSignInButtons();

            signInPending = true;
            FirebaseAuth auth = FirebaseAuth.getInstance();

            // An anonymous session is signed out first, so the check below finds no user and
            // launches the Google flow; a user already signed in with a profile gets no flow at
            // all.
            if (auth.getCurrentUser() != null
                    && auth.getCurrentUser().isAnonymous()) {
                auth.signOut();
            }

            // Returning from the sign-in activity resumes this fragment, and onResume then loads
            // the list if the user now has a profile.
            if (auth.getCurrentUser() == null) {
                // Sign in with the Google provider using FirebaseUI.
                startActivityForResult(
                        AuthUI.getInstance().createSignInIntentBuilder()
                                .setAvailableProviders(
                                        Arrays.asList(
                                                new AuthUI.IdpConfig.GoogleBuilder().build()
                                        ))
                                .build(),
                        RC_SIGN_IN);
            }
        });

    }

    private void continueAnonymously() {
        // signInAnonymously runs asynchronously and its result is not awaited; onResume skips
        // anonymous users, so no list loads for them.
        FirebaseAuth.getInstance().signInAnonymously();
        signInPending = true;
        hideSignInButtons();
    }

    /** create a query for the user's buildings */
    protected Query buildQuery(DatabaseReference ref) {
        // ref is the users node, so the query targets users/{userId}/buildings, where userId is
        // the sanitized name from displayNameOf.
        return ref.child(userId).child("buildings");
    }

    /** scrolled away from the top, so show the refresh button */
    @Override
    public void onAwayFromTop() {
        // The button appears only from INVISIBLE and only when the list has rows, so an empty list
        // never shows it.
        if (scrollToTopButton.getVisibility() == View.INVISIBLE){
            if (adapter != null && adapter.size() > 0) {
                scrollToTopButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /** load data from Firebase */
    public void loadUser(String userId) {

        hideSignInButtons();
        // set the user key; the list starts again, as this runs on every resume
        this.userId = userId;
        // Clearing the keys here makes initialInsert true in the callback below, so each load
        // starts exactly one first batch.
        buildingKeys.clear();
        nextIndex = 0;
        adapter.clearBuildings();
        // show loading view
        showLoading();
        // reference database
        Query query = buildQuery(FirebaseDatabase.getInstance()
                .getReference()
                .child("users"));
        // The keys are read once per loadUser and the first batch is started from them.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Read before any keys from this snapshot are added.
                boolean initialInsert = buildingKeys.isEmpty();

                // load up unsorted
                if(snapshot.hasChild("unsorted")){

                    DataSnapshot unsortedRoot = snapshot.child("unsorted");

                    for (DataSnapshot catSnap: unsortedRoot.getChildren()){
                        // This is the parent's key, so every entry added here reads
                        // "unsorted/<key>".
                        String category = unsortedRoot.getKey();
                        String key = catSnap.getKey();
                        String value = category + "/" + key;
                        buildingKeys.add(value);
                    }
                }

                // load up categorized buildings
                for (DataSnapshot categorySnapshot : snapshot.getChildren()) {
                    // skip unsorted (already added) and moderation
                    if (categorySnapshot.getKey().equals("unsorted") || categorySnapshot.getKey().equals("moderation")) {
                        // moderation is never listed, and unsorted was already added above, so it
                        // is not added twice.
                        continue;
                    }

                    for (DataSnapshot buildingSnapshot : categorySnapshot.getChildren()) {

                        String category = categorySnapshot.getKey();
                        String key = buildingSnapshot.getKey();

                        String value = category + "/" + key;

                        buildingKeys.add(value);
                    }
                }

                // Reverses the combined list, so the last key read is requested first; e.g.
                // [unsorted/a, unsorted/b, house/c] becomes [house/c, unsorted/b, unsorted/a].
                Collections.reverse(buildingKeys);

                // Further pages load through scrolling.
                if (initialInsert) {
                    loadNextBatch();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read the list stays empty and the loading view is hidden.
                finishLoading();
            }
        });
    }

    /** when the scroll listener says that it has reached the bottom load more */
    @Override
    public void onLoadMore() {
        // loadingBatch gates new pages; finishLoading clears it when the first response of a batch
        // arrives, or when the keys run out.
        if (!loadingBatch) {
            loadingBatch = true;
            loadBuildings();
        }
    }

    /** back at the top, so hide the scroll-to-top button */
    @Override
    public void onAtTop() {
        if (scrollToTopButton.getVisibility() == View.VISIBLE) {
            scrollToTopButton.setVisibility(View.INVISIBLE);
        }
    }

    /** when the scroll listener says that it has reached the top */
    @Override
    public void onReachedTop() {
        if (!loadingBatch) {
            loadingBatch = true;
            // Reaching the top only ends the loading state; no page is fetched.
            finishLoading();
        }
    }

    /** when loading finishes */
    protected void finishLoading() {
        // dismiss loading view
        hideLoading();
        // disable loading state
        loadingBatch = false;
    }

    /** load more buildings */
    protected void loadBuildings() {
        // show loading view
        showLoading();
        // load the next buildings
        loadNextBatch();
    }

    /* get the next batch of buildings */
    public void loadNextBatch() {
        int startIndex = nextIndex;
        int endIndex = startIndex + PAGE_SIZE;
        // Example with 7 keys: the first call requests positions 0 to 4 and leaves nextIndex at 5;
        // the next call requests 5 and 6, then get(7) throws and the loop ends through
        // finishLoading.
        while (startIndex < endIndex) {
            try {
                String key = buildingKeys.get(startIndex);
                // Each key is a "category/key" path, so the read targets buildings/category/key,
                // and its result arrives in buildingsListener.
                buildingsRef.child(key).addListenerForSingleValueEvent(buildingsListener);
                nextIndex++;
                startIndex ++;
            } catch (IndexOutOfBoundsException e) {
                // Running out of keys, an empty list included, ends the loading state at once;
                // requests already sent still report through buildingsListener.
                finishLoading();

                break;
            }
        }
    }

    /** hide the loading view */
    public void hideLoading() {
        if (loadingBar != null)
            loadingBar.setVisibility(View.GONE);
    }

    /** checks whether the user is signed in */
    public boolean checkSignedIn(){
        // check signed in
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // Returns false and shows the prompt when nobody is signed in; any signed-in user,
            // anonymous included, returns true.
            signInPending = false;
            promptSignIn();
        }
        else{
            signInPending = true;
        }

        return signInPending;
    }

    /** reload the user's buildings from the start */
    protected void refreshBuildings() {
        selectedPosition = -1;
        firstIndex = 0;
        nextIndex = 0;
        // buildingKeys is kept, so the list refills from the same keys without reading the user
        // node again.
        adapter.clearBuildings();
        // Loads only if loadingBatch is clear.
        onLoadMore();
    }

    /** show the loading view */
    public void showLoading() {
        if (loadingBar != null)
            loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no keys loaded yet, loadNextBatch's first get throws and loading ends at once; the
        // first real page comes from loadUser in onResume.
        onLoadMore();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialise the reference
        buildingsRef = FirebaseDatabase.getInstance().getReference().child("buildings");

        // initialise the adapter
        adapter = new BuildingsAdapter();

        // Made in onCreate so that scrollListener, built from it next, exists before onCreateView
        // attaches both to the list.
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        // initialise the scroll listener
        scrollListener = new EndlessScrollListener(layoutManager, this);

        // create space for buildings
        buildingKeys = new ArrayList<>();

        // prepare the listener
        buildingsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get building
                try {
                    // Snapshots for which getValue() is null add no row but still end the loading state.
                    if (dataSnapshot.getValue() != null) {

                        // parseBuilding comes from BuildingsTabFragment, the base of the category
                        // tabs.
                        BuildingOnline buildingData = BuildingsTabFragment.parseBuilding(dataSnapshot);

                        adapter.addBuilding(adapter.size(), buildingData);

                        // Appends at the end and announces that index; e.g. with 3 rows the
                        // building goes to index 3, size becomes 4, and index 3 is notified.
                        adapter.notifyItemInserted(adapter.size() - 1);
                    }

                    // Every response, with or without a row, clears loadingBatch, so scrolling may
                    // start the next page before the rest of this batch arrives.
                    finishLoading();
                } catch (NullPointerException ex) {
                    // error getting user buildings
                    AppSingleton.logException(ex);
                    Log.e("tester", "error init user buildings: " + ex.getMessage());
                    finishLoading();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                finishLoading();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(
                R.layout.fragment_buildings_tab, container, false);
        RelativeLayout rootLayout = rootView.findViewById(
                R.id.fragment_buildings_tab_relative_layout);

        loadingBar = rootView.findViewById(R.id.loadingCategoryPB);
        scrollToTopButton = rootView.findViewById(
                R.id.scroll_to_top_btn);

        infoMessage = rootView.findViewById(R.id.info_msg);

        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText(R.string.my_buildings_online_text);

        // The sign-in button exists only in code, centred under the info message; a tap calls
        // checkSignedIn, which shows the sign-in prompt when nobody is signed in.
        signInButton = new Button(getActivity());

        signInButton.setOnClickListener(view -> checkSignedIn());
        signInButton.setText(R.string.sign_in);

        RelativeLayout.LayoutParams signInParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        signInParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        signInParams.addRule(RelativeLayout.BELOW, R.id.info_msg);

        rootLayout.addView(signInButton, signInParams);

        // This button reloads the list from the first key rather than only scrolling.
        scrollToTopButton.setOnClickListener(view -> refreshBuildings());

        recyclerView = rootView.findViewById(R.id.buildings_list);
        recyclerView.setHasFixedSize(false);
        // scrollListener reports paging, top and away-from-top events back to this fragment.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the rows and drops the layout manager, scroll listener and list references
        // created in onCreate and onCreateView.
        if (adapter != null) {
            adapter.clearBuildings();
            layoutManager = null;
            scrollListener = null;
            recyclerView = null;
        }
        System.gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Detaches listener, layout manager and adapter from the destroyed view; if the view is
        // recreated, onCreateView reattaches the same adapter and scroll listener.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(null);
        recyclerView.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // if signed in with a profile, load items from online database (an anonymous user has no
        // name to list uploads under)
        if (FirebaseAuth.getInstance().getCurrentUser() != null
                && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            // Runs on every resume, so returning to this screen restarts the list from the first
            // key.
            loadUser(displayNameOf(FirebaseAuth.getInstance().getCurrentUser()));
        }
    }

    /**
     * Holds the BuildingOnline rows in display order; addBuilding and removeBuilding change the
     * list without notifying, so their callers announce the changes.
     */
    protected class BuildingsAdapter extends RecyclerView.Adapter<BuildingViewHolder> {

        private ArrayList<BuildingOnline> buildings;

        BuildingsAdapter() {
            buildings = new ArrayList<>();
        }

        /**
         * Matches the stored category case-insensitively to a label string; any other value, such
         * as "Moderation", gets the unsorted label.
         */
        private String categoryLabel(String category){

            // Set category title
            if (category.equalsIgnoreCase("house")) {
                return getString(R.string.house);
            }
            else if (category.equalsIgnoreCase("builds")) {
                return getString(R.string.buildings);
            }
            else if (category.equalsIgnoreCase("redstone")) {
                return getString(R.string.redstone);
            }
            else if (category.equalsIgnoreCase("city")) {
                return getString(R.string.city);
            }
            else if (category.equalsIgnoreCase("games")) {
                return getString(R.string.games);
            }
            else if (category.equalsIgnoreCase("mansion")) {
                return getString(R.string.mansion);
            }
            else if (category.equalsIgnoreCase("creation")) {
                return getString(R.string.creation);
            }
            else if (category.equalsIgnoreCase("ship")) {
                return getString(R.string.ship);
            }
            else if (category.equalsIgnoreCase("skyscraper")) {
                return getString(R.string.skyscraper);
            }
            else if (category.equalsIgnoreCase("castle")) {
                return getString(R.string.castle);
            }
            else if (category.equalsIgnoreCase("statue")) {
                return getString(R.string.statue);
            }
            else if (category.equalsIgnoreCase("pixelart")) {
                return getString(R.string.pixelart);
            }
            else if (category.equalsIgnoreCase("other")) {
                return getString(R.string.other);
            }
            else{
                return getString(R.string.unsorted);
            }

        }

        private void bindCategory(TextView categoryView, String category){

            // A null or empty category leaves the view's text and color untouched.
            if (category != null && !category.isEmpty()) {

                categoryView.setText(categoryLabel(category));
                // Every category shows green except unsorted, in any letter case, which shows red.
                int color = Color.GREEN;

                if (category.equalsIgnoreCase("unsorted")) {
                    // unsorted is #f00 red
                    color = Color.RED;
                }

                categoryView.setTextColor(color);
            }
        }

        /** get building at position */
        public BuildingOnline getBuilding(int position) {
            return buildings.get(position);
        }

        public void addBuilding(int position, BuildingOnline building) {
            try {
                // An out-of-range position is logged and the building is dropped, with no notify.
                buildings.add(position, building);
            }catch (IndexOutOfBoundsException ex){
                Log.e("tester", "add Building: " + ex.toString());
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(final BuildingViewHolder viewHolder, int position) {

            // get a reference to the item we are binding at this position
            final BuildingOnline building = buildings.get(position);
            viewHolder.getBuildingName().setText(building.getName());

            viewHolder.getDeleteButton().setVisibility(View.VISIBLE);

            // prepare image; a holder rebound to another building meanwhile keeps that one's image
            viewHolder.getBuildingImage().setTag(building);
            BuildingDownloader.getInstance().fetchDownloadUrl(getActivity(),
                    building.getImageUrl(),
                    new BuildingDownloader.UriCallback() {
                        @Override
                        public void onUriReceived(Uri uri) {
                            building.setUri(uri);
                            // Identity check on the tag: the image is set only while the holder
                            // still shows this building, though the uri is stored on the building
                            // either way.
                            if (viewHolder.getBuildingImage().getTag() == building)
                                viewHolder.getBuildingImage().setImageURI(uri);
                        }
                    });

            // One listener serves the download container, the delete button and the eye button,
            // and picks its action by the clicked view's id.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()){
                        case R.id.building_image:
                        case R.id.downloadTextAndButton:{
                            BuildingsTabFragment.downloadBuilding(
                                    getActivity(),
                                    building);
                            break;
                        }
                        case R.id.delete_btn:{
                            // The position is looked up at click time, since earlier deletions may
                            // have shifted the rows after this holder was bound.
                            confirmDelete(building, buildings.indexOf(building));
                            break;
                        }
                        case R.id.eye_btn:{
                            BuildingsTabFragment.reviewBuilding(
                                    getActivity(),
                                    building);
                            break;
                        }
                    }
                }
            };

            viewHolder.getDownloadContainer().setOnClickListener(listener);
            viewHolder.getDeleteButton().setOnClickListener(listener);
            viewHolder.getEyeButton().setOnClickListener(listener);

            // set category
            bindCategory(viewHolder.getBuildingAuthor(), building.getCategory());

            // set number of downloads
            BuildingsTabFragment.showMessage(viewHolder, building.getDownloads() + "  ");

            // The timestamp is read as milliseconds since the epoch, which is what the Date
            // constructor expects.
            viewHolder.getPostingDate().setText(DATE_FORMAT.format(new Date(building.getCreatedTimestampLong())));
        }

        /** clear list of buildings and notify datasetchanged */
        public void clearBuildings() {
            buildings.clear();
            // Unlike addBuilding and removeBuilding, this notifies by itself.
            notifyDataSetChanged();
        }

        /** remove building at position */
        public void removeBuilding(int position) {
            // No notify here; deleteBuilding calls notifyDataSetChanged after this.
            buildings.remove(position);
        }

        /** get the number of buildings */
        public int size(){
            return buildings.size();
        }

        /** get the number of buildings */
        @Override
        public int getItemCount() {
            return buildings.size();
        }

        @Override
        public BuildingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View cardView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.building_card, parent, false);
            // Inflated without attaching to the parent, since RecyclerView adds the card itself.
            return new BuildingViewHolder(cardView);

        }

    }

}
