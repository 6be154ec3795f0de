/*
 * Builds one button per entry of TABS. showTab creates the chosen fragment by reflection, swaps it
 * into fragment_container and disables the current tab's button. A sort change rebuilds the
 * current online tab, and search shows a SearchFragment with no tab selected. The make and restore
 * buttons open WorldsListActivityWithEvents in SELECTING and RESTORING mode. In onActivityResult a
 * reviewed building goes on to placing and a made building is added to BuildingCache, while
 * currentTab and sortType survive recreation through the saved state.
 */
package com.galvavio.buildingsformcpe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galvavio.buildingsformcpe.browse.BuildsTab;
import com.galvavio.buildingsformcpe.browse.CreationTab;
import com.galvavio.buildingsformcpe.browse.DownloadedBuildingsFragment;
import com.galvavio.buildingsformcpe.browse.GamesFragment;
import com.galvavio.buildingsformcpe.browse.HouseFragment;
import com.galvavio.buildingsformcpe.browse.MansionFragment;
import com.galvavio.buildingsformcpe.browse.MyBuildingsFragment;
import com.galvavio.buildingsformcpe.browse.PixelArtFragment;
import com.galvavio.buildingsformcpe.browse.RedstoneFragment;
import com.galvavio.buildingsformcpe.browse.ShipBuildingsTab;
import com.galvavio.buildingsformcpe.browse.SkyscraperBuildingsTab;
import com.galvavio.buildingsformcpe.offline.BuildingCache;
import com.galvavio.buildingsformcpe.online.SearchFragment;
import com.galvavio.buildingsformcpe.online.categories.BuildingsTabFragment;
import com.galvavio.buildingsformcpe.online.categories.CastleTab;
import com.galvavio.buildingsformcpe.online.categories.CityTab;
import com.galvavio.buildingsformcpe.online.categories.GamesTab;
import com.galvavio.buildingsformcpe.online.categories.HouseTab;
import com.galvavio.buildingsformcpe.online.categories.MansionTab;
import com.galvavio.buildingsformcpe.online.categories.OnlineBuildingsFragment;
import com.galvavio.buildingsformcpe.online.categories.OtherCategoryBuildings;
import com.galvavio.buildingsformcpe.online.categories.PixelArtCategoryBuildings;
import com.galvavio.buildingsformcpe.online.categories.RedstoneCategoryBuildings;
import com.galvavio.buildingsformcpe.online.categories.ShipCategoryBuildings;
import com.galvavio.buildingsformcpe.online.categories.SkyscraperCategoryBuildings;
import com.galvavio.buildingsformcpe.online.categories.StatueCategoryBuildings;
import com.galvavio.buildingsformcpe.online.categories.UnsortedCategoryBuildings;
import com.talderex.isometricviewer.AndroidLauncher;
import com.talderex.isometricviewer.WorldConstants;

/**
 * The main screen: a row of tabs (bundled, my, downloaded and online buildings, my uploads) over one
 * fragment container, a search field, the online sort, making a building, restoring a world and the
 * save-to-offline switch. Results of the reviewer and of the world list come back here.
 */
public class BuildingPlacingActivity extends AppCompatActivity {

	/**
	 * Shares its value with AndroidLauncher.REQUEST_CODE_PICK_WORLD, so a world picked in
	 * SELECTING mode comes back under this code.
	 */
	private static final int REQUEST_CODE_MAKE_BUILDING = AndroidLauncher.REQUEST_CODE_PICK_WORLD;
	private static final String NETMODE_PREFS = "NETMODE", SAVE_TO_OFFLINE_KEY = "saveToOffline";
	private static final String TAB_KEY = "tab", SORT_KEY = "sort";

	/**
	 * TABS[i] pairs with TITLES[i], so both arrays must keep the same length and order, or
	 * onCreate reads the wrong title or runs past TITLES. The two BuildsTab and the two
	 * CreationTab classes share simple names and differ only by package.
	 */
	private static final Class<?>[] TABS = {BuildsTab.class, CreationTab.class, GamesFragment.class,
			HouseFragment.class, MansionFragment.class, PixelArtFragment.class, RedstoneFragment.class,
			ShipBuildingsTab.class, SkyscraperBuildingsTab.class, MyBuildingsFragment.class,
			DownloadedBuildingsFragment.class,
			com.galvavio.buildingsformcpe.online.categories.BuildsTab.class, CastleTab.class, CityTab.class,
			com.galvavio.buildingsformcpe.online.categories.CreationTab.class, GamesTab.class, HouseTab.class,
			MansionTab.class, OtherCategoryBuildings.class, PixelArtCategoryBuildings.class,
			RedstoneCategoryBuildings.class, ShipCategoryBuildings.class, SkyscraperCategoryBuildings.class,
			StatueCategoryBuildings.class, UnsortedCategoryBuildings.class, OnlineBuildingsFragment.class};
	private static final int[] TITLES = {R.string.buildings, R.string.creation, R.string.games,
			R.string.house, R.string.mansion, R.string.pixelart, R.string.redstone, R.string.ship,
			R.string.skyscraper, R.string.tab_my_buildings, R.string.tab_downloaded,
			R.string.buildings, R.string.castle, R.string.city, R.string.creation, R.string.games,
			R.string.house, R.string.mansion, R.string.other, R.string.pixelart, R.string.redstone,
			R.string.ship, R.string.skyscraper, R.string.statue, R.string.unsorted, R.string.tab_my_uploads};
	/** Tabs from here to the last but one are online categories, titled with tab_online. */
	private static final int FIRST_ONLINE_TAB = 11;

	/**
	 * Stays -1 before any tab is picked and while search results are showing; saved and restored
	 * across recreation.
	 */
	private int currentTab = -1;
	private int sortType = BuildingsTabFragment.SORT_BY_DOWNLOADS;
	private LinearLayout tabRow;
	private Button sortButton;

	/** The sort of the online tabs: SORT_BY_DOWNLOADS (0) or SORT_BY_TIMESTAMP (1). */
	public int getSortType() {
		return sortType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_building_placing);

		tabRow = findViewById(R.id.tab_row);
		for (int i = 0; i < TABS.length; i++) {
			final int index = i;
			Button tabButton = new Button(this);
			String title = getString(TITLES[i]);
			// Example: index 12, CastleTab, gets tab_online formatted with the castle title. The
			// last index, 25, is excluded and keeps its tab_my_uploads title as it is.
			tabButton.setText(i >= FIRST_ONLINE_TAB && i < TABS.length - 1 ? getString(R.string.tab_online, title) : title);
			tabButton.setOnClickListener(v -> showTab(index));
			tabRow.addView(tabButton);
		}

		EditText searchField = findViewById(R.id.search_field);
		findViewById(R.id.search_btn).setOnClickListener(v -> {
			SearchFragment searchFragment = new SearchFragment();
			searchFragment.setSearchQuery(searchField.getText().toString());
			// With no tab marked, every tab button is enabled, and the sort button rebuilds
			// nothing while search results show.
			selectTab(-1);
			show(searchFragment, SearchFragment.searchTag);
		});

		sortButton = findViewById(R.id.sort_btn);
		sortButton.setOnClickListener(v -> {
			sortType = sortType == BuildingsTabFragment.SORT_BY_DOWNLOADS
					? BuildingsTabFragment.SORT_BY_TIMESTAMP : BuildingsTabFragment.SORT_BY_DOWNLOADS;
			updateSortButton();
			// The last tab, my uploads, is also past FIRST_ONLINE_TAB, so it too is replaced by a
			// new instance when the sort changes.
			if (currentTab >= FIRST_ONLINE_TAB) showTab(currentTab);
		});

		findViewById(R.id.make_btn).setOnClickListener(v ->
				startWorldsList(this, WorldConstants.Mode.SELECTING, REQUEST_CODE_MAKE_BUILDING, null));
		// A negative request code starts the activity without delivering a result, so restoring
		// never reaches onActivityResult.
		findViewById(R.id.restore_btn).setOnClickListener(v ->
				startWorldsList(this, WorldConstants.Mode.RESTORING, -1, null));

		SharedPreferences netMode = getSharedPreferences(NETMODE_PREFS, MODE_PRIVATE);
		CheckBox saveToOffline = findViewById(R.id.save_offline_check);
		saveToOffline.setChecked(netMode.getBoolean(SAVE_TO_OFFLINE_KEY, false));
		// apply writes in the background; the saved value is read back on the next onCreate.
		saveToOffline.setOnCheckedChangeListener((b, checked) ->
				netMode.edit().putBoolean(SAVE_TO_OFFLINE_KEY, checked).apply());

		// A rewarded ad is requested on every creation, including after a configuration change.
		AdsManager.getInstance().loadRewardedAd(this);

		if (savedInstanceState == null) {
			showTab(0);
		} else {
			// the fragment manager restores the shown fragment
			sortType = savedInstanceState.getInt(SORT_KEY);
			// Only currentTab and the button states are restored; calling showTab here would
			// replace the restored fragment with a fresh one.
			selectTab(savedInstanceState.getInt(TAB_KEY));
		}
		// Runs after sortType is restored, so the label matches the restored value.
		updateSortButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TAB_KEY, currentTab);
		outState.putInt(SORT_KEY, sortType);
	}

	private void updateSortButton() {
		sortButton.setText(sortType == BuildingsTabFragment.SORT_BY_DOWNLOADS ? R.string.sort_by_downloads : R.string.sort_by_date);
	}

	/** Marks the tab's button as the current one (disabled); -1 marks none. */
	private void selectTab(int index) {
		currentTab = index;
		// Compares child indices with tab indices, so tabRow must hold exactly the tab buttons, in
		// TABS order.
		for (int i = 0; i < tabRow.getChildCount(); i++) {
			tabRow.getChildAt(i).setEnabled(i != index);
		}
	}

	/**
	 * The fragment is built before selectTab runs. If reflection fails, currentTab and the buttons
	 * stay as they were and the error is only logged. The online uploads fragment gets the shared
	 * OnlineBuildingsFragment.FRAGMENT_TAG; the others get tab plus their index, for example tab3
	 * for HouseFragment.
	 */
	private void showTab(int index) {
		try {
			// Every class in TABS needs an accessible no-argument constructor, or this throws a
			// ReflectiveOperationException.
			Fragment fragment = (Fragment) TABS[index].getDeclaredConstructor().newInstance();
			selectTab(index);
			show(fragment, fragment instanceof OnlineBuildingsFragment ? OnlineBuildingsFragment.FRAGMENT_TAG : TAB_KEY + index);
		} catch (ReflectiveOperationException e) {
			AppSingleton.logException(e);
		}
	}

	private void show(Fragment fragment, String tag) {
		// commitAllowingStateLoss lets a tab change made after onSaveInstanceState go through
		// rather than throw, but such a change may be lost on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag).commitAllowingStateLoss();
	}

	/**
	 * Extras are copied before MODE_KEY is set, so the given mode wins over any MODE_KEY inside
	 * extras.
	 */
	private static void startWorldsList(Activity activity, WorldConstants.Mode mode, int requestCode, Bundle extras) {
		Intent intent = new Intent(activity, WorldsListActivityWithEvents.class);
		if (extras != null) intent.putExtras(extras);
		intent.putExtra(AndroidLauncher.MODE_KEY, mode);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * "Select your world" in the reviewer: installs the reviewed building from the activity that
	 * started the reviewer. False when the result is not that one.
	 */
	public static boolean installReviewed(Activity activity, int requestCode, int resultCode, Intent data) {
		// All four checks must pass. The reviewer's whole extras, FILE_PATH_KEY included, then
		// pass to the world list in PLACING mode.
		if (resultCode != RESULT_OK || data == null || requestCode != AndroidLauncher.REQUEST_CODE_REVIEW
				|| !data.hasExtra(AndroidLauncher.FILE_PATH_KEY)) return false;
		startWorldsList(activity, WorldConstants.Mode.PLACING, AndroidLauncher.REQUEST_CODE_DONE_PASTING, data.getExtras());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Stops after a handled review result, and also on cancellations and results without data.
		if (installReviewed(this, requestCode, resultCode, data) || resultCode != RESULT_OK || data == null) return;

		if (requestCode == REQUEST_CODE_MAKE_BUILDING) {
			// A missing extra becomes 0 for the sizes and null for the two paths.
			BuildingCache.getInstance().addMyBuilding(data.getIntExtra(AndroidLauncher.TOP_Y_KEY, 0),
					data.getIntExtra(AndroidLauncher.BOTTOM_Y_KEY, 0), data.getIntExtra(AndroidLauncher.CHUNKS_ON_X_KEY, 0),
					data.getIntExtra(AndroidLauncher.CHUNKS_ON_Y_KEY, 0), data.getIntExtra(AndroidLauncher.WORLD_TOP_KEY, 0),
					data.getStringExtra(AndroidLauncher.ARRAY_PATH_KEY), data.getStringExtra(AndroidLauncher.SCREEN_PATH_KEY));
			// Refreshes only when the my buildings list is on screen, rebuilding the current tab
			// so the new entry appears.
			if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyBuildingsFragment) {
				showTab(currentTab);
			}
		}
	}
}
