/*
 * Tests MainActivity with Robolectric against a MirrorServer that serves a temporary folder. setUp
 * writes one-colour 64×32 PNGs for preview 1 and skins 1 and 2, starts the server and clears
 * MirrorManager's static state. Images are told apart by the colour of pixel (0,0). Waits use
 * AppRun.await because downloads finish on background threads, and tearDown restores the default
 * uncaught-exception handler that onCreate replaces.
 */
package com.evdetor.girlsskinsforminecraft;

import static com.evdetor.girlsskinsforminecraft.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import com.evdetor.girlsskinsforminecraft.crash.CrashHandler;
import com.evdetor.girlsskinsforminecraft.network.MirrorManager;
import com.evdetor.girlsskinsforminecraft.network.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import stubs.MirrorServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * These colours are all nonzero, so they never match the 0 that colourOf returns when there is
	 * no bitmap.
	 */
	private static final int PREVIEW_1 = Color.GREEN;
	private static final int SKIN_1 = Color.RED;
	private static final int SKIN_2 = Color.BLUE;

	@Rule
	public TemporaryFolder mirror = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Saved because MainActivity installs CrashHandler as the default handler; restoring it keeps
	 * that handler from reaching later tests.
	 */
	private Thread.UncaughtExceptionHandler handler;
	private MirrorServer server;

	@Before
	public void setUp() throws Exception {
		handler = Thread.getDefaultUncaughtExceptionHandler();
		png("girls/previews/1.png", PREVIEW_1);
		png("girls/skins/1.png", SKIN_1);
		png("girls/skins/2.png", SKIN_2);
		server = new MirrorServer(mirror.getRoot());
		AppRun.resetMirrors();
	}

	@After
	public void tearDown() {
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	private void png(String path, int colour) throws Exception {
		File file = new File(mirror.getRoot(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The launch after the mirror list came, as on a device that had it from an earlier start. */
	private MainActivity launchWithMirrors() throws Exception {
		AppRun.fetchMirrors(context, server.url + "mcssrv.json");
		return AppRun.launch(context).get();
	}

	private static int colourOf(ImageView view) {
		// Returns 0 for an empty cell or a drawable that is not a bitmap.
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
	}

	private static void tap(MainActivity activity, int position) {
		GridView grid = activity.findViewById(R.id.gridSkins);
		// With a null view, the click still reaches the OnItemClickListener with position as both
		// position and id.
		grid.performItemClick(null, position, position);
	}

	@Test
	public void startRegistersCrashHandlerAsksConfigAndListsFirstPage() throws Exception {
		// Only the config URL is set, with no wait before launch, so the activity's own fetch is
		// what gets checked.
		PrefsHelper.putString(context, "mcgirls_config_url", server.url + "mcssrv.json");
		MainActivity activity = AppRun.launch(context).get();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		await(() -> !AppRun.fetching());
		assertEquals(server.url + "girls/skins/1.png", MirrorManager.getSkinUrl(context, "1"));
		GridView grid = activity.findViewById(R.id.gridSkins);
		assertEquals(15, grid.getCount());
		assertEquals("1", grid.getItemAtPosition(0));
		assertEquals("15", grid.getItemAtPosition(14));
	}

	@Test
	public void browseShowsCachedPreviewsAndScrollingAddsAPage() throws Exception {
		MainActivity activity = launchWithMirrors();
		GridView grid = activity.findViewById(R.id.gridSkins);
		// The first cell turns green only after PreviewTask has stored the preview and the adapter
		// has redrawn.
		await(() -> colourOf((ImageView) grid.getChildAt(0)) == PREVIEW_1);
		assertEquals(server.url + "girls/previews/1.png",
				PrefsHelper.getString(context, "mcgirls_previews_cache", ""));
		assertEquals(15, grid.getCount());
		// Moving to the last of the 15 items makes the scroll listener ask for page 2, so the
		// count grows to 30.
		grid.setSelection(14);
		await(() -> grid.getCount() == 30);
		assertEquals("30", grid.getItemAtPosition(29));
	}

	@Test
	public void tapsShowSkinsInTheViewerAndAMissingOrEmptySkinFails() throws Exception {
		MainActivity activity = launchWithMirrors();
		ImageView viewer = activity.findViewById(R.id.imgSkin);
		tap(activity, 0);
		// The first tap passes false, because no skin is in the viewer yet; the second passes
		// true, and the dialog message changes.
		assertTrue(activity.progressDialog.isShowing());
		assertEquals(activity.getString(R.string.started), shadowOf(activity.progressDialog).getMessage());
		await(() -> colourOf(viewer) == SKIN_1);
		tap(activity, 1);
		assertEquals(activity.getString(R.string.anim_loading), shadowOf(activity.progressDialog).getMessage());
		await(() -> colourOf(viewer) == SKIN_2);
		tap(activity, 2);  // the server lacks skin 3
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The failure toast ends with the task's code in brackets, and the viewer keeps skin 2
		// because only onSkinLoaded changes the image.
		assertEquals(activity.getString(R.string.msg_err) + " (000001)", ShadowToast.getTextOfLatestToast());
		assertEquals(SKIN_2, colourOf(viewer));
		assertFalse(activity.progressDialog.isShowing());
		new File(mirror.getRoot(), "girls/skins/4.png").createNewFile();  // an empty reply
		tap(activity, 3);
		await(() -> !activity.progressDialog.isShowing());
		// A 200 reply with no bytes also fails, and counts as a second toast.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(SKIN_2, colourOf(viewer));
	}

	@Test
	public void saveWritesTheSkinAndKillsTheGameUnlessTheServerLostIt() throws Exception {
		MainActivity activity = launchWithMirrors();
		tap(activity, 0);
		await(() -> colourOf(activity.findViewById(R.id.imgSkin)) == SKIN_1);
		File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1.png");
		ShadowActivityManager games = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

		// With the skin gone from the server, saving fails, shows the bare error toast and creates
		// no file.
		new File(mirror.getRoot(), "girls/skins/1.png").delete();
		activity.findViewById(R.id.btnSave).performClick();
		await(() -> activity.getString(R.string.msg_err).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(saved.exists());

		// Once the file is restored, the save succeeds and the toast names the saved path.
		png("girls/skins/1.png", SKIN_1);
		activity.findViewById(R.id.btnSave).performClick();
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(saved.getPath()));
		assertEquals(SKIN_1, BitmapFactory.decodeStream(new FileInputStream(saved)).getPixel(0, 0));
		assertNull(games.getBackgroundPackage());  // the game is not installed

		PackageInfo game = new PackageInfo();
		game.packageName = context.getString(R.string.kill_name);
		// Installing a package under the name in kill_name makes AppKiller see the game; the
		// shadow ActivityManager records the package handed to killBackgroundProcesses.
		shadowOf(context.getPackageManager()).installPackage(game);
		activity.findViewById(R.id.btnSave).performClick();
		await(() -> game.packageName.equals(games.getBackgroundPackage()));
	}

}
