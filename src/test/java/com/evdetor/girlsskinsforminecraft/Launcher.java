/*
 * Fetches the mirror list before launch so that previews come from the local MirrorServer. It then
 * waits until every grid cell on screen holds a BitmapDrawable and draws the window's decor view
 * into an ARGB bitmap. NATIVE graphics mode is needed for that drawing to produce real pixels.
 */
package com.evdetor.girlsskinsforminecraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.MirrorServer;

/**
 * The start command (README): plays the host's part, starting MainActivity from its launcher
 * intent against the stand-in mirror in stubs/, and writes what the window shows to a PNG.
 * Its name keeps it out of the tests that mvn test runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		MirrorServer server = new MirrorServer(new File("stubs/mirror"));
		Context context = RuntimeEnvironment.getApplication();
		AppRun.fetchMirrors(context, server.url + "mcssrv.json");
		MainActivity activity = AppRun.launch(context).get();
		GridView grid = activity.findViewById(R.id.gridSkins);
		// The count lives in an array so that the lambda can write it; it is reset on each poll.
		int[] loaded = new int[1];
		AppRun.await(() -> {
			loaded[0] = 0;
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (((ImageView) grid.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
					loaded[0]++;
				}
			}
			// A grid with no children yet passes at once, because 0 equals 0.
			return loaded[0] == grid.getChildCount();
		});
		View window = activity.getWindow().getDecorView();
		// Uses the size the window got from setup().
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// getCount counts every listed skin, and getChildCount only the cells laid out on screen.
		System.out.println("Screen: " + file.getAbsolutePath() + " - " + grid.getCount()
				+ " skins in the grid, " + loaded[0] + " of the " + grid.getChildCount() + " shown have their previews");
		server.stop();
	}

}
