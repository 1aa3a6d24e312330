package com.evdetor.girlsskinsforminecraft.network;

import android.app.ActivityManager;
import android.content.Context;

import com.evdetor.girlsskinsforminecraft.R;

/**
 * Checks for, and stops the background processes of, the one package named by the kill_name string
 * resource. PackageChecker does the check and ActivityManager does the stop.
 */
public class AppKiller {

	public static boolean isAppInstalled(Context context) {
		if (PackageChecker.isPackageInstalled(context,
				context.getString(R.string.kill_name))) {
			return true;
		}
		return false;
	}

	/**
	 * killBackgroundProcesses only affects processes the system counts as background, and the app
	 * needs the KILL_BACKGROUND_PROCESSES permission for it.
	 */
	public static void killApp(final Context context) {
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.killBackgroundProcesses(context
						.getString(R.string.kill_name));
	}

}
