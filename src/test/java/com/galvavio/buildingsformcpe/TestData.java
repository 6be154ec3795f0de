/*
 * setUp must run before an activity starts, since it lays the sample worlds into the app's worlds
 * folder through copyTree and starts the search server. idle is called after starting an activity
 * so results posted by other threads are run before views are inspected. Paths and the port come
 * from the system properties sample.worlds.dir, search.port and firebase.database.file.
 */
package com.galvavio.buildingsformcpe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talderex.isometricviewer.WorldsListActivity;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.IntSupplier;
import java.util.stream.Stream;

import stubs.search.SearchServer;

/** Puts the stand-ins' sample data in place for a Robolectric run and waits for the app's work. */
public final class TestData {

	/**
	 * Static, so each Robolectric sandbox's class loader has its own copy, which is how a second
	 * start can find the port already bound.
	 */
	private static SearchServer searchServer;

	/**
	 * Private constructor: only the static members are used.
	 */
	private TestData() {
	}

	/** Copies the sample worlds into the worlds folder and starts the search server once. */
	public static void setUp() throws IOException {
		// Each call copies again, replacing files of the same name but leaving extra files already
		// in the target.
		copyTree(new File(System.getProperty("sample.worlds.dir")).toPath(),
				new File(WorldsListActivity.MINECRAFT_DIR, "minecraftWorlds").toPath());
		// A start that threw BindException leaves the field null, so the next setUp tries again.
		if (searchServer == null) {
			try {
				searchServer = SearchServer.start(Integer.parseInt(System.getProperty("search.port")),
						new File(System.getProperty("firebase.database.file")));
			} catch (BindException e) {
				// started by another Robolectric sandbox of this run, and answering there
			}
		}
	}

	/** Runs the main looper while background work (pool tasks, downloads, HTTP) comes back to it. */
	public static void idle() throws InterruptedException {
		// Twenty rounds of idle then 25 ms sleep give other threads about 500 ms in all to post
		// back; the last idle runs what arrived during the final sleep.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view under view, itself included, that shows this text; null when none does. */
	public static View withText(View view, String text) {
		// The whole text must match exactly, case included; a partial match is not found.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		// The loop condition also checks the type, so a view that is not a group ends the search
		// at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			// Returns the first match in depth-first order, so an earlier sibling's subtree wins
			// over a later one.
			if (found != null) return found;
		}
		return null;
	}

	/** An adapter of plain rows 100 px high, as many as rows gives at the time. */
	public static RecyclerView.Adapter<RecyclerView.ViewHolder> rows(IntSupplier rows) {
		return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				// A fixed height gives a predictable content size, 5 rows making 500 px.
				row.setHeight(100);
				return new RecyclerView.ViewHolder(row) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				// The supplier is read on each call, so the count can change without a new
				// adapter.
				return rows.getAsInt();
			}
		};
	}

	static void copyTree(Path from, Path to) throws IOException {
		// try-with-resources closes the directory handles the walk holds open.
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields a directory before its contents, so parent folders exist before
			// files are copied into them.
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets source and target lie on different
				// file system providers.
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
