/*
 * Shows one modal overlay at a time over an activity: a progress spinner, a cross or check popup,
 * or a plain message. Each show call first hides the current dialog, then builds a new one bound
 * to the given activity. isShowing records the kind and text on screen, so a repeat request for
 * the same content is ignored. Cross, check and message popups close themselves through
 * hideHandler after a delay and then run an optional completion, while progress stays until hide
 * is called.
 */
package fr.welmevio.connectedpool.data_model;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import fr.welmevio.connectedpool.R;

public class InfoManager {

    private boolean mKeepScreenOn = false;
    /**
     * Kind prefix plus message of the visible dialog, for example "Check:" followed by the text,
     * or "none" once hidden; each show call compares against it to skip an identical request.
     */
    private String isShowing = "none";
    private AppCompatDialog mDlg;
    private AppCompatActivity mActivity = null;
    /**
     * The no-argument constructor binds to the looper of the thread that creates this object, so
     * timed hides run on that thread.
     */
    private Handler hideHandler = new Handler();
    private Runnable completionRunnable;
    /**
     * Auto-hide step for timed popups: it closes the dialog first, then runs the completion stored
     * when the popup was shown.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            if (completionRunnable != null) {
                completionRunnable.run();
            }
        }
    };

    /**
     * Package-private, so only classes in this package can create instances.
     */
    InfoManager() {
    }

    /**
     * When no activity is set, mDlg stays null.
     */
    private void buildDlg() {
        try {
            if (mActivity != null) {
                mDlg = new AppCompatDialog(mActivity, R.style.Theme_AppCompat_Translucent);
                Window w = mDlg.getWindow();

                if (w != null) {
                    w.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    w.setGravity(Gravity.CENTER);
                }

                // Forward the back key to the activity and consume every key event
                mDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mActivity.onBackPressed();
                        }
                        // Returning true consumes every key, so the dialog never cancels itself on
                        // back; the activity handles back instead.
                        return true;
                    }
                });
            }
            // Cleared on every build so a completion left over from an earlier popup cannot run
            // after a new one; the timed show methods set it again once the dialog is shown.
            completionRunnable = null;
        } catch (Exception ex) {
            // something went wrong, we hope to recover
        }
    }

    public  void hide() {
        // Cancels any pending auto-hide first, so a timer from an earlier popup cannot close the
        // dialog shown next.
        hideHandler.removeCallbacks(hideRunnable);
        try {
            if (mDlg != null) {
                if (mActivity != null && mKeepScreenOn) {
                    View decorView = mActivity.findViewById(android.R.id.content);
                    if (decorView != null) {
                        decorView.setKeepScreenOn(false);
                    }
                }
                mDlg.hide();
                mDlg.dismiss();
                // Clearing mDlg and isShowing lets the next show call build a new dialog and stops
                // the old text from counting as still visible.
                mDlg = null;
                isShowing = "none";
            }
        } catch (Exception ex) {
            // something went wrong, we hope to recover
        }
    }

    public void showProgress(AppCompatActivity activity, String message) {

        if (isShowing.equals("Progress:" + message)) {
            return;
        } else if (isShowing.startsWith("Progress:")) {
            TextView textView = mDlg.findViewById(R.id.messageTextView);
            textView.setText(message);
            isShowing = "Progress:" + message;
            return;
        }

        try {
            hide();
            mActivity = activity;
            if (mDlg == null) {
                buildDlg();
                if (mActivity != null) {
                    View decorView = mActivity.findViewById(android.R.id.content);
                    decorView.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mDlg.setContentView(R.layout.progress_large_dialog);
                    LinearLayout ll = mDlg.findViewById(R.id.background);
                    Drawable d = ll.getBackground();
                    // Sets the background to 0.7 opacity: 255 * 0.7 = 178.5, truncated to 178.
                    d.setAlpha((int) (255 * 0.7));
                    TextView textView = mDlg.findViewById(R.id.messageTextView);
                    textView.setText(message);
                    mDlg.show();
                    isShowing = "Progress:" + message;
                }
            }
        } catch (Exception ex) {
            // something went wrong, we hope to recover
        }

    }

    /**
     * Uses the connecting string resource as the message.
     */
    public void showProgress(AppCompatActivity activity) {
        showProgress(activity, activity.getString(R.string.connecting));
    }

    public void showPopupCross(AppCompatActivity activity, String message) {
        showPopupCross(activity, message, null);
    }

    public void showPopupCross(AppCompatActivity activity, String message, Runnable completion) {
        // A repeat of the visible cross popup is ignored, and its running timer is not restarted.
        if (isShowing.equals("Cross:" + message)) {
            return;
        }

        try {
            hide();
            mActivity = activity;
            if (mDlg == null) {
                buildDlg();
                if (mActivity != null) {
                    View decorView = mActivity.findViewById(android.R.id.content);
                    decorView.setKeepScreenOn(true);
                    mKeepScreenOn = true;
                    mDlg.setContentView(R.layout.layout_popup_cross);
                    LinearLayout ll = mDlg.findViewById(R.id.background);
                    Drawable d = ll.getBackground();
                    d.setAlpha((int) (255 * 0.7));
                    TextView textView = mDlg.findViewById(R.id.messageTextView);
                    textView.setText(message);
                    mDlg.show();
                    isShowing = "Cross:" + message;
                    completionRunnable = completion;
                    // Closes after 2000 ms, then runs the completion through hideRunnable.
                    hideHandler.postDelayed(hideRunnable, 2000);
                }
            }
        } catch (Exception ex) {
            // something went wrong, we hope to recover
        }

    }

    public void showPopupCheck(AppCompatActivity activity, String message) {
        showPopupCheck(activity, message, null);
    }

    public void showPopupCheck(AppCompatActivity activity, String message, Runnable completion) {

        if (isShowing.equals("Check:" + message)) {
            return;
        }

        try {
            hide();
            mActivity = activity;
            if (mDlg == null) {
                buildDlg();
                if (mActivity != null) {
                    View decorView = mActivity.findViewById(android.R.id.content);
                    decorView.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mDlg.setContentView(R.layout.layout_popup_check);
                    LinearLayout ll = mDlg.findViewById(R.id.background);
                    Drawable d = ll.getBackground();
                    d.setAlpha((int) (255 * 0.7));
                    // An empty message hides the text view, so only the check layout shows.
                    if (message.isEmpty()) {
                        TextView textView = mDlg.findViewById(R.id.messageTextView);
                        textView.setVisibility(View.GONE);
                    } else {
                        TextView textView = mDlg.findViewById(R.id.messageTextView);
                        textView.setText(message);
                    }
                    mDlg.show();
                    isShowing = "Check:" + message;
                    completionRunnable = completion;
                    hideHandler.postDelayed(hideRunnable, 2000);
                }
            }
        } catch (Exception ex) {
            // something went wrong, we hope to recover
        }
    }

    public void showMessage(AppCompatActivity activity, String message) {
        showMessage(activity, message, null);
    }

    public void showMessage(AppCompatActivity activity, String message, Runnable completion) {
        if (isShowing.equals("Message:" + message)) {
            return;
        }

        try {
            hide();
            mActivity = activity;
            if (mDlg == null) {
                buildDlg();
                // Unlike the other show methods, this one does not check mActivity and does not
                // turn keep-screen-on on; the dialog cannot be cancelled and closes after 3000 ms.
                mDlg.setContentView(R.layout.message_dialog);
                TextView textView = mDlg.findViewById(R.id.messageView);
                textView.setText(message);
                mDlg.show();
                isShowing = "Message:" + message;
                mDlg.setCancelable(false);
                completionRunnable = completion;
                hideHandler.postDelayed(hideRunnable, 3000);
            }
        } catch (Exception ex) {
            // something went wrong, we hope to recover
        }
    }

    /**
     * Resolves the string resource id first; any exception from the lookup or the show is
     * swallowed.
     */
    public void showMessage(AppCompatActivity activity, int message) {
        try {
            showMessage(activity, activity.getString(message));
        } catch (Exception ex) {
            // something went wrong, we hope to recover
        }
    }
}
