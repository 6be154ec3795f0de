/*
 * Shows one online category of buildings as a paged RecyclerView list, loading PAGE_SIZE items per
 * Firebase query in either direction as the user scrolls. Scroll callbacks call loadPage, which
 * calls registerQuery with the activity's sort type. registerQuery builds an ordered query
 * anchored on lastDownloads or lastTimestamp plus lastKey and registers firebaseListener for a
 * single result. The listener inserts each child at pageStart, drops the repeated anchor at
 * lastPosition, and finishLoading clears the loading flag. The first visible item is saved as the
 * anchor on pause and read back when the view is created. Tapping a card downloads the building,
 * shows an interstitial and then starts the placing or reviewing screen.
 */
package com.galvavio.buildingsformcpe.online.categories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talderex.isometricviewer.AndroidLauncher;
import com.talderex.isometricviewer.WorldConstants;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.galvavio.buildingsformcpe.ActivityAwareFragment;
import com.galvavio.buildingsformcpe.AdsManager;
import com.galvavio.buildingsformcpe.AppSingleton;
import com.galvavio.buildingsformcpe.BuildingPlacingActivity;
import com.galvavio.buildingsformcpe.BuildingViewHolder;
import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.WorldsListActivityWithEvents;
import com.galvavio.buildingsformcpe.offline.BuildingCache;
import com.galvavio.buildingsformcpe.online.BuildingDownloader;
import com.galvavio.buildingsformcpe.online.BuildingOnline;
import com.galvavio.buildingsformcpe.online.EndlessScrollListener;
import com.galvavio.buildingsformcpe.online.SearchFragment;
import com.galvavio.buildingsformcpe.online.UserBuildingsActivity;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BuildingsTabFragment extends ActivityAwareFragment implements EndlessScrollListener.ScrollListener {
    /**
     * Used only in onBindViewHolder, which RecyclerView calls on the main thread, so the
     * formatter's mutable state is never shared across threads.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss");
    private static final String TAG = "AllBuildingsFragment";
    /**
     * Preferences file holding one JSON anchor per category name, plus the "savePosition" flag
     * read by saveScrollPosition.
     */
    public static final String SCROLL_PREFS = "ScrollPositionOnline";
    /**
     * Item limit for every page query. It is also the child count that removeRepeatedAnchor treats
     * as a full page.
     */
    public static final int PAGE_SIZE = 5;

    /**
     * Values expected from the host activity's getSortType; registerQuery orders by "downloads"
     * for SORT_BY_DOWNLOADS and by "createdTimestamp" for anything else.
     */
    public static final int SORT_BY_DOWNLOADS = 0;
    public static final int SORT_BY_TIMESTAMP = 1;

    /**
     * MIN_VALUE marks "no anchor yet": a next-page query then takes the last PAGE_SIZE items with
     * no endAt bound.
     */
    private long lastTimestamp = Long.MIN_VALUE;
    private int lastDownloads = Integer.MIN_VALUE;
    /**
     * Blocks overlapping page requests; set by onLoadMore and onReachedTop, cleared only in
     * finishLoading.
     */
    private boolean loading;

    private View rootView;
    private RecyclerView recyclerView;

    private Button scrollToTopButton;

    /**
     * Key of the anchor item, passed with the sort value to endAt or startAt so that items with
     * equal values are ordered by key.
     */
    protected String lastKey = "";
    protected int pageStart = 0;     // item to start adding new items from
    protected int lastPosition = RecyclerView.NO_POSITION; // item to remove
    protected DatabaseReference categoryRef;

    protected BuildingsAdapter adapter;
    protected LinearLayoutManager layoutManager;

    protected ValueEventListener firebaseListener;
    private EndlessScrollListener scrollListener;
    protected TextView infoMessage;
    protected Query activeQuery;
    private ProgressBar progressBar;

    /**
     * Fetches the building files, optionally records an offline copy, then starts the placing
     * screen for result; a NullPointerException from the downloader is only logged.
     */
    public static void downloadBuilding(final Activity activity, final BuildingOnline online) {
        try {
            BuildingDownloader.getInstance().downloadBuilding(activity, online, new BuildingDownloader.DownloadCallback() {
                @Override
                public void onDownloaded(File arrayFile, String fileName, File imageFile) {
                    // The offline copy is stored only when the saveToOffline preference is on and
                    // the cache does not keep the building yet.
                    if (activity.getSharedPreferences("NETMODE", Context.MODE_PRIVATE).getBoolean("saveToOffline", false)
                            && BuildingCache.getInstance().isNotDownloaded(online)) {
                        // Null when the preview image is not in the image pipeline's disk cache;
                        // that null is stored as the local path.
                        String localUri = resolveLocalPath(activity, online.getUri());
                        BuildingCache.getInstance().addDownloadedBuilding(online, imageFile.getAbsolutePath(), localUri);
                    }
                    // The placer starts only from the interstitial's completion callback.
                    AdsManager.getInstance().showInterstitial(() -> launchPlacer(activity, online, arrayFile.getAbsolutePath(), fileName));
                }
            });
        } catch (NullPointerException e) {
            AppSingleton.logException(e);
        }
    }

    /**
     * Packs the file path, name and building geometry into the intent and starts it for result
     * with the given request code; with a null activity nothing happens.
     */
    private static void launchBuilding(Activity activity, BuildingOnline building, String arrayPath, String buildingName,
                                       Class toStartActivity, WorldConstants.Mode mode, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, toStartActivity);
            intent.putExtra("mode", mode);
            intent.putExtra("filePath", arrayPath);
            intent.putExtra("fileName", buildingName);
            intent.putExtra("bottomY", building.getBottomY());
            intent.putExtra("topY", building.getTopY());
            intent.putExtra("chunksOnY", building.getChunksOnY());
            intent.putExtra("chunksOnX", building.getChunksOnX());
            intent.putExtra("worldTop", building.getWorldTop());
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Inserts one child at pageStart through addBuilding.
     */
    private void addSnapshot(DataSnapshot snapshot) {
        addBuilding(parseBuilding(snapshot));
    }

    /**
     * The list index of each building is what buildQuery, removeRepeatedAnchor and removeUnsorted
     * rely on, so items must only be added or removed through these methods.
     */
    public class BuildingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // buildings shown in the list
        private ArrayList<BuildingOnline> buildings = new ArrayList<>();
        /**
         * Shared by every card, so a tap within 1000 ms of a tap on any card is ignored.
         */
        private long lastClickTime = 0;

        protected BuildingsAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cardView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.building_card, parent, false);
            return new BuildingViewHolder(cardView);
        }

        private void setAuthorText(TextView authorText, String author) {
            int color;
            if (author != null) {
                authorText.setText(author);
                color = Color.BLUE;
            } else {
                authorText.setText(getString(R.string.anonymous));
                color = Color.BLACK;
            }
            authorText.setTextColor(color);
        }

        /**
         * ArrayList.get throws IndexOutOfBoundsException for an out-of-range position instead of
         * returning null, so callers check the count or catch it.
         */
        @Nullable
        private BuildingOnline getBuilding(int position) {
            return buildings.get(position);
        }

        /**
         * Positions at or past the end are ignored.
         */
        public void removeAt(int position) {
            if (buildings.size() > position)
                buildings.remove(position);
        }

        /**
         * A position beyond the current size is logged and the item is not added.
         */
        public void insertAt(int position, BuildingOnline item) {
            try {
                buildings.add(position, item);
            } catch (IndexOutOfBoundsException e) {
                AppSingleton.logException(e);
            }
        }

        /**
         * Also notifies a full data change.
         */
        public void clearBuildings() {
            buildings.clear();
            notifyDataSetChanged();
        }

        public int getBuildingsCount() {
            return buildings.size();
        }

        @Override
        public int getItemCount() {
            return buildings.size();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                final BuildingOnline building = buildings.get(position);
                final BuildingViewHolder buildingHolder = (BuildingViewHolder) holder;
                // Records the list index that removeUnsorted later uses to remove this item.
                building.setPositionInRecycler(buildings.indexOf(building));
                buildingHolder.getBuildingName().setText(building.getName());
                buildingHolder.getBuildingName().setSelected(true);
                // A holder rebound to another building meanwhile keeps that one's image.
                buildingHolder.getBuildingImage().setTag(building);
                // The image URL is resolved asynchronously; the uri is also kept on the building
                // so a later download can look up its cached image file.
                BuildingDownloader.getInstance().fetchDownloadUrl(getActivity(), building.getImageUrl(), uri -> {
                    building.setUri(uri);
                    if (buildingHolder.getBuildingImage().getTag() == building)
                        buildingHolder.getBuildingImage().setImageURI(uri);
                });

                final View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Debounce: taps closer than one second to the previous accepted tap do
                        // nothing.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                            return;

                        lastClickTime = SystemClock.elapsedRealtime();

                        // Image and download area both download, the author label opens that
                        // author's buildings, the eye button opens the reviewer.
                        switch (view.getId()) {
                            case R.id.downloadTextAndButton:
                            case R.id.building_image:
                                logDownloadStart();
                                // The download runs with the activity that runWhenAttached
                                // supplies.
                                runWhenAttached(activity -> downloadBuilding(activity, building));
                                break;
                            case R.id.building_author:
                                // The user list opens only when the label text equals the author,
                                // so a null author shown as the anonymous label does nothing.
                                openUserBuildings(getActivity(), building.getAuthor(),
                                        buildingHolder.getBuildingAuthor().getText().toString());
                                break;
                            case R.id.eye_btn:
                                AppSingleton.logEvent("StartReviewingBuildingOnline");
                                runWhenAttached(activity -> reviewBuilding(activity, building));
                                break;
                        }
                    }
                };

                buildingHolder.getBuildingImage().setOnClickListener(onClick);
                buildingHolder.getDownloadContainer().setOnClickListener(onClick);
                buildingHolder.getEyeButton().setOnClickListener(onClick);

                // Shows the download count followed by two spaces.
                showMessage(buildingHolder, building.getDownloads() + "  ");
                // Date(long) reads the created timestamp as epoch milliseconds.
                buildingHolder.getPostingDate().setText(DATE_FORMAT.format(new Date(building.getCreatedTimestampLong())));
                buildingHolder.getBuildingAuthor().setOnClickListener(onClick);
                setAuthorText(buildingHolder.getBuildingAuthor(), building.getAuthor());
            } catch (ClassCastException e) {
                AppSingleton.logException(e);
            }
        }
    }

    /**
     * Same download path as downloadBuilding but without the offline copy; opens AndroidLauncher
     * in REVIEWING mode after the interstitial.
     */
    public static void reviewBuilding(Activity activity, final BuildingOnline building) {
        try {
            BuildingDownloader.getInstance().downloadBuilding(activity, building, (arrayFile, buildingName, imageFile) ->
                    AdsManager.getInstance().showInterstitial(() ->
                            launchReviewer(activity, building, arrayFile.getAbsolutePath(), buildingName)));
        } catch (NullPointerException e) {
            AppSingleton.logException(e);
        }
    }

    private static void launchReviewer(Activity activity, BuildingOnline building, String arrayPath, String buildingName) {
        launchBuilding(activity, building, arrayPath, buildingName, AndroidLauncher.class, WorldConstants.Mode.REVIEWING, AndroidLauncher.REQUEST_CODE_REVIEW);
    }

    /**
     * A null author opens nothing.
     */
    private static void openUserBuildings(Context context, String author, String buildingAuthor) {
        if (author != null) {
            if (author.equals(buildingAuthor)) {
                Intent intent = new Intent(context, UserBuildingsActivity.class);
                intent.putExtra("name", author);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Writes the building under buildings/<category>/<newKey> and, when it has an author, the
     * matching flag under users/<author>/buildings in a single updateChildren call;
     * onUploadComplete runs when that call completes.
     */
    private void uploadBuilding(final BuildingOnline newBuilding, String category) {
        DatabaseReference ref = categoryRef.child(category);
        Map<String , Object> buildingVal = newBuilding.toMap();
        buildingVal.put("createdTimestamp", ServerValue.TIMESTAMP);

        Map<String, Object> childUpdates = new HashMap<>();
        // push().getKey() only generates a new unique key locally; nothing is written until
        // updateChildren.
        String key = ref.push().getKey();
        childUpdates.put("buildings/" + ref.getKey() + "/" + key, buildingVal);
        if (hasAuthor(newBuilding)) {
            childUpdates.put("users/" + newBuilding.getAuthor() + "/buildings/" + ref.getKey() + "/" + key, true);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates).addOnCompleteListener(task ->
                onUploadComplete(newBuilding));
    }

    /**
     * Zero children, or only the anchor of an anchored page, count as no new page. After resetList
     * (lastPosition NO_POSITION) a single child is a page of its own.
     */
    private boolean isEmptyPage(long children) {
        // Example: an anchored next page whose endAt bound returns just the anchor yields one
        // child, so nothing is added and no item is removed.
        return children == 0 || (children == 1 && lastPosition != RecyclerView.NO_POSITION);
    }

    /**
     * An empty author string counts as no author.
     */
    public static boolean hasAuthor(BuildingOnline newBuilding) {
        return newBuilding.getAuthor() != null && !newBuilding.getAuthor().isEmpty();
    }

    /**
     * Category comes from the parent node's key, the deep link from the full reference string and
     * the key from the snapshot; getValue returning null surfaces as the declared
     * NullPointerException.
     */
    public static BuildingOnline parseBuilding(DataSnapshot snapshot) throws NullPointerException {
        BuildingOnline building = snapshot.getValue(BuildingOnline.class);
        building.setCategory(snapshot.getRef().getParent().getKey());
        building.setDeepLink(snapshot.getRef().toString());
        building.setKey(snapshot.getKey());
        return building;
    }

    private static void launchPlacer(Activity activity, BuildingOnline building, String arrayPath, String buildingName) {
        launchBuilding(activity, building, arrayPath, buildingName, WorldsListActivityWithEvents.class, WorldConstants.Mode.PLACING, AndroidLauncher.REQUEST_CODE_DONE_PASTING);
    }

    /**
     * Derives the encoded cache key for the image request and returns the absolute path of the
     * cached file, or null when the key is absent or a NullPointerException occurs.
     */
    private static String resolveLocalPath(Activity activity, Uri imageUri) {
        try {
            ImageRequest imageRequest = ImageRequest.fromUri(imageUri);

            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
                    .getEncodedCacheKey(imageRequest, activity);
            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                // Casts the resource to a file-backed one to reach its File.
                return ((FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey)).getFile().getAbsolutePath();
            }        }
        catch (NullPointerException e){
            /* nothing to do here, continue to return null */
        }
        return null;
    }

    private void onUploadComplete(BuildingOnline newBuilding) {
        removeUserUnsorted(newBuilding);
        removeUnsorted(newBuilding);
    }

    /**
     * Deletes buildings/unsorted/<key> (categoryRef points at "buildings"), then removes the item
     * at its recorded list index and refreshes the whole list.
     */
    private void removeUnsorted(final BuildingOnline newBuilding) {
        categoryRef.child("unsorted").child(newBuilding.getKey()).getRef().removeValue().addOnCompleteListener(task -> {
            adapter.removeAt(newBuilding.getPositionInRecycler());
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Reads the author's unsorted flag once and deletes it through the snapshot's reference;
     * cancellation is ignored.
     */
    private void removeUserUnsorted(BuildingOnline newBuilding) {
        if (hasAuthor(newBuilding)) {
            FirebaseDatabase.getInstance().getReference().child("users").child(newBuilding.getAuthor())
                    .child("buildings").child("unsorted").child(newBuilding.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dataSnapshot.getRef().removeValue();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }
    private void logDownloadStart() {
        // The event name depends on whether this fragment is a SearchFragment.
        AppSingleton.logEvent(this instanceof SearchFragment ? "SearchStartDownloadingBuilding" : "startDownloadingBuilding");
    }

    /**
     * Build a query to load a specific page, based on the items currently in the list
     * @param direction 0 for the next page, 1 for the previous page; any other value gives null
     * @param sortType SORT_BY_DOWNLOADS or SORT_BY_TIMESTAMP
     * @param query the category query, ordered by the sort field, to narrow to the page
     * @return query to be set to activeQuery
     */
    protected Query buildQuery(int direction, int sortType, Query query) {
        BuildingOnline previousBuilding;
        // Worked case, next page: ascending children are each inserted at the same pageStart, so
        // the list runs in descending sort order. endAt(anchor) is inclusive, so the anchor comes
        // back as the largest child, is inserted last and lands exactly at pageStart, where
        // removeRepeatedAnchor removes it.
        if (direction == 0) {
            /* next page: continue from the last item in the list */
            if ((sortType == SORT_BY_DOWNLOADS && lastDownloads == Integer.MIN_VALUE) || (sortType == SORT_BY_TIMESTAMP && lastTimestamp == Long.MIN_VALUE))
                return query.limitToLast(PAGE_SIZE);
            // With an empty list the anchor fields are used as they are, for example values loaded
            // by restoreScrollPosition, and pageStart and lastPosition stay unchanged.
            if (adapter.getBuildingsCount() > 0)
                if ((previousBuilding = adapter.getBuilding(adapter.getBuildingsCount() - 1)) != null) {
                    lastDownloads = previousBuilding.getDownloads();
                    lastTimestamp = previousBuilding.getCreatedTimestampLong();
                    lastKey = previousBuilding.getKey();

                    // New items go after the current ones, and removeRepeatedAnchor removes the item
                    // at this same index. Example: 10 items gives pageStart = lastPosition = 10.
                    lastPosition = pageStart = adapter.getBuildingsCount();
                }

            // limitToLast keeps the PAGE_SIZE items nearest the endAt bound, which are the ones
            // just below the current last item.
            query = query.limitToLast(PAGE_SIZE);

            if (sortType == SORT_BY_DOWNLOADS)
                return query.endAt(lastDownloads, lastKey);
            else
                return query.endAt(lastTimestamp, lastKey);

        } else if (direction == 1) {
            /* previous page: continue backwards from the first item in the list */

            if (adapter.getBuildingsCount() > 0)
                if ((previousBuilding = adapter.getBuilding(0)) != null) {
                    // Previous page: startAt(anchor) with limitToFirst returns the anchor and the
                    // next larger items, each inserted at index 0.
                    lastDownloads = previousBuilding.getDownloads();
                    lastTimestamp = previousBuilding.getCreatedTimestampLong();
                    lastKey = previousBuilding.getKey();

                    pageStart = 0;
                    // Example: five children are inserted in ascending order at index 0, so the
                    // anchor, inserted first, is pushed down to index 4, which is PAGE_SIZE - 1.
                    lastPosition = PAGE_SIZE - 1;
                }

            query = query.limitToFirst(PAGE_SIZE);

            if (sortType == SORT_BY_DOWNLOADS)
                return query.startAt(lastDownloads, lastKey);
            else
                return query.startAt(lastTimestamp, lastKey);
        }

        return null;
    }

    /**
     * Gives buildings/<category>, since categoryRef points at "buildings".
     */
    protected Query getCategoryQuery(DatabaseReference ref) {
        return ref.child(getCategoryName());
    }

    @Override
    public void onAwayFromTop() {
        // Shown as soon as the list leaves the top.
        if (scrollToTopButton.getVisibility() == View.INVISIBLE)
            scrollToTopButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadMore() {
        // Ignored while a page request is still pending.
        if (isActivityAlive() && !loading) {
            loading = true;
            loadPage(0);
        }
    }

    @Override
    public void onReachedTop() {
        // Scrolling back to the top asks for the previous page.
        if (isActivityAlive() && !loading) {
            loading = true;
            loadPage(1);
        }
    }

    @Override
    public void onAtTop() {
        if (scrollToTopButton.getVisibility() == View.VISIBLE)
            scrollToTopButton.setVisibility(View.INVISIBLE);
    }

    protected abstract String getCategoryName();

    /**
     * Must run after every result or cancellation; otherwise loading stays true and no further
     * page is requested.
     */
    protected void finishLoading() {
        hideProgress();
        loading = false;
        if (activeQuery != null) {
            activeQuery.removeEventListener(firebaseListener);
            activeQuery = null;
        }
    }

    public void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Also makes the download count view visible.
     */
    public static void showMessage(BuildingViewHolder holder, String message) {
        holder.getDownloadsAmount().setVisibility(View.VISIBLE);
        holder.getDownloadsAmount().setText(message);
    }

    /**
     * Shows the progress bar and, once the fragment is attached, registers the query
     * for the requested page using the sort type of the activity.
     */
    protected void loadPage(int direction) {
        // The progress bar is shown before the query is registered and hidden again in
        // finishLoading.
        showProgress();
        // Requires the host activity to be a BuildingPlacingActivity. Its getSortType value is
        // used as the sort type.
        runWhenAttached(localActivity -> registerQuery(direction, ((BuildingPlacingActivity) localActivity).getSortType()));
    }

    protected void registerQuery(int direction, int sortType) {

        // Any value other than SORT_BY_DOWNLOADS orders by createdTimestamp.
        String sortTypeString = sortType == SORT_BY_DOWNLOADS ? "downloads" : "createdTimestamp";
        // The query is kept in activeQuery so finishLoading can detach firebaseListener from it.
        activeQuery = buildQuery(direction, sortType, getCategoryQuery(categoryRef).orderByChild(sortTypeString));
        if (activeQuery != null) {
            activeQuery.addListenerForSingleValueEvent(firebaseListener);
        } else {
            // buildQuery returns null only for a direction other than 0 or 1.
            AppSingleton.logEvent("queryIsNullWhileRegisterQuery");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Root reference for all category queries and for the unsorted removal.
        categoryRef = FirebaseDatabase.getInstance().getReference().child("buildings");
        adapter = new BuildingsAdapter();

        // The layout manager and scroll listener need an activity, so they are created only once
        // one is attached; onCreateView hands them to the RecyclerView.
        runWhenAttached(localActivity -> {
            layoutManager = new LinearLayoutManager(localActivity);
            scrollListener = new EndlessScrollListener(layoutManager, this);
        });

        // One listener shared by every page query; what it inserts and removes depends on
        // pageStart and lastPosition as set by buildQuery.
        firebaseListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final long children = dataSnapshot.getChildrenCount();
                // loading is still true at this point, so the onLoadMore inside resetList starts
                // no request; only the list and the anchor are cleared.
                if (children == 0) {
                    resetList();
                    AppSingleton.logEvent("zeroBuildingsWereLoaded");
                }
                // A page that holds only its own anchor adds nothing, so no repeated item has to
                // be removed.
                if (!isEmptyPage(children)) {
                    for (DataSnapshot buildingSnapshot : dataSnapshot.getChildren())
                        addSnapshot(buildingSnapshot);
                    // Runs after all inserts, because lastPosition indexes the list after
                    // insertion.
                    removeRepeatedAnchor(children);
                }
                finishLoading();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query is logged and still ends the loading state.
                AppSingleton.logException(databaseError.toException());
                finishLoading();
            }
        };
    }

    /**
     * Removes the item at lastPosition after a page has been loaded.
     *
     * @param children number of children that were loaded
     */
    protected void removeRepeatedAnchor(long children) {
        // Only a short previous page changes the target. Example: three children inserted at index
        // 0 leave the anchor at index 2, so lastPosition becomes children - 1 = 2. Next pages keep
        // lastPosition equal to pageStart.
        if (lastPosition != pageStart && lastPosition != RecyclerView.NO_POSITION && children != PAGE_SIZE)
            lastPosition = (int) (children - 1);
        // After resetList lastPosition is NO_POSITION, so a first page removes nothing.
        if (lastPosition != RecyclerView.NO_POSITION)
            try {
                adapter.removeAt(lastPosition);
                // A bad index is logged rather than crashing the page load.
                adapter.notifyItemRemoved(lastPosition);
            } catch (IndexOutOfBoundsException e) {
                AppSingleton.logException(e);
            }
    }

    /**
     * The anchor fields follow every inserted item, so after a page they hold its last child until
     * buildQuery re-reads them from the list.
     */
    protected void addBuilding(BuildingOnline newBuilding) {
        try {
            // Before onCreateView sets infoMessage, the NullPointerException is logged and the
            // item is skipped.
            if (infoMessage.getVisibility() == View.VISIBLE)
                infoMessage.setVisibility(View.GONE);
            lastTimestamp = newBuilding.getCreatedTimestampLong();
            lastDownloads = newBuilding.getDownloads();
            lastKey = newBuilding.getKey();

            // Every item of a page goes to the same index, which reverses the query's ascending
            // order in the list.
            adapter.insertAt(pageStart, newBuilding);
            adapter.notifyItemInserted(pageStart);
        } catch (NullPointerException e) {
            AppSingleton.logException(e);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the first page once the activity exists, using whatever anchor is set at that
        // time.
        onLoadMore();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view is kept only until onDestroyView.
        rootView = inflater.inflate(R.layout.fragment_buildings_tab, container, false);
        progressBar = rootView.findViewById(R.id.loadingCategoryPB);
        scrollToTopButton = rootView.findViewById(R.id.scroll_to_top_btn);
        infoMessage = rootView.findViewById(R.id.info_msg);
        // The scroll-to-top button reloads from the first page rather than scrolling the existing
        // list.
        scrollToTopButton.setOnClickListener(view -> resetList());

        recyclerView = rootView.findViewById(R.id.buildings_list);
        recyclerView.setHasFixedSize(false);
        // The scroll listener is what triggers onLoadMore, onReachedTop and the button visibility
        // callbacks.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        if (adapter != null)
            runWhenAttached(localActivity -> {
                // A saved anchor is kept for the next load; without one the list and paging state
                // are reset and loading starts from the top.
                if (!restoreScrollPosition(localActivity))
                    resetList();
            });

        return rootView;
    }

    /**
     * Reads the saved scroll position of this category from the preferences
     *
     * @param context Reference to the main activity
     * @return true if a saved position was restored
     */
    protected boolean restoreScrollPosition(Activity context) {
        // Keys must match those written by saveScrollPosition; a malformed or incomplete entry
        // returns false, and any fields read before the error stay set.
        SharedPreferences pref = context.getSharedPreferences(SCROLL_PREFS, Context.MODE_PRIVATE);
        String json = pref.getString(getCategoryName(), null);
        if (json != null && !json.isEmpty())
            try {
                JSONObject anchor = new JSONObject(json);
                lastTimestamp = anchor.getLong("lastTimeStamp");
                lastKey = anchor.getString("lastKey");
                lastDownloads = anchor.getInt("lastDownloadsAmount");
                return true;
            } catch (JSONException e) {
                Log.e("tester", "getScrollPositionFromPref: " + e.toString());
            }
            catch (NullPointerException e) {
                Log.e("tester", "getScrollPositionFromPref: " + e.toString());
            }
        return false;
    }

    /**
     * Resets the paging state, clears the list and loads the first page again
     */
    protected void resetList() {
        // Back to "no anchor": the next query takes the last PAGE_SIZE items in sort order.
        lastTimestamp = Long.MIN_VALUE;
        lastDownloads = Integer.MIN_VALUE;
        lastKey = "";
        lastPosition = RecyclerView.NO_POSITION;
        pageStart = 0;
        // Clears the adapter before loading, so new items start at index 0.
        adapter.clearBuildings();
        // Does nothing if a page request is already pending.
        onLoadMore();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view-related objects along with the list contents.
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
        // Detaches listener, layout manager and adapter so the RecyclerView no longer refers to
        // this fragment's objects.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(null);
        recyclerView.setAdapter(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved only while the activity is alive; an index error is logged.
        runWhenAttached(localActivity -> {
            try {
                if (this.isActivityAlive())
                    saveScrollPosition(localActivity);
            } catch (IndexOutOfBoundsException e) {
                Log.e("tester", "onPause: " + e.toString());
            }
        });
    }

    protected void saveScrollPosition(Activity activity) {
        // Saving is on unless "savePosition" is set to false.
        boolean savePos = activity.getSharedPreferences(SCROLL_PREFS, Context.MODE_PRIVATE).getBoolean("savePosition", true);
        if (!savePos)
            return;

        BuildingOnline firstVisibleBuilding;
        // Example: with nothing visible, index 0 is saved; on an empty list getBuilding then
        // throws and the exception is logged.
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) // no visible item
            firstVisible = 0;
        try {
            // Restoring uses endAt on this item with limitToLast, so the reloaded page has this
            // item at the top.
            firstVisibleBuilding = adapter.getBuilding(firstVisible);
            if (firstVisibleBuilding != null) {
                JSONObject anchor = new JSONObject();
                anchor.put("lastTimeStamp", firstVisibleBuilding.getCreatedTimestampLong());
                anchor.put("lastKey", firstVisibleBuilding.getKey());
                anchor.put("lastDownloadsAmount", firstVisibleBuilding.getDownloads());
                SharedPreferences pref = activity.getSharedPreferences(SCROLL_PREFS, Context.MODE_PRIVATE);
                // Stored under the category name, one anchor per tab.
                pref.edit().putString(getCategoryName(), anchor.toString()).apply();
            }
        } catch (NullPointerException | JSONException | IndexOutOfBoundsException e) {
            AppSingleton.logException(e);
        }
    }

    /**
     * Does nothing before onCreateView has set the progress bar.
     */
    public void showProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);
    }

}
