package com.evdetor.girlsskinsforminecraft.network;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reports whether a package is installed by asking PackageManager for its info, and returns false
 * on any throwable, such as NameNotFoundException for an unknown name.
 */
public class PackageChecker {

	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (Throwable e) {
			installed = false;
		}
		return installed;
	}

}
