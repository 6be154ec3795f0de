/*
 * Shows Elasticsearch results for a query as a paged building list on top of BuildingsTabFragment.
 * loadPage picks the page to fetch from requestedPages, the sorted set of pages already asked for.
 * requestPage then sends a size/from query through ElasticSearchClient, and the success handler
 * turns each hit's _source into a BuildingOnline. The query comes from setSearchQuery or from
 * saved state, which also keeps the current page across recreation.
 */
package com.galvavio.buildingsformcpe.online;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.galvavio.buildingsformcpe.online.categories.BuildingsTabFragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BuildingsTabFragment {
    public static final String searchTag = "searchFragment";
    /**
     * Hits per request, so page n starts at hit n * 5; e.g. page 3 covers hits 15 to 19.
     */
    private static final int pageSize = 5;

    private String searchQuery;
    private int pageIndex = 0;
    /**
     * Sorted, so first() and last() give the lowest and highest page asked for. A page goes in
     * before its reply arrives and is not removed on failure, so loadPage won't ask for it again
     * before resetList.
     */
    private TreeSet<Integer> requestedPages = new TreeSet<>();

    /**
     * Missing name, author or downloads fall back to "", null (anonymous) and 0. The other
     * fields are required, so a hit without them throws JSONException.
     */
    private BuildingOnline parseSearchHit(JSONObject source) throws JSONException {
        String name = source.has("name") ? source.getString("name") : "";
        String author = source.has("author") ? source.getString("author") : null;
        int downloads = source.has("downloads") ? source.getInt("downloads") : 0;

        BuildingOnline building = new BuildingOnline(name, source.getInt("topY"),
                source.getInt("bottomY"), source.getInt("chunksOnX"), source.getInt("chunksOnY"),
                source.getInt("worldTop"), source.getString("fileBlocksUrl"),
                source.getString("imageUrl"), author, downloads);

        building.setCreatedTimestamp(source.getLong("createdTimestamp"));
        building.setKey(source.getString("key"));
        // Every hit is filed under the category unsorted.
        building.setCategory("unsorted");
        return building;
    }

    @Override
    protected void removeRepeatedAnchor(long children) {
        // no implementation
    }

    private void showNoResults() {
        finishLoading();
        infoMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Sends one request for pageIndex, e.g. pageIndex 2 gives from=10 and size=5. The page is
     * marked at once, so a loadPage made while this request is pending moves on to the next page.
     */
    private void requestPage() {
        showProgress();
        requestedPages.add(pageIndex);

        HashMap<String, String> params = new HashMap<>();
        params.put("size", String.valueOf(pageSize));
        params.put("from", String.valueOf(pageIndex * pageSize));
        RequestParams requestParams = new RequestParams(params);

        // JsonHttpResponseHandler calls the String onFailure when the error body isn't JSON and
        // the JSONObject one when it is; both end loading and show the info message.
        ElasticSearchClient.search(searchQuery, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                // The reply comes back asynchronously, so each handler touches views only while
                // isActivityAlive holds.
                if (isActivityAlive()) {
                    showNoResults();
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);

                if (isActivityAlive()) {
                    showNoResults();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (isActivityAlive()) {
                    try {
                        // Elasticsearch nests the matches as hits.hits, with each stored document
                        // under _source.
                        JSONArray array = response.getJSONObject("hits").getJSONArray("hits");
                        // if there are no results, mark info view
                        if (adapter.getBuildingsCount() == 0 && array.length() == 0) {
                            showNoResults();
                        }

                        // Hits go to addBuilding from last to first. A JSONException in any hit
                        // stops the loop, leaving the hits before it unadded, but finishLoading
                        // below still runs.
                        for (int index = array.length() - 1; index >= 0; --index) {
                            JSONObject source = array.getJSONObject(index).getJSONObject("_source");
                            addBuilding(parseSearchHit(source));
                        }
                    } catch (JSONException e) {
                        Log.e("tester", e.getMessage());
                    }
                    finishLoading();
                }
            }
        });
    }

    /**
     * Direction 1 fetches the page just before the lowest one requested, and direction 0 the page
     * after the highest. With nothing requested yet, both fetch pageIndex, which can be a restored
     * page. E.g. with pages {2, 3}, direction 1 asks for page 1 and direction 0 for page 4. Any
     * other direction returns without requesting or calling finishLoading.
     */
    @Override
    protected void loadPage(int direction) {
        lastPosition = -1;

        switch(direction) {
            case 1:
                //see if beginning needs loading
                if (requestedPages.isEmpty()) {
                    // pageStart is 0 when earlier results are loaded and the current item count
                    // when results are appended.
                    pageStart = 0;
                } else {
                    int prev = requestedPages.first() - 1;
                    // Page 0 has nothing before it, so a prev of -1 ends loading here.
                    if (prev < 0 || requestedPages.contains(prev)) {
                        //no more to load or already loaded
                        finishLoading();
                        return;
                    }
                    pageStart = 0;
                    pageIndex = prev;
                }
                break;
            case 0:
                if (requestedPages.isEmpty()) {
                    pageStart = adapter.getBuildingsCount();
                } else {
                    int next = requestedPages.last() + 1;
                    if (requestedPages.contains(next)) {
                        finishLoading();
                        return;
                    }
                    pageIndex = next;
                    pageStart = adapter.getBuildingsCount();
                }
                break;
            default:
                //ignore
                return;
        }

        requestPage();
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @Override
    protected boolean restoreScrollPosition(Activity activity) {
        // don't save/restore in search
        return true;
    }

    @Override
    protected void saveScrollPosition(Activity activity) {
        // don't save/restore in search
    }

    @Override
    protected String getCategoryName() {
        return "search";
    }

    @Override
    protected void resetList() {
        // Cleared before the base reset, so the next load starts at page 0 with nothing marked
        // requested.
        pageIndex = 0;
        requestedPages.clear();
        super.resetList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The query and pageIndex survive recreation. requestedPages starts empty, so the
            // first loadPage requests pageIndex again.
            pageIndex = savedInstanceState.getInt("currentPage", 0);
            searchQuery = savedInstanceState.getString("searchQuery");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate.
        outState.putInt("currentPage", pageIndex);
        outState.putString("searchQuery", searchQuery);
    }
}
