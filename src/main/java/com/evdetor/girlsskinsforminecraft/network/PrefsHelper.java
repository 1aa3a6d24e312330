package com.evdetor.girlsskinsforminecraft.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives static access to the app's default SharedPreferences for string and boolean values. Every
 * call fetches the preferences from the given Context, so callers need no instance or setup.
 * Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background.
 */
public class PrefsHelper {

	public static String getString(Context context, String key,
			String defaultValue) {
		return getPrefs(context).getString(key, defaultValue);
	}

	public static void putString(Context context, String key,
			String value) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putString(key, value);
		edit.apply();
	}

	public static boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		return getPrefs(context).getBoolean(key, defaultValue);
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static void putBoolean(Context context, String key,
			boolean value) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putBoolean(key, value);
		edit.apply();
	}

}
