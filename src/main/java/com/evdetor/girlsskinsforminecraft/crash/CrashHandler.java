package com.evdetor.girlsskinsforminecraft.crash;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Turns any uncaught exception into a text report made of the stack trace plus device and firmware
 * fields from Build. It hands the report to CrashReportActivity in the "error" extra and then ends
 * the process. The handler keeps only the Context it needs to start that activity.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;

	public CrashHandler(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// printStackTrace writes through the PrintWriter into the StringWriter, so result ends up
		// holding the whole trace, including any cause chain, as one string.
		final Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		exception.printStackTrace(printWriter);
		String stacktrace = result.toString();

		String fullReport;  // full report with all the device data and build data
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String id = Build.ID;
		String product = Build.PRODUCT;

		String sdk = Build.VERSION.SDK;
		String release = Build.VERSION.RELEASE;
		String incremental = Build.VERSION.INCREMENTAL;

		fullReport = "Unfortunately, an unexpected error occurred. Please restart application and try again. If you continue having problems, please contact support.\n\n\n************ CAUSE OF ERROR ************\n\n"
				+ stacktrace
				+ "\n************ DEVICE INFORMATION ***********\nBrand: "
				+ brand
				+ "\nDevice: "
				+ device
				+ "\nModel: "
				+ model
				+ "\nId: "
				+ id
				+ "\nProduct: "
				+ product
				+ "\n\n************ FIRMWARE ************\nSDK: "
				+ sdk
				+ "\nRelease: "
				+ release
				+ "\nIncremental: " + incremental + "\n";

		Intent intent = new Intent(context, CrashReportActivity.class);
		intent.putExtra("error", fullReport);
		// NEW_TASK is needed because the stored Context may not be an Activity. CLEAR_TASK drops
		// the existing task so the report screen starts on its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);

		// The process is killed straight after startActivity, so the report screen runs in a fresh
		// process. System.exit(10) is a second way to stop the VM if killProcess has not yet taken
		// effect.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
