/*
 * Tests MirrorManager's URL choice against MockWebServer. Config replies list mirror base URLs
 * hex-encoded in a "zero" array. The tests cover mirror rotation, fallback to the built-in mirrors
 * and cached URLs matched by file name. Each test starts from cleared static state, and base is
 * the mock server's root, so the mirrors a/ and b/ sit under it.
 */
package com.evdetor.girlsskinsforminecraft.network;

import static com.evdetor.girlsskinsforminecraft.AppRun.fetchMirrors;
import static org.junit.Assert.assertEquals;
import static stubs.MirrorServer.hex;

import android.content.Context;

import com.evdetor.girlsskinsforminecraft.AppRun;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MirrorManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final MockWebServer server = new MockWebServer();
	private String base;

	@Before
	public void setUp() throws Exception {
		AppRun.resetMirrors();
		base = server.url("/").toString();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void fetchedMirrorsServeSkinsAndPreviewsInTurn() throws Exception {
		// Two mirrors are served in turn: the skin asked for first gets b/, and the preview asked
		// for next gets a/.
		server.enqueue(new MockResponse().setBody("{\"zero\":[\"" + hex(base + "a/") + "\",\"" + hex(base + "b/") + "\"]}"));
		fetchMirrors(context, base + "mcssrv.json");
		assertEquals(base + "b/girls/skins/1.png", MirrorManager.getSkinUrl(context, "1"));
		assertEquals(base + "a/girls/previews/1.png", MirrorManager.getPreviewUrl(context, "1"));
		// Only the config was requested; building URLs makes no requests.
		assertEquals("/mcssrv.json", server.takeRequest().getPath());
	}

	@Test
	public void badOrMissingListsLeaveTheBuiltInMirrors() throws Exception {
		server.enqueue(new MockResponse().setBody(""));
		server.enqueue(new MockResponse().setBody("{}"));
		server.enqueue(new MockResponse().setBody("not json"));
		// The three queued replies go to the first three rounds: an empty body, an object with no
		// list, and text that is not JSON. Nothing listens on port 1, so the fourth round's
		// connection fails.
		String[] configUrls = {base, base, base, "http://127.0.0.1:1/mcssrv.json"};
		for (String url : configUrls) {
			// Cleared each round, so that a list from an earlier round cannot change the result.
			AppRun.resetMirrors();
			fetchMirrors(context, url);
			assertEquals(url, "http://beta.mirror.example/girls/skins/1.png",
					MirrorManager.getSkinUrl(context, "1"));
		}
	}

	@Test
	public void cachedSkinUrlIsMatchedByWholeFileName() {
		// "11.png" ends with "1.png", yet this URL must not answer for skin "1".
		String cached11 = "http://cache.example/girls/skins/11.png";
		MirrorManager.addCachedUrl(context, cached11, false);
		assertEquals(cached11, MirrorManager.getSkinUrl(context, "11"));
		assertEquals("http://beta.mirror.example/girls/skins/1.png", MirrorManager.getSkinUrl(context, "1"));
		String cached1 = "http://cache.example/girls/skins/1.png";
		MirrorManager.addCachedUrl(context, cached1, false);
		assertEquals(cached1, MirrorManager.getSkinUrl(context, "1"));
		assertEquals(cached11, MirrorManager.getSkinUrl(context, "11"));
	}

	@Test
	public void shorterFetchedListAfterBuiltInMirrorsStillServes() throws Exception {
		// The 300 ms delay lets the five preview requests advance the shared index while the
		// built-in mirrors are still in use. The skin URL after the one-mirror list arrives must
		// still come from that single mirror.
		server.enqueue(new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
				.setBody("{\"zero\":[\"" + hex(base) + "\"]}"));
		PrefsHelper.putString(context, "mcgirls_config_url", base);
		MirrorManager.fetchMirrorList(context);
		for (int i = 0; i < 5; i++) {
			MirrorManager.getPreviewUrl(context, "1");  // asked before the list arrives
		}
		AppRun.await(() -> !AppRun.fetching());
		assertEquals(base + "girls/skins/1.png", MirrorManager.getSkinUrl(context, "1"));
	}

}
