/*
 * Shows one shared, non-cancellable dialog saying the app is out of date; its only button opens
 * the app's store listing and then closes the app's activities. getInstance hands out the single
 * instance, and show keeps an on-screen dialog unless the activity it belongs to is finishing or
 * destroyed.
 */
package fr.welmevio.connectedpool.custom_views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

public class DeprecatedDialog {
    private static DeprecatedDialog instance;

    private AlertDialog dialog;
    private Activity mContext;

    private DeprecatedDialog() {}

    public static synchronized DeprecatedDialog getInstance() {
        if (instance == null)
            instance = new DeprecatedDialog();
        return instance;
    }

    public void show(Activity context) {
        // A dialog still showing on a live activity is left as is. Otherwise it is rebuilt
        // against the activity passed in.
        if (dialog == null || !dialog.isShowing() || mContext.isFinishing() || mContext.isDestroyed()) {
            // mContext is assigned whenever dialog is, so the check above dereferences mContext
            // only once a dialog exists.
            mContext = context;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.majapprequisetitre);
            builder.setMessage(R.string.applicationOutOfDateMessage);
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The store launch is posted to a Handler instead of running inside the click
                    // callback, so it runs after the click has been handled.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            String packageName = mContext.getPackageName();
                            try {
                                // The market: scheme is tried first; if no activity handles it,
                                // ActivityNotFoundException falls back to the https store page.
                                // Either way, finishAffinity then closes this task's activities.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                mContext.startActivity(i);
                                ActivityCompat.finishAffinity(mContext);
                            } catch (ActivityNotFoundException anfe) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                mContext.startActivity(i);
                                ActivityCompat.finishAffinity(mContext);
                            }
                        }
                    });
                }
            });
            // Back or an outside tap can't dismiss the dialog, so the update button is the only
            // way out.
            builder.setCancelable(false);
            dialog = builder.show();
            // The button is fetched after show(), since AlertDialog creates its buttons only once
            // it is shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        }
    }
}
