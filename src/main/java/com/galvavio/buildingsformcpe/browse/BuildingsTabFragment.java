/*
 * Shows one category of prebuilt buildings as a paged list and opens a chosen one for installing
 * or reviewing. Entries come from the JSON array returned by getBuildingsJson for the subclass's
 * getBuildingType. loadNextPage walks that array backwards from its end, five entries per call,
 * each time BuildingScrollListener calls onNearEnd. Clicking a card unzips the building's archive
 * into the cache on a background task, then starts the viewer activity with the building's
 * dimensions as intent extras. On pause the first visible position is saved per building type in
 * shared preferences, and on resume enough pages are loaded to scroll back to it.
 */
package com.galvavio.buildingsformcpe.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talderex.isometricviewer.AndroidLauncher;
import com.talderex.isometricviewer.LoadingDialogFragment;
import com.talderex.isometricviewer.WorldConstants;
import com.talderex.isometricviewer.util.BackgroundTasks;
import com.talderex.isometricviewer.util.FileUtils;
import com.galvavio.buildingsformcpe.ActivityAwareFragment;
import com.galvavio.buildingsformcpe.AdsManager;
import com.galvavio.buildingsformcpe.AppSingleton;
import com.galvavio.buildingsformcpe.BuildingViewHolder;
import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.WorldsListActivityWithEvents;
import com.galvavio.buildingsformcpe.offline.BuildingCache;
import com.galvavio.buildingsformcpe.offline.BuildingEntry;
import com.galvavio.buildingsformcpe.offline.BuildingScrollListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract class used for browsing/reviewing/installing a building (from assets)
 */

public abstract class BuildingsTabFragment extends ActivityAwareFragment implements BuildingScrollListener.ScrollCallback {

	private static final String TAG = "AllBuildingsFragment";
	/**
	 * Number of entries appended per loadNextPage call; pagesFor also divides the saved position
	 * by it.
	 */
	private static final int PAGE_SIZE = 5;
	/**
	 * Shared preferences file that holds each tab's saved first visible position, keyed by
	 * building type.
	 */
	public static final String SCROLL_PREFS_NAME = "ScrollPositionOffline";

	/***  private fields **/
	private int nextFromEnd = 1;

	/**
	 * Number of pages loadNextPage must run so that the item at position buildingsCount is loaded.
	 * Position 5 needs six items, so ceil(6 / 5) = 2 pages, while position 4 needs ceil(5 / 5) =
	 * 1. A negative position, such as RecyclerView.NO_POSITION (-1) saved from an empty list,
	 * gives 0, which onResume raises to 1.
	 */
	private int pagesFor(int buildingsCount) {
		return buildingsCount < 0 ? 0 : (int)Math.ceil(((float) buildingsCount + 1) / PAGE_SIZE);
	}

	private BuildingsAdapter adapter;
	protected RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private BuildingScrollListener scrollListener;
	private View rootView;
	protected TextView infoMessage;
	private Button scrollToTopButton;

	/**
	 * Extracts the building's archive and opens activity cls for a result. The loading dialog is
	 * added before the background task so that it covers the unzip. The task re-checks that the
	 * activity is alive, unzips the asset into cache/tempReading, and fills the intent with the
	 * dimensions, mode, extraction folder and file name. Back on the UI thread it dismisses the
	 * dialog and starts the activity only from the interstitial's callback, so the ad runs first.
	 * An IOException is logged and only dismisses the dialog.
	 */
	private void launchBuilding(BuildingEntry building, Class cls, WorldConstants.Mode mode, int requestCode) {
		runWhenAttached(context -> {

			final File tempDir = new File(context.getCacheDir(), "tempReading");

			final LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

			if (!loadingDialogFragment.isAdded() && (getFragmentManager() != null && !context.isDestroyed() && !context.isFinishing())) {
				getFragmentManager().beginTransaction().add(loadingDialogFragment,"loadingDialog").commitAllowingStateLoss();
			}

			BackgroundTasks.submitTask(new FutureTask<>(() -> {
				try {
					if (!context.isDestroyed() && !context.isFinishing()) {
						FileUtils.unzip(openBuildingZip(context,building.getFileName()),tempDir.getAbsolutePath());

						final Intent readingIntent = new Intent(context, cls);

						readingIntent.putExtra("bottomY",building.getBottomY());
						readingIntent.putExtra("topY",building.getTopY());
						readingIntent.putExtra("chunksOnY",building.getChunksOnY());
						readingIntent.putExtra("chunksOnX",building.getChunksOnX());
						readingIntent.putExtra("worldTop",building.getWorldTop());
						readingIntent.putExtra("mode",mode);
						readingIntent.putExtra("filePath",tempDir.getAbsolutePath());
						readingIntent.putExtra("fileName",building.getFileName());

						context.runOnUiThread(() -> {
							if (isActivityAlive() && loadingDialogFragment.isAdded()) {
								loadingDialogFragment.dismissAllowingStateLoss();
							}
							AdsManager.getInstance().showInterstitial(() -> {
								context.startActivityForResult(readingIntent,requestCode);
							});

						});
					}
				} catch (IOException e) {
					AppSingleton.logException(e);
					context.runOnUiThread(() -> { if (loadingDialogFragment.isAdded()) loadingDialogFragment.dismissAllowingStateLoss(); });
				}
				return true;
			}));
		});
	}

	/**
	 * Lets the subclass drop its stored copy first, then removes the card at the position recorded
	 * when it was last bound.
	 */
	private void deleteBuilding(BuildingEntry building) {
		onBuildingDeleted(building);
		adapter.removeAt(building.getPosition());
		nextFromEnd--; // the list is one shorter, and paging counts from its end
	}

	/**
	 * Install and review differ only in the target activity, the mode and the request code; both
	 * log an analytics event before launching.
	 */
	private void installBuilding(BuildingEntry building) {
		AppSingleton.logEvent("StartInstallingBuildingOffline");

		launchBuilding(building,WorldsListActivityWithEvents.class, WorldConstants.Mode.PLACING,AndroidLauncher.REQUEST_CODE_DONE_PASTING);
	}

	private void reviewBuilding(BuildingEntry building) {
		AppSingleton.logEvent("StartReviewingBuildingOffline");

		launchBuilding(building, AndroidLauncher.class, WorldConstants.Mode.REVIEWING,AndroidLauncher.REQUEST_CODE_REVIEW);
	}

	private void loadNextPage() {
		try {

			JSONArray buildingArr = getBuildingsJson();

			// A type with no array in the JSON gives null, and nothing is loaded.
			if (buildingArr == null) {
				return;
			}
			// nextFromEnd counts entries, not pages, from the end, and entries are read backwards.
			// Example with 12 entries: indexes 11..7, then 6..2, then 1..0.
			for (int i = (buildingArr.length() - nextFromEnd) ; i >= 0 && (i > (buildingArr.length() - nextFromEnd - PAGE_SIZE)); i--) {

				// The empty-list message is hidden as soon as any entry is found.
				if (infoMessage.getVisibility() == View.VISIBLE) {
					infoMessage.setVisibility(View.GONE);
				}

				// Each entry needs name, topY, bottomY, chunksOnX, chunksOnY, worldTop and id. A
				// missing or mistyped field throws JSONException, which ends the page early, keeps
				// the entries already added and leaves nextFromEnd unchanged.
				JSONObject json = buildingArr.getJSONObject(i);

				// The entry keeps its array index i and takes the building type as its list key;
				// the JSON id becomes its file name.
				BuildingEntry building = new BuildingEntry(i,getBuildingType(),json.getString("name"),
						json.getInt("topY"),json.getInt("bottomY"),
						json.getInt("chunksOnX"),json.getInt("chunksOnY"),
						json.getInt("worldTop"),json.getString("id"));

				// Appended at the end, so the order on screen follows the backward walk through
				// the array.
				adapter.addBuilding(adapter.getItemCount(),building);
			}

			// Advanced by a full page even when fewer entries remained. With 12 entries the fourth
			// call starts at i = -4, so the loop runs zero times.
			nextFromEnd += PAGE_SIZE;
			// Posted rather than called directly because this runs from the scroll callback, and
			// RecyclerView rejects data-change notifications while it is scrolling or computing a
			// layout.
			recyclerView.post(() -> adapter.notifyDataSetChanged());

		} catch (JSONException e) {
			AppSingleton.logException(e);
		}
	}

	/**
	 * Opens array/<fileName>.zip from the app assets and throws IOException if it is missing,
	 * which launchBuilding logs. Subclasses may override it to read archives from another place.
	 */
	protected InputStream openBuildingZip(Activity context, String fileName) throws IOException {
		final AssetManager assetManager = context.getAssets();
		return assetManager.open(BuildingCache.ARRAY_DIR + '/' + fileName + ".zip");
	}

	/**
	 * Called when the first visible item is not position 0. It shows the scroll-to-top button, or
	 * the empty-list message when there are no items at all.
	 */
	@Override
	public void onItemsVisible() {
		if (adapter.getItemCount() != 0) {
			if (scrollToTopButton.getVisibility() == View.INVISIBLE) {
				scrollToTopButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (infoMessage.getVisibility() == View.GONE) {
				infoMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	// Called before a deleted building is removed from the list
	protected void onBuildingDeleted(BuildingEntry building) {

	}

	/**
	 * Ignored once the host activity is gone, because loading touches views.
	 */
	@Override
	public void onNearEnd() {
		if (isActivityAlive()) loadNextPage();
	}

	/**
	 * Called when position 0 is visible, so the scroll-to-top button is hidden.
	 */
	@Override
	public void onNoItemsVisible() {
		if (scrollToTopButton.getVisibility() == View.VISIBLE) {
			scrollToTopButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Empties the list and rewinds paging to the end of the array; it does nothing before onCreate
	 * has built the adapter. Clearing the recycled view pool drops cards bound to old entries. The
	 * list is not refilled here; refilling waits for the next onNearEnd call.
	 */
	public void resetList() {
		if (adapter != null) {
			adapter.clear();
			nextFromEnd = 1;
			recyclerView.getRecycledViewPool().clear();
			adapter.notifyDataSetChanged();
		}
	}

	/** Override this */
	protected abstract String getBuildingType();

	/**
	 * Null when the asset catalogue has no array under this type; subclasses may return other
	 * lists.
	 */
	protected JSONArray getBuildingsJson() {
		return BuildingCache.getInstance().getAssetBuildings(getBuildingType());
	}

	/**
	 * Visibility applied to every card's delete button, so deleting stays hidden unless a subclass
	 * overrides this.
	 */
	protected int getDeleteButtonVisibility() {
		return View.GONE;
	}

	/**
	 * Prefix for card images; each image URI is this, then '/', then the entry's file name with
	 * .jpeg.
	 */
	protected String getImageBaseUrl() {
		return "asset:///image";
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adapter, layout manager and scroll listener live from onCreate to onDestroy, so they
		// outlast the view; onCreateView attaches them to each new RecyclerView.
		adapter = new BuildingsAdapter();
		layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		scrollListener = new BuildingScrollListener(layoutManager,this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_buildings_tab, container, false);

		recyclerView = rootView.findViewById(R.id.buildings_list);
		recyclerView.setHasFixedSize(false);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.setAdapter(adapter);

		infoMessage = rootView.findViewById(R.id.info_msg);
		scrollToTopButton = rootView.findViewById(R.id.scroll_to_top_btn);

		// The button resets the list rather than scrolling it: it clears every card and rewinds
		// paging.
		scrollToTopButton.setOnClickListener(v -> resetList());

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.clear();
			layoutManager = null;
			scrollListener = null;
			recyclerView = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
		// Detaching the layout manager, listener and adapter frees them for the next onCreateView,
		// which attaches the same instances to a new RecyclerView.
		recyclerView.setLayoutManager(null);
		recyclerView.removeOnScrollListener(scrollListener);
		recyclerView.setAdapter(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the first visible position under this tab's building type, so each tab restores
		// its own place; the value is -1 when no item is visible.
		runWhenAttached(context -> context
				.getSharedPreferences(SCROLL_PREFS_NAME,Context.MODE_PRIVATE)
				.edit()
				.putInt(getBuildingType(),layoutManager.findFirstVisibleItemPosition())
				.apply());
	}

	@Override
	public void onResume() {
		super.onResume();

		runWhenAttached(context -> {
			if (isActivityAlive()) {

				// Defaults to 0 when nothing was saved for this type.
				final int offset = context.getSharedPreferences(SCROLL_PREFS_NAME, Context.MODE_PRIVATE).getInt(getBuildingType(), 0);

				int pageCount = pagesFor(offset);

				if (pageCount < 1) {
					pageCount = 1;
				}

				// Each onNearEnd loads one page, so the saved position is in the adapter before
				// the list scrolls to it. For example, offset 7 loads two pages, which is ten
				// items.
				for (int i = 0; i < pageCount; i++) {
					onNearEnd();
				}
				layoutManager.scrollToPosition(offset);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Shuts down the shared background pool that launchBuilding submits its unzip tasks to.
		BackgroundTasks.shutDownPool();
	}


	/**
	 * Holds the loaded entries in display order and binds each one to a BuildingViewHolder card.
	 * addBuilding does not notify the view; loadNextPage posts one notification per page.
	 */
	private class BuildingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ArrayList<BuildingEntry> buildingsList = new ArrayList<>();
		/**
		 * Counts additions since the last clear; removals do not lower it.
		 */
		private int addedCount = 0;

		/**
		 * Shared by all cards, so the one-second click guard covers every button in the list.
		 */
		private long lastTimeClicked = 0;

		/**
		 * Asks for confirmation on the UI thread; only the yes button deletes.
		 */
		private void confirmDelete(BuildingEntry building) {

			runWhenAttached(context -> context.runOnUiThread(() ->  {
                final AlertDialog.Builder	builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.delete_this_building);
                builder.setPositiveButton(R.string.yes, (dialog, which) -> { deleteBuilding(building); });
                builder.setNegativeButton(R.string.no, (dialog, which) -> {});
                builder.show();
			} ));
		}

		@Nullable
		private BuildingEntry getBuilding(int position) {
			return buildingsList.get(position);
		}

		/**
		 * An out-of-range position leaves the list unchanged, but the view is still refreshed.
		 */
		public void removeAt(int position) {
			if (buildingsList.size() > position) {
				buildingsList.remove(position);
			}
			notifyDataSetChanged();
		}

		public void addBuilding(int position, BuildingEntry building) {
			addedCount++;
			buildingsList.add(position,building);
		}

		public void clear() {
			addedCount = 0;
			buildingsList.clear();
			notifyDataSetChanged();
		}

		public int getAddedCount() {
			return addedCount;
		}

		@Override
		public int getItemCount() {
			return buildingsList.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			try {

				final BuildingEntry building = buildingsList.get(position);

				// Records where the entry sits, for deleteBuilding. indexOf compares with equals,
				// which BuildingEntry does not override, so it finds this same object and gives
				// position.
				building.setPosition(buildingsList.indexOf(building));

				final BuildingViewHolder cardHolder = (BuildingViewHolder) holder;

				cardHolder.getBuildingName().setText(building.getName());
				cardHolder.getDeleteButton().setVisibility(getDeleteButtonVisibility());

				final Uri imageUri = Uri.parse(getImageBaseUrl() + '/' + building.getImageFileName());
				cardHolder.getBuildingImage().setImageURI(imageUri);

				final View.OnClickListener onClickListener = v -> {

					// Clicks that come within 1000 ms of the last accepted click are dropped, so a
					// double tap cannot launch twice.
					if (SystemClock.elapsedRealtime() - lastTimeClicked < 1000) {
						return;
					}

					lastTimeClicked = SystemClock.elapsedRealtime();

					// The image and the save button both install; the eye button reviews; the
					// delete button asks for confirmation first.
					switch (v.getId()) {

						case R.id.building_image:
							//fall through
						case R.id.save_btn:
							installBuilding(building);
							break;
						case R.id.delete_btn:
							confirmDelete(building);
							break;
						case R.id.eye_btn:
							reviewBuilding(building);
							break;
					}
				};
				cardHolder.getSaveButton().setOnClickListener(onClickListener);
				cardHolder.getDeleteButton().setOnClickListener(onClickListener);
				cardHolder.getBuildingImage().setOnClickListener(onClickListener);
				cardHolder.getEyeButton().setOnClickListener(onClickListener);
				// These entries carry no posting date or author, so those fields are hidden.
				cardHolder.getPostingDate().setVisibility(View.GONE);
				cardHolder.getBuildingAuthor().setVisibility(View.GONE);

			} catch (ClassCastException e) {
				// A holder of another type is logged and left unbound.
				AppSingleton.logException(e);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.building_card, parent, false);
			return new BuildingViewHolder(itemView);
		}
	}

}
