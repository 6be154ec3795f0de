/*
 * After TestData places the sample worlds and the search server, starts BuildingPlacingActivity
 * under Robolectric with native graphics and lets pending work finish. It lays the window out at
 * 1080 by 1920, gathers the text of every visible TextView, prints it and writes a PNG of the
 * window. The test passes only if "Build 7" is among the texts.
 */
package com.galvavio.buildingsformcpe;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: BuildingPlacingActivity in Robolectric on the stand-ins' sample data (README). Prints the
 * text on screen and saves a screenshot to target/start.png; the first tab must list bundled buildings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void mainScreenShowsTheFirstTabsBuildings() throws Exception {
		// Runs before the activity is built so the worlds are on disk when it starts.
		TestData.setUp();
		ActivityController<BuildingPlacingActivity> controller =
				Robolectric.buildActivity(BuildingPlacingActivity.class).setup();
		BuildingPlacingActivity activity = controller.get();
		// setup() only drives the lifecycle; idling afterwards lets background loads post their
		// results before the views are read.
		TestData.idle();

		View root = activity.getWindow().getDecorView();
		// Measuring and laying out by hand gives the views real sizes, which drawing needs;
		// EXACTLY fixes the size regardless of content.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("On screen: " + texts);

		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs leaves an existing folder alone, so each run overwrites start.png.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The list as message prints every gathered text when the assertion fails.
		assertTrue(texts.toString(), texts.contains("Build 7"));
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not visible is skipped with all its children, so hidden parts add no
		// text.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			// Depth-first, so texts appear in view-tree order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
