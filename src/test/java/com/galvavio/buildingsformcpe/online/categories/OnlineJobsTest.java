/*
 * Runs the online jobs end to end from the main activity: a category sorted by downloads paged
 * both ways across a recreate, a download that installs and keeps a copy, a two-author search, an
 * author's own list, and the signed-in user's uploads. Each test starts through Online.start and
 * drives the screen with Online's helpers. Outcomes are checked by reading values back from the
 * database with Online.read, so the tests see what the app wrote. Native graphics mode applies to
 * the whole class.
 */
package com.galvavio.buildingsformcpe.online.categories;

import static com.galvavio.buildingsformcpe.online.categories.Online.clickCard;
import static com.galvavio.buildingsformcpe.online.categories.Online.names;
import static com.galvavio.buildingsformcpe.online.categories.Online.read;
import static com.galvavio.buildingsformcpe.online.categories.Online.scrollTo;
import static com.galvavio.buildingsformcpe.online.categories.Online.tab;
import static com.galvavio.buildingsformcpe.online.categories.Online.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galvavio.buildingsformcpe.BuildingPlacingActivity;
import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.TestData;
import com.galvavio.buildingsformcpe.WorldsListActivityWithEvents;
import com.galvavio.buildingsformcpe.offline.BuildingCache;
import com.galvavio.buildingsformcpe.online.SearchFragment;
import com.galvavio.buildingsformcpe.online.UserBuildingsActivity;
import com.galvavio.buildingsformcpe.online.UserBuildingsFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.talderex.isometricviewer.WorldConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/** Jobs 7-11 from the main activity: online categories, download, search, a user's and my uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineJobsTest {

	/**
	 * The expected order of the category by download count; the first page holds the first five.
	 */
	private static final List<String> BUILDS_BY_DOWNLOADS = asList("Cobblestone Hut", "Igloo", "Brick Chimney",
			"Gold Platform", "Little Tree", "Sandstone Hut");

	@Test
	public void browsesACategoryByDownloadsPagingForwardAndBack() throws Exception {
		ActivityController<BuildingPlacingActivity> controller = Online.start();
		BuildingPlacingActivity activity = controller.get();
		BuildsTab builds = tab(activity, "Online: Buildings");
		assertEquals(BUILDS_BY_DOWNLOADS.subList(0, 5), names(builds.adapter, builds));
		scrollTo(builds, 4);
		assertEquals(BUILDS_BY_DOWNLOADS, names(builds.adapter, builds));

		// the building on top is kept when the activity pauses; the new list starts there, scrolling up loads the page above
		scrollTo(builds, 1);
		// recreate builds a new activity and fragment, so the fragment is looked up again before
		// reading the list.
		controller.recreate();
		TestData.idle();
		builds = (BuildsTab) controller.get().getFragmentManager().findFragmentById(R.id.fragment_container);
		// The new list starts at Igloo, the kept top building. Scrolling up to row 0 afterwards
		// loads the page above, bringing Cobblestone Hut back.
		assertEquals(BUILDS_BY_DOWNLOADS.subList(1, 6), names(builds.adapter, builds));
		scrollTo(builds, 2);
		scrollTo(builds, 0);
		assertEquals(BUILDS_BY_DOWNLOADS, names(builds.adapter, builds));
	}

	@Test
	public void downloadsABuildingCountsItKeepsAnOfflineCopyAndInstallsIt() throws Exception {
		BuildingPlacingActivity activity = Online.start().get();
		// Ticking save_offline_check is what makes the download also land in BuildingCache's
		// downloaded list, checked at the end.
		activity.findViewById(R.id.save_offline_check).performClick();
		BuildsTab builds = tab(activity, "Online: Buildings");
		String downloads = "buildings/builds/-NpZ65Z-p7TAq6ER6m5R/downloads";
		// The count is read before the click, so the check compares against it rather than a fixed
		// number.
		long before = (Long) read(downloads);

		clickCard(builds.adapter, builds, "Cobblestone Hut", R.id.building_image);
		TestData.idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog reached 100 and was closed before the launch.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(8842, started.requestCode);
		Intent intent = started.intent;
		assertEquals(WorldsListActivityWithEvents.class.getName(), intent.getComponent().getClassName());
		assertEquals(WorldConstants.Mode.PLACING, intent.getSerializableExtra("mode"));
		assertEquals("online_2", intent.getStringExtra("fileName"));
		assertTrue(new File(intent.getStringExtra("filePath"), "online_2").exists());
		String building = "buildings/builds/-NpZ65Z-p7TAq6ER6m5R/";
		for (String key : new String[]{"topY", "bottomY", "chunksOnX", "chunksOnY", "worldTop"}) {
			// The database keeps these heights as Long; each is compared as int with the matching
			// launch extra.
			assertEquals(key, ((Long) read(building + key)).intValue(), intent.getIntExtra(key, -1));
		}
		assertEquals(before + 1, read(downloads));
		assertTrue(BuildingCache.getInstance().getDownloadedBuildings().toString().contains("Cobblestone Hut"));
	}

	@Test
	public void searchesFiveHitsAPage() throws Exception {
		BuildingPlacingActivity activity = Online.start().get();
		((EditText) activity.findViewById(R.id.search_field)).setText("Steve Alex");
		activity.findViewById(R.id.search_btn).performClick();
		TestData.idle();
		SearchFragment search = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals(5, search.adapter.getItemCount());

		scrollTo(search, 4);
		// Scrolling to the last loaded card brings in the sixth hit.
		scrollTo(search, search.adapter.getItemCount() - 1);
		// the unsorted buildings of either author, each once
		List<String> names = names(search.adapter, search);
		// The list is the failure message, so a wrong count shows which names came back.
		assertEquals(names.toString(), 6, names.size());
		assertEquals(new HashSet<>(asList("Garden Island", "Oak Bridge", "Melon Farm", "Wool Flag", "Lapis Fountain",
				"Pumpkin Patch")), new HashSet<>(names));
		assertEquals(new HashSet<>(asList("Steve", "Alex")), new HashSet<>(texts(search.adapter, search, R.id.building_author)));

		// a hit is downloaded and counted where it is kept
		String downloads = "buildings/unsorted/-OAbNRy-pjcF5ummnmCx/downloads";
		long before = (Long) read(downloads);
		clickCard(search.adapter, search, "Garden Island", R.id.building_image);
		TestData.idle();
		assertEquals(before + 1, read(downloads));
	}

	@Test
	public void tappingAnAuthorListsTheirBuildings() throws Exception {
		BuildingPlacingActivity activity = Online.start().get();
		BuildsTab builds = tab(activity, "Online: Buildings");
		clickCard(builds.adapter, builds, "Little Tree", R.id.building_author);
		// Tapping this card's author starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		clickCard(builds.adapter, builds, "Cobblestone Hut", R.id.building_author);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserBuildingsActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the intent, so the user's screen is built from it by hand.
		UserBuildingsActivity user = Robolectric.buildActivity(UserBuildingsActivity.class, intent).setup().get();
		TestData.idle();
		UserBuildingsFragment list = (UserBuildingsFragment) user.getFragmentManager().findFragmentByTag(UserBuildingsFragment.userBuildingsTag);
		assertEquals(asList("Rail Track", "Igloo", "Cobblestone Hut", "Pumpkin Patch", "Lapis Fountain"), names(list.adapter, list));

		// reviewed from the user's list, "Select your world" goes on to installing it
		clickCard(list.adapter, list, "Igloo", R.id.eye_btn);
		TestData.idle();
		ShadowActivity.IntentForResult review = shadowOf(user).getNextStartedActivityForResult();
		assertEquals(223, review.requestCode);
		// The review intent's extras, returned as an OK result, lead to the placing launch.
		shadowOf(user).receiveResult(review.intent, Activity.RESULT_OK, new Intent().putExtras(review.intent));
		ShadowActivity.IntentForResult install = shadowOf(user).getNextStartedActivityForResult();
		assertEquals(8842, install.requestCode);
		assertEquals(WorldsListActivityWithEvents.class.getName(), install.intent.getComponent().getClassName());
		assertEquals(WorldConstants.Mode.PLACING, install.intent.getSerializableExtra("mode"));
		assertEquals("online_5", install.intent.getStringExtra("fileName"));
	}

	@Test
	public void myUploadsListsTheSignedInUsersBuildingsDeletesOneAndPromptsWithoutUser() throws Exception {
		// The property is saved and restored in finally; when it was unset, "" is written back.
		String user = System.getProperty("firebase.auth.user");
		System.setProperty("firebase.auth.user", "Steve");
		try {
			ActivityController<BuildingPlacingActivity> controller = Online.start();
			BuildingPlacingActivity activity = controller.get();
			OnlineBuildingsFragment mine = tab(activity, "My uploads");
			List<String> uploads = asList("Glass House", "Obsidian Lamp Post", "Brick Chimney", "Gold Platform", "Garden Island");
			assertEquals(uploads, names(mine.adapter, mine));
			// resumed again, the list starts over from the same keys: no building twice
			controller.pause().resume();
			TestData.idle();
			mine.onLoadMore();
			TestData.idle();
			assertEquals(uploads, names(mine.adapter, mine));

			clickCard(mine.adapter, mine, "Glass House", R.id.delete_btn);
			TestData.idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestData.idle();
			// After the confirmation four uploads remain, and the building is gone from both its
			// category and the user's list.
			assertEquals(4, mine.adapter.getItemCount());
			assertNull(read("buildings/house/-O5h0jJ-KtnYGrYphkSI"));
			assertNull(read("users/Steve/buildings/house/-O5h0jJ-KtnYGrYphkSI"));

			// nobody signed in: the sign-in button offers a profile (the sign-in screen) or going on anonymously
			FirebaseAuth.getInstance().signOut();
			// Switching away and back gives a new My uploads fragment that sees no user and lists
			// nothing.
			tab(activity, "Online: Castle");
			mine = tab(activity, "My uploads");
			assertEquals(0, mine.adapter.getItemCount());
			View signIn = TestData.withText(mine.getView(), activity.getString(R.string.sign_in));
			signIn.performClick();
			TestData.idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestData.idle();
			// The positive button leads to the launch under request 123.
			assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);

			signIn.performClick();
			TestData.idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			TestData.idle();
			// The negative button signs in anonymously, and the sign-in button is hidden
			// afterwards.
			assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
			assertEquals(View.GONE, signIn.getVisibility());
		} finally {
			System.setProperty("firebase.auth.user", user == null ? "" : user);
		}
	}
}
