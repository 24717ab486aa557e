/*
 * Builds MainActivity once and drains the main looper, so the licence answer and its dialogs are
 * done. It then prints each progress and alert dialog shown, and whether the activity is
 * finishing.
 */
package com.veltedex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, on Robolectric: builds the launcher activity, runs its looper
 * and prints the dialogs that the screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so it must be tested first or it would
			// be printed as an alert. Dialogs of any other type are skipped.
			if (dialog instanceof ProgressDialog) {
				System.out.println("[progress] " + shadowOf((ProgressDialog) dialog).getMessage());
			} else if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				System.out.println("[alert] " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage() + "  ["
						+ alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
			}
		}
		// No button is pressed, so this shows only whether the activity finished on its own.
		System.out.println("finishing: " + activity.isFinishing());
	}
}
