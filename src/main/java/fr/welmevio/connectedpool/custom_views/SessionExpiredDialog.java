/*
 * Shows one shared, non-cancellable dialog saying the session has expired; its OK button calls
 * Networking.logout(). getInstance returns the single instance, and show leaves a dialog already
 * showing on a live activity in place instead of stacking a second one.
 */
package fr.welmevio.connectedpool.custom_views;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;

public class SessionExpiredDialog {
	private static SessionExpiredDialog instance;
	private AlertDialog dialog;
	private Activity dialogActivity;

	private SessionExpiredDialog() {}

	public static synchronized SessionExpiredDialog getInstance() {
		if (instance == null)
			instance = new SessionExpiredDialog();
		return instance;
	}

	public void show(Activity activity) {
		// A new dialog is built only when none from this instance is showing on a live activity.
		if (dialog == null || !dialog.isShowing() || dialogActivity.isFinishing() || dialogActivity.isDestroyed()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.sessionExpiredTitle);
			builder.setMessage(R.string.sessionExpiredText);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Networking.logout();
				}
			});
			// The dialog can't be cancelled, so OK and the logout it triggers are the only way to
			// close it.
			builder.setCancelable(false);
			dialog = builder.show();
			// dialogActivity is set together with dialog, so the check in show reads it only once
			// a dialog exists.
			dialogActivity = activity;
			// The button is looked up after show(), because AlertDialog creates its buttons only
			// when it is shown.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
		}
	}
}
