/*
 * Shows an error alert whose only way out ends the activity. MainActivityTest sees it after a
 * refused licence.
 */
package net.robotmedia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertUtils {

	/**
	 * Shows an alert with the given title and message; its OK button finishes the activity.
	 */
	public static void die(final Activity activity, int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		// Not cancelable, so neither the back key nor a touch outside can dismiss it. OK is the
		// only way out, and it always finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}
}
