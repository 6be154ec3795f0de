/*
 * Checks the rules under the offline tabs without the main screen. The first test adds downloaded
 * and own buildings to the BuildingCache singleton, calls init again as a restart would, and
 * removes entries through BuildingEntry objects made as the tabs make them; it checks both the
 * JSON lists and the files in the array and image folders. The second lays out a RecyclerView of
 * test rows at a fixed size and records which BuildingScrollListener callback each scroll fires.
 */
package com.galvavio.buildingsformcpe.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvavio.buildingsformcpe.TestData;
import com.galvavio.buildingsformcpe.online.BuildingOnline;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the offline tabs: BuildingCache's kept lists and BuildingScrollListener's signals. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRulesTest {

	/**
	 * Writes the file's own name as its content, so the file is never empty.
	 */
	private static File write(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(file.getName().getBytes());
		}
		return file;
	}

	/**
	 * The url doubles as the entry id, so online("a") is kept as "a"; the name is the url
	 * upper-cased.
	 */
	private static BuildingOnline online(String url) {
		BuildingOnline online = new BuildingOnline();
		online.setName(url.toUpperCase());
		online.setFileBlocksUrl(url);
		return online;
	}

	private static List<String> ids(JSONArray list) throws Exception {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getString("id"));
		return ids;
	}

	@Test
	public void keptListsAddRemoveFromTheirOwnKeyAndSurviveARestart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BuildingCache cache = BuildingCache.getInstance();
		File cacheDir = app.getCacheDir();
		cache.addDownloadedBuilding(online("a"), write(new File(cacheDir, "a.zip")).getAbsolutePath(),
				write(new File(cacheDir, "a.jpeg")).getAbsolutePath());
		// b is kept without an image, so only a.jpeg should appear in the image folder.
		cache.addDownloadedBuilding(online("b"), write(new File(cacheDir, "b.zip")).getAbsolutePath(), null);
		write(new File(cacheDir, "made/made/0_0"));
		// made/made/0_0 mirrors the editor's layout; the entry takes the id "made" from the outer
		// folder name.
		cache.addMyBuilding(6, 4, 1, 1, 256, new File(cacheDir, "made").getAbsolutePath(), null);
		assertFalse(cache.isNotDownloaded(online("a")));
		// Only urls that were added count as downloaded; "c" never was.
		assertTrue(cache.isNotDownloaded(online("c")));

		// init reloads the lists from their kept state, so lists that survive it survive a
		// restart.
		Runnable restart = () -> cache.init(app.getAssets(), "buildings.json", app.getFilesDir().getAbsolutePath());
		restart.run();
		assertEquals(Arrays.asList("a", "b"), ids(cache.getDownloadedBuildings()));
		assertEquals(Arrays.asList("made"), ids(cache.getMyBuildings()));
		File arrays = new File(cache.getArrayDirPath()), images = new File(cache.getImageDirPath());
		assertTrue(new File(arrays, "made.zip").isFile() && new File(images, "a.jpeg").isFile());

		// entries as the tabs build them, under their list's key
		cache.removeDownloadedBuilding(new BuildingEntry(0, "downloadedBuildings", "A", 5, 4, 1, 1, 256, "a"));
		assertEquals(Arrays.asList("b"), ids(cache.getDownloadedBuildings()));
		assertFalse(new File(arrays, "a.zip").exists() || new File(images, "a.jpeg").exists());
		assertTrue(new File(arrays, "b.zip").isFile());
		assertTrue(cache.isNotDownloaded(online("a")));
		cache.removeMyBuilding(new BuildingEntry(0, "mybuildings", "", 6, 4, 1, 1, 256, "made"));
		assertFalse(new File(arrays, "made.zip").exists());

		// A second restart shows that both removals were kept.
		restart.run();
		assertEquals(Arrays.asList("b"), ids(cache.getDownloadedBuildings()));
		assertEquals(0, cache.getMyBuildings().length());
	}

	/**
	 * The anonymous callback appends to this list; scrollTo clears it first, so each assertion
	 * sees only one scroll's calls.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Read through the lambda whenever the adapter counts, so setting it to 0 and notifying
	 * empties the list.
	 */
	private int rows = 10;

	private void layOut(RecyclerView list) {
		// A fixed 300 by 400 layout decides how many rows show.
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 400);
	}

	private List<String> scrollTo(RecyclerView list, LinearLayoutManager layoutManager, int position) {
		calls.clear();
		// The requested position is applied on the next layout, which is also when the listener is
		// called.
		layoutManager.scrollToPosition(position);
		layOut(list);
		return calls;
	}

	@Test
	public void scrollListenerTellsScrolledFromTopAndNearEnd() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView list = new RecyclerView(activity);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		list.setLayoutManager(layoutManager);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = TestData.rows(() -> rows);
		list.setAdapter(adapter);
		list.addOnScrollListener(new BuildingScrollListener(layoutManager, new BuildingScrollListener.ScrollCallback() {
			public void onItemsVisible() {
				calls.add("scrolled");
			}

			public void onNearEnd() {
				calls.add("nearEnd");
			}

			public void onNoItemsVisible() {
				calls.add("top");
			}
		}));
		activity.setContentView(list);
		layOut(list);
		// four rows of ten show; the next page is asked for once the last shown is within two of the end
		assertEquals(Arrays.asList("top"), calls);
		assertEquals(Arrays.asList("scrolled"), scrollTo(list, layoutManager, 4));
		// One row further reaches the near-end threshold, so the same scroll fires both callbacks,
		// in that order.
		assertEquals(Arrays.asList("scrolled", "nearEnd"), scrollTo(list, layoutManager, 5));
		assertEquals(Arrays.asList("top"), scrollTo(list, layoutManager, 0));
		// an emptied list (scroll to top clears it) asks for its first page
		rows = 0;
		adapter.notifyDataSetChanged();
		// With zero rows the listener reports scrolled and nearEnd, not top, which makes an
		// emptied list request its first page.
		assertEquals(Arrays.asList("scrolled", "nearEnd"), scrollTo(list, layoutManager, 0));
	}
}
