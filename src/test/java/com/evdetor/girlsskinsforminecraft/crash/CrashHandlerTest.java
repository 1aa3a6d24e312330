/*
 * Checks that CrashHandler, given an uncaught exception, starts CrashReportActivity and calls
 * exit, and that the report shows the stack trace and device information and finishes when Close
 * is pressed. A SecurityManager turns the exit into a SecurityException so the test JVM survives.
 * The finally block puts the old manager back whether or not the assertion passes.
 */
package com.evdetor.girlsskinsforminecraft.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.evdetor.girlsskinsforminecraft.R;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtExceptionOpensTheReportThatCloseFinishes() {
		Application app = RuntimeEnvironment.getApplication();
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			SecurityException exit = assertThrows(SecurityException.class, () -> new CrashHandler(app)
					.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
			assertEquals("exit 10", exit.getMessage());
		} finally {
			System.setSecurityManager(old);
		}

		CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		String text = ((TextView) report.findViewById(R.id.txtInfo)).getText().toString();
		assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
		assertTrue(text, text.contains("DEVICE INFORMATION") && text.contains("FIRMWARE"));
		report.findViewById(R.id.btnClose).performClick();
		assertTrue(report.isFinishing());
	}

}
