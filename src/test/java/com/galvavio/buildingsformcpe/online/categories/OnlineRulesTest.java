/*
 * Checks the online building tabs under Robolectric: paging by date and by downloads, the
 * callbacks of the scroll listener, the downloader falling back to a plain file, and searches that
 * find nothing. Most tests start a BuildingPlacingActivity through Online.start(), pick a tab with
 * tab(...), trigger a load or a click, and call TestData.idle() before reading the adapter through
 * names(...). Each assertion therefore sees the list only after the work it triggered has run. The
 * search test changes the system property "search.url" and always restores it, because other tests
 * read the same property.
 */
package com.galvavio.buildingsformcpe.online.categories;

import static com.galvavio.buildingsformcpe.online.categories.Online.clickCard;
import static com.galvavio.buildingsformcpe.online.categories.Online.names;
import static com.galvavio.buildingsformcpe.online.categories.Online.read;
import static com.galvavio.buildingsformcpe.online.categories.Online.tab;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavio.buildingsformcpe.BuildingPlacingActivity;
import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.TestData;
import com.galvavio.buildingsformcpe.online.BuildingDownloader;
import com.galvavio.buildingsformcpe.online.BuildingOnline;
import com.galvavio.buildingsformcpe.online.EndlessScrollListener;
import com.galvavio.buildingsformcpe.online.SearchFragment;
import com.talderex.isometricviewer.AndroidLauncher;
import com.talderex.isometricviewer.WorldConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules under the online jobs: paging anchors, the scroll listener, the download fallback, search without hits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineRulesTest {

	@Test
	public void pagesAnchorOnTheEdgeBuildings() throws Exception {
		BuildingPlacingActivity activity = Online.start().get();
		// by date as the activity says: newest first, the next page from the oldest shown
		activity.findViewById(R.id.sort_btn).performClick();
		// One click leaves the button reading "Sort: date", so the tab starts under another order
		// and the click switches it.
		assertEquals("Sort: date", ((Button) activity.findViewById(R.id.sort_btn)).getText().toString());
		BuildsTab builds = tab(activity, "Online: Buildings");
		List<String> byDate = asList("Sandstone Hut", "Igloo", "Brick Chimney", "Little Tree", "Cobblestone Hut", "Gold Platform");
		// The first page holds the five newest buildings, so Cobblestone Hut is the oldest one
		// shown and becomes the anchor of the next page.
		assertEquals(byDate.subList(0, 5), names(builds.adapter, builds));
		builds.onLoadMore();
		TestData.idle();
		// The next page starts at Cobblestone Hut and adds only Gold Platform, so the six names
		// appear with no repeat of the anchor.
		assertEquals(byDate, names(builds.adapter, builds));

		// one building: the next page holds only the anchor and adds nothing
		CastleTab castle = tab(activity, "Online: Castle");
		assertEquals(asList("Stone Brick Tower"), names(castle.adapter, castle));
		castle.onLoadMore();
		TestData.idle();
		// The list is unchanged, so a page whose only entry is the anchor still drops it rather
		// than adding a duplicate.
		assertEquals(asList("Stone Brick Tower"), names(castle.adapter, castle));

		// kept position at the last building by downloads: a full page above drops its copy of the anchor, a short one too
		activity.findViewById(R.id.sort_btn).performClick();
		// A stored position for the "builds" tab, written with commit() before the tab is fetched
		// again, so the tab opens at that building and pages out from it.
		activity.getSharedPreferences(BuildingsTabFragment.SCROLL_PREFS, Activity.MODE_PRIVATE).edit().putString("builds",
				new JSONObject().put("lastTimeStamp", 1717236000000L).put("lastKey", "-NzIETJ-Iyp48cfgzu7A")
						.put("lastDownloadsAmount", 3).toString()).commit();
		builds = tab(activity, "Online: Buildings");
		// Only the anchor building Sandstone Hut is shown at first, with nothing above it yet.
		assertEquals(asList("Sandstone Hut"), names(builds.adapter, builds));
		builds.onReachedTop();
		TestData.idle();
		// The page above adds four buildings ahead of Sandstone Hut, and its own copy of the
		// anchor does not appear twice.
		assertEquals(asList("Igloo", "Brick Chimney", "Gold Platform", "Little Tree", "Sandstone Hut"), names(builds.adapter, builds));
		builds.onReachedTop();
		TestData.idle();
		// A second page above adds only Cobblestone Hut, so a page shorter than full also drops
		// its anchor copy.
		assertEquals(asList("Cobblestone Hut", "Igloo", "Brick Chimney", "Gold Platform", "Little Tree", "Sandstone Hut"),
				names(builds.adapter, builds));
	}

	@Test
	public void scrollingUpAsksForThePageAboveAtTheTopAndNeverForTheNextPage() throws Exception {
		// A plain activity is used, so the listener is tested without any of the app's tabs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		LinearLayoutManager layout = new LinearLayoutManager(activity);
		list.setLayoutManager(layout);
		list.setAdapter(TestData.rows(() -> 20));
		// A height of 250 px holds only a few of the 20 rows, so the list can sit away from the
		// top.
		activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250));
		List<String> calls = new ArrayList<>();
		EndlessScrollListener listener = new EndlessScrollListener(layout, new EndlessScrollListener.ScrollListener() {
			public void onAwayFromTop() {
				calls.add("away");
			}

			public void onLoadMore() {
				calls.add("more");
			}

			public void onAtTop() {
				calls.add("at top");
			}

			public void onReachedTop() {
				calls.add("top");
			}
		});
		layout.scrollToPosition(17);
		TestData.idle();
		// An upward scroll (dy of -10) while row 17 is in view reports only that the list is away
		// from the top.
		listener.onScrolled(list, 0, -10);
		layout.scrollToPosition(0);
		TestData.idle();
		// The same upward scroll at row 0 reports "at top" and then "top", in that order.
		listener.onScrolled(list, 0, -10);
		// "more" is never recorded, so scrolling upward never asks for the next page.
		assertEquals(asList("away", "at top", "top"), calls);
	}

	@Test
	public void downloadFallsBackToThePlainFileAndStopsQuietlyWhenThereIsNone() throws Exception {
		BuildingPlacingActivity activity = Online.start().get();
		UnsortedCategoryBuildings unsorted = tab(activity, "Online: Unsorted");
		Online.scrollTo(unsorted, 4); // the newest five first, then the next page
		// Clicking the eye button of the card starts a download of Diamond Statue and then opens
		// the viewer.
		clickCard(unsorted.adapter, unsorted, "Diamond Statue", R.id.eye_btn);
		TestData.idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The viewer is started for a result, with request code 223.
		assertEquals(223, started.requestCode);
		assertEquals(AndroidLauncher.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(WorldConstants.Mode.REVIEWING, started.intent.getSerializableExtra("mode"));
		// The "filePath" extra is a folder that must hold the plain file online_12.
		File plain = new File(started.intent.getStringExtra("filePath"), "online_12");
		assertTrue(plain.isFile());
		// The temporary zip in the cache folder is not empty after the download.
		assertTrue(new File(activity.getCacheDir(), "tempReading.zip").length() > 0);

		// The file name "no_such_file" matches nothing, so this download can only fail.
		BuildingOnline missing = new BuildingOnline("Missing", 80, 60, 1, 1, 128, "no_such_file", "online_1.jpeg", null, 0);
		missing.setCategory("builds");
		missing.setKey("missing");
		boolean[] called = {false};
		// The callback only sets a flag, so the test can show that it was never reached.
		BuildingDownloader.getInstance().downloadBuilding(activity, missing, (file, label, zip) -> called[0] = true);
		TestData.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// On failure the progress dialog is dismissed, no callback runs and no "downloadingDialog"
		// fragment is left behind.
		assertFalse(dialog.isShowing());
		assertFalse(called[0]);
		assertNull(activity.getFragmentManager().findFragmentByTag("downloadingDialog"));
		// Nothing was stored under the building's category and key.
		assertNull(read("buildings/builds/missing"));
	}

	@Test
	public void searchWithoutHitsOrServerSaysNoBuildingsFound() throws Exception {
		BuildingPlacingActivity activity = Online.start().get();
		// The original URL is kept so that the finally block can restore it after each search.
		String url = System.getProperty("search.url");
		// First a word with no hits against the usual address, then a real building name against
		// an address on which nothing is expected to answer; both must end in the same empty
		// state.
		for (String[] search : new String[][]{{"zeppelin", url}, {"Igloo", "http://localhost:1"}}) {
			System.setProperty("search.url", search[1]);
			try {
				((EditText) activity.findViewById(R.id.search_field)).setText(search[0]);
				activity.findViewById(R.id.search_btn).performClick();
				TestData.idle();
			} finally {
				// The property is restored even when the click throws, so later searches and tests
				// use the original address.
				System.setProperty("search.url", url);
			}
			// The result fragment is looked up in the container again after each search.
			SearchFragment fragment = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
			assertEquals(0, fragment.adapter.getItemCount());
			TextView info = fragment.getView().findViewById(R.id.info_msg);
			assertEquals(View.VISIBLE, info.getVisibility());
			// An empty adapter goes with a visible "No buildings found" message in both cases.
			assertEquals("No buildings found", info.getText().toString());
		}
	}
}
