/*
 * Static steps shared by the online tests. start resets TestData and brings up
 * BuildingPlacingActivity, tab clicks a tab by title and returns the fragment it shows, and the
 * list helpers read and click cards. texts binds each adapter position to a newly created holder,
 * so it sees every loaded card, while clickCard needs the card laid out on screen and scrolls to
 * it first. read fetches one database value with a single-value listener and waits with
 * TestData.idle.
 */
package com.galvavio.buildingsformcpe.online.categories;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvavio.buildingsformcpe.BuildingPlacingActivity;
import com.galvavio.buildingsformcpe.R;
import com.galvavio.buildingsformcpe.TestData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Steps shared by the online tests: the main activity, its tabs, the lists and the database. */
final class Online {

	private Online() {
	}

	/**
	 * TestData.setUp runs before the activity is built, so the activity starts on that state; the
	 * idle after it lets the first loads finish.
	 */
	static ActivityController<BuildingPlacingActivity> start() throws Exception {
		TestData.setUp();
		ActivityController<BuildingPlacingActivity> controller = Robolectric.buildActivity(BuildingPlacingActivity.class).setup();
		TestData.idle();
		return controller;
	}

	/** Clicks the tab button with this title and returns the fragment it shows. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tab(Activity activity, String title) throws InterruptedException {
		ViewGroup row = activity.findViewById(R.id.tab_row);
		for (int i = 0; i < row.getChildCount(); i++) {
			// Titles must match exactly. Every matching button is clicked; if none matches,
			// nothing is clicked and the current fragment is returned.
			if (((Button) row.getChildAt(i)).getText().toString().equals(title)) row.getChildAt(i).performClick();
		}
		TestData.idle();
		// Unchecked cast: if the caller's declared type differs from the shown fragment, a
		// ClassCastException is thrown where the result is assigned.
		return (T) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static ListView list(Fragment fragment) {
		// Needs the fragment's view to exist, and the ListView as the first child of
		// buildings_list.
		return (ListView) ((ViewGroup) fragment.getView().findViewById(R.id.buildings_list)).getChildAt(0);
	}

	/** Scrolls the list so that this row is on top, as a user's swipe would. */
	static void scrollTo(Fragment fragment, int position) throws InterruptedException {
		list(fragment).setSelection(position);
		TestData.idle();
	}

	/** The text of view viewId on each card of the adapter, in list order. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static List<String> texts(RecyclerView.Adapter adapter, Fragment fragment, int viewId) {
		List<String> texts = new ArrayList<>();
		ViewGroup parent = fragment.getView().findViewById(R.id.buildings_list);
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Every holder is created with view type 0 and bound once, independent of what is on
			// screen.
			RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
			adapter.onBindViewHolder(holder, i);
			texts.add(((TextView) holder.itemView.findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	static List<String> names(RecyclerView.Adapter<?> adapter, Fragment fragment) {
		return texts(adapter, fragment, R.id.building_name);
	}

	/** Scrolls the card of this building to the top of the list and clicks its view viewId. */
	static void clickCard(RecyclerView.Adapter<?> adapter, Fragment fragment, String name, int viewId)
			throws InterruptedException {
		// The position comes from the adapter's order, so the named building must already be
		// loaded.
		scrollTo(fragment, names(adapter, fragment).indexOf(name));
		// the cards ignore a click within a second of the last one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ListView list = list(fragment);
		// Only the cards on screen are searched, so a name missing there fails with the
		// AssertionError below.
		for (int i = 0; i < list.getChildCount(); i++) {
			View card = list.getChildAt(i);
			if (((TextView) card.findViewById(R.id.building_name)).getText().toString().equals(name)) {
				card.findViewById(viewId).performClick();
				return;
			}
		}
		throw new AssertionError(name + " not on screen");
	}

	/** The value at this database path, as a listener of the app gets it. */
	static Object read(String path) throws InterruptedException {
		// An array, so that the anonymous listener can write into it. "unread" is returned if no
		// value arrives, as when onCancelled is called.
		Object[] value = {"unread"};
		FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		TestData.idle();
		return value[0];
	}
}
