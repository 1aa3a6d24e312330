/*
 * Holds shared steps for the Robolectric tests. launch starts MainActivity through the manifest's
 * launcher intent. fetchMirrors and fetching drive MirrorManager's background fetch and watch it
 * through reflection, and await pumps the main looper between polls. The reflective helpers rely
 * on MirrorManager's private field names, so renaming one of those fields makes them fail with an
 * AssertionError or a NoSuchFieldException.
 */
package com.evdetor.girlsskinsforminecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evdetor.girlsskinsforminecraft.network.MirrorManager;
import com.evdetor.girlsskinsforminecraft.network.PrefsHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the app's launch, MirrorManager's static state, and waits for background work. */
public class AppRun {

	public static ActivityController<MainActivity> launch(Context context) {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails at once if the manifest's launcher entry no longer names MainActivity.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// setup() takes the activity through create, start and resume until it is visible, so
		// onCreate's fetch and its first page have already run.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** Points the config URL at url, asks for the mirror list and waits for it. */
	public static void fetchMirrors(Context context, String url) throws Exception {
		PrefsHelper.putString(context, "mcgirls_config_url", url);
		MirrorManager.fetchMirrorList(context);
		// The fetch finishes on a background thread, so this polls the flag until it is cleared.
		await(() -> !fetching());
	}

	public static boolean fetching() {
		try {
			// The field is static, so the receiver is null.
			return mirrorField("fetching").getBoolean(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** MirrorManager keeps its state in static fields: a test starts from none. */
	public static void resetMirrors() throws Exception {
		for (String name : new String[] {"cachedPreviews", "previewMirrors", "cachedSkins", "skinMirrors"}) {
			mirrorField(name).set(null, null);
		}
		mirrorField("mirrorIndex").setInt(null, 0);
		mirrorField("fetching").setBoolean(null, false);
	}

	private static Field mirrorField(String name) throws NoSuchFieldException {
		Field field = MirrorManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Runs the main looper until done holds, as background work ends; fails after ten seconds. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Each pass sleeps 10 ms so background threads can progress, then runs main-looper work
		// due within 10 ms; 1000 passes give about ten seconds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Checks once more after the loop, so a condition met on the last pass still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

}
