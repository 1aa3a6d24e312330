package com.evdetor.girlsskinsforminecraft.network;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chooses download URLs for skin and preview images. A URL already stored in the preference cache
 * for that file name wins; otherwise the next mirror base is picked round-robin. Mirror bases come
 * from a JSON config that fetchMirrorList loads once, or from the built-in lists on any failure.
 * getSkinUrl and getPreviewUrl load the built-in lists themselves if nothing has loaded yet.
 * addCachedUrl is called after a successful download. All state is static and shared by the skin
 * and preview paths.
 */
public class MirrorManager {

	/**
	 * cachedPreviews and cachedSkins are split views of the two pipe-separated cache strings. They
	 * are read from preferences on the first lookup and rebuilt whenever addCachedUrl adds an
	 * entry.
	 */
	private static String[] cachedPreviews; // CACHED LINKS FROM PREF HELPER
	private static String[] previewMirrors;
	/**
	 * mirrorIndex is shared by getSkinUrl and getPreviewUrl, so alternating calls advance each
	 * other's rotation. It is pre-incremented, so the first pick is index 1.
	 */
	private static int mirrorIndex;
	/**
	 * fetching is set while a config request is in flight, so a second fetchMirrorList call does
	 * not start another.
	 */
	private static boolean fetching;
	private static String[] cachedSkins;
	private static String[] skinMirrors;

	/**
	 * Fills both lists with nine bases in matching order, overwriting any lists already loaded.
	 */
	private static void loadDefaultMirrors() {
		previewMirrors = new String[9];
		previewMirrors[0] = "http://alpha.mirror.example/girls/previews/";
		previewMirrors[1] = "http://beta.mirror.example/girls/previews/";
		previewMirrors[2] = "http://gamma.mirror.example/girls/previews/";
		previewMirrors[3] = "http://delta.mirror.example/girls/previews/";
		previewMirrors[4] = "http://epsilon.mirror.example/girls/previews/";
		previewMirrors[5] = "http://zeta.mirror.example/girls/previews/";
		previewMirrors[6] = "http://eta.mirror.example/girls/previews/";
		previewMirrors[7] = "http://theta.mirror.example/girls/previews/";
		previewMirrors[8] = "http://iota.mirror.example/girls/previews/";
		skinMirrors = new String[9];
		skinMirrors[0] = "http://alpha.mirror.example/girls/skins/";
		skinMirrors[1] = "http://beta.mirror.example/girls/skins/";
		skinMirrors[2] = "http://gamma.mirror.example/girls/skins/";
		skinMirrors[3] = "http://delta.mirror.example/girls/skins/";
		skinMirrors[4] = "http://epsilon.mirror.example/girls/skins/";
		skinMirrors[5] = "http://zeta.mirror.example/girls/skins/";
		skinMirrors[6] = "http://eta.mirror.example/girls/skins/";
		skinMirrors[7] = "http://theta.mirror.example/girls/skins/";
		skinMirrors[8] = "http://iota.mirror.example/girls/skins/";
	}

	public static String getSkinUrl(final Context context, final String name) { //DECIDE SKIN LINK SOURCE
		if (skinMirrors == null) {
			loadDefaultMirrors();
		}
		String fileName = name + ".png";
		// A cached URL ending in /name.png is returned as is and leaves mirrorIndex untouched.
		String finalUrl = findCachedUrl(context, fileName, false);
		if (finalUrl.isEmpty()) {
			// Example: with nine mirrors and mirrorIndex 8, the increment gives 9, which wraps to
			// 0, so the result is skinMirrors[0] + name.png.
			if (++mirrorIndex >= skinMirrors.length) {
				mirrorIndex = 0;
			}
			finalUrl = skinMirrors[mirrorIndex] + fileName;
		}
		return finalUrl;
	}

	public static void fetchMirrorList(Context context) {
		// Runs at most while previewMirrors is unset. If a URL lookup already loaded the defaults,
		// no fetch happens.
		if (!fetching && previewMirrors == null) {
			fetching = true;
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
			// Both timeouts are 1.5 seconds, so a slow config host falls back to the defaults
			// quickly.
			clientBuilder.connectTimeout(1500, TimeUnit.MILLISECONDS);
			clientBuilder.readTimeout(1500, TimeUnit.MILLISECONDS);
			OkHttpClient client = clientBuilder.build();
			Request.Builder builder = new Request.Builder();
			// The config URL can be replaced through the mcgirls_config_url preference.
			builder.url(PrefsHelper.getString(context, "mcgirls_config_url",
					"https://config.example/mcssrv.json"));
			builder.cacheControl(CacheControl.FORCE_NETWORK);
			client.newCall(builder.build()).enqueue(
					new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							call.cancel();
							// Every failure path ends with the default lists loaded. That sets
							// previewMirrors, so later calls skip the fetch even after fetching is
							// cleared.
							loadDefaultMirrors();
							fetching = false;
						}

						@Override
						public void onResponse(Call call, Response response)
								throws IOException {
							try {
								if (response != null) {
									ResponseBody body = response.body();
									if (body != null) {
										String json = body.string();
										if (json != null && !json.isEmpty()) {
											JSONObject obj = new JSONObject(json);
											JSONArray ms = null;
											// The mirror list is the JSON array under "zero". If
											// the key is missing, ms stays null, the length call
											// throws, and the catch below loads the defaults.
											if (obj.has("zero")) {
												ms = obj.getJSONArray("zero");
											}
											previewMirrors = new String[ms
											                            .length()];
											skinMirrors = new String[ms
											                         .length()];
											for (int i = 0; i < ms.length(); i++) {
												// Each entry is hex-decoded into a base URL, and the
												// previews or skins path is appended to it directly.
												String url = MirrorManager
														.hexDecode(ms
																.getString(i));
												previewMirrors[i] = url
														+ "girls/previews/";
												skinMirrors[i] = url
														+ "girls/skins/";
											}
										} else {
											loadDefaultMirrors();
										}
									} else {
										loadDefaultMirrors();
									}
								} else {
									loadDefaultMirrors();
								}
							} catch (Exception ex) {
								loadDefaultMirrors();
							}
							fetching = false;
						}
					});
		}
	}

	/**
	 * Returns the first cached URL for the given kind that ends with "/" + fileName, or an empty
	 * string when none matches. Callers test the result with isEmpty. The leading slash keeps
	 * a.png from matching ba.png. Splitting on "\\|" escapes the pipe because split takes a regex.
	 */
	private static String findCachedUrl(Context context, String fileName, boolean isPreview) {
		String finalUrl = "";
		if (isPreview) {
			if (cachedPreviews == null) {
				String strLinks = PrefsHelper.getString(context, "mcgirls_previews_cache", "");
				if (strLinks != null && !strLinks.isEmpty()) {
					cachedPreviews = strLinks.trim().split("\\|");
				}
			}
			if (cachedPreviews != null) {
				for (int i = 0; i < cachedPreviews.length; i++) {
					if (cachedPreviews[i].endsWith("/" + fileName)) {
						finalUrl = cachedPreviews[i];
						break;
					}
				}
			}
		} else {
			if (cachedSkins == null) {
				String strLinks = PrefsHelper.getString(context, "mcgirls_skins_cache", "");
				if (strLinks != null && !strLinks.isEmpty()) {
					cachedSkins = strLinks.trim().split("\\|");
				}
			}
			if (cachedSkins != null) {
				for (int i = 0; i < cachedSkins.length; i++) {
					if (cachedSkins[i].endsWith("/" + fileName)) {
						finalUrl = cachedSkins[i];
						break;
					}
				}
			}
		}
		return finalUrl;
	}

	public static String getPreviewUrl(final Context context, final String name) { //DECIDE PREVIEW LINK SOURCE
		if (previewMirrors == null) {
			loadDefaultMirrors();
		}
		String fileName = name + ".png";
		String finalUrl = findCachedUrl(context, fileName, true);
		if (finalUrl.isEmpty()) {
			if (++mirrorIndex >= previewMirrors.length) {
				mirrorIndex = 0;
			}
			finalUrl = previewMirrors[mirrorIndex] + fileName;
		}
		return finalUrl;
	}

	/**
	 * Prepends a URL to the cache string for its kind. It returns early if the array already holds
	 * the URL, ignoring case, or if the stored string already contains its /file part. Example:
	 * with "m1/a.png" stored and "m2/b.png" added, the string becomes "m2/b.png|m1/a.png" and the
	 * array is rebuilt from it.
	 */
	public static void addCachedUrl(Context context, String newUrl, boolean isPreview) { 
		if (isPreview) {
			if (cachedPreviews != null) {
				for (int i = 0; i < cachedPreviews.length; i++) {
					if (cachedPreviews[i].equalsIgnoreCase(newUrl)) {
						return;
					}
				}
			}
			String strLinks = PrefsHelper.getString(context, "mcgirls_previews_cache", "");
			if (!strLinks.isEmpty()) {
				// name is the last segment with its slash, such as /b.png, so a stored URL for the
				// same file on another mirror also blocks the add.
				String name = newUrl.substring(newUrl.lastIndexOf("/"));
				if (strLinks.contains(name)) { 
					return;
				}
				newUrl = newUrl + "|" + strLinks;
			}
			if (newUrl != null && !newUrl.isEmpty()) {
				cachedPreviews = newUrl.trim().split("\\|");
			}
			// The array is updated at once, while apply saves the string in the background.
			PrefsHelper.putString(context, "mcgirls_previews_cache", newUrl);
		} else {
			if (cachedSkins != null) {
				for (int i = 0; i < cachedSkins.length; i++) {
					if (cachedSkins[i].equalsIgnoreCase(newUrl)) {
						return;
					}
				}
			}
			String strLinks = PrefsHelper.getString(context, "mcgirls_skins_cache", "");
			if (!strLinks.isEmpty()) {
				String name = newUrl.substring(newUrl.lastIndexOf("/"));
				if (strLinks.contains(name)) {
					return;
				}
				newUrl = newUrl + "|" + strLinks;
			}
			if (newUrl != null && !newUrl.isEmpty()) {
				cachedSkins = newUrl.trim().split("\\|");
			}
			PrefsHelper.putString(context, "mcgirls_skins_cache", newUrl);
		}
	}

	/**
	 * Reads two characters at a time as one value, the high digit times 16 plus the low digit;
	 * digits 4 and 1 give 65. A trailing odd character is dropped because the loop stops at length
	 * - 1.
	 */
	private static String hexDecode(String hex) {
		StringBuilder sb = new StringBuilder();
		char[] hexChars = hex.toCharArray();
		for (int i = 0; i < hexChars.length - 1; i += 2) {
			int d = Character.digit(hexChars[i], 16);
			int d1 = Character.digit(hexChars[i + 1], 16);
			sb.append((char) ((d * 16) + d1));
		}
		return sb.toString();
	}

}
