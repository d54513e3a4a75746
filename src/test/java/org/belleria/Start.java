/*
 * The app's start on this machine, run on its own as the README shows: Robolectric, the host,
 * launches GameActivity with the launcher's intent, and this prints what the user would see.
 * -Dapk=FILE names the APK (the built resources APK by default), -Daction=ACTION replaces the
 * intent's action, and GTA2_DIR in the environment points at the game data.
 */
package org.belleria;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.system.Os;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Runs the UI thread until every game thread has ended, pressing Close on the setup error
	 * dialog as the user would, and returns that dialog, or null when none showed.
	 */
	static AlertDialog play() throws InterruptedException {
		AlertDialog error = null;
		for (var thread : Thread.getAllStackTraces().keySet())
			while (thread.getName().equals("SDLThread") && thread.isAlive()) {
				shadowMainLooper().idle();
				var dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
					error = dialog;
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
				thread.join(10);
			}
		shadowMainLooper().idle();
		return error;
	}

	@Test
	public void start() throws Exception {
		var application = RuntimeEnvironment.getApplication();
		var apk = System.getProperty("apk");
		if (apk != null)
			application.getApplicationInfo().sourceDir = new File(apk).getAbsolutePath();
		var intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		var action = System.getProperty("action");
		if (action != null)
			intent.setAction(action);
		System.out.println("APK: " + application.getApplicationInfo().sourceDir);
		Robolectric.buildActivity(GameActivity.class, intent).setup();
		play();
		for (var dialog : ShadowDialog.getShownDialogs()) {
			var shown = shadowOf((AlertDialog)dialog);
			System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
		}
		for (var log : ShadowLog.getLogsForTag("SDL"))
			System.out.println("Game: " + log.msg);
		var installer = new File(Os.getenv("GTA2_SETUP_PATH"));
		System.out.println("Installer: " + installer + (installer.isFile() ? " (" + installer.length() + " bytes)" : " (not there)"));
	}
}
