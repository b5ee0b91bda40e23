/*
 * Base screen for a Bluetooth-connected product. It loads fade animations and creates two handlers
 * when the activity is created, and on pause it clears their pending work and drops the recovery
 * dialog. Once a product is identified, it starts an inventory for relay products and a
 * configuration read for the others. If the link needs a security key, a numeric dialog asks for
 * it, reopens on empty or wrong input, and resumes the same read on a match. Subclasses fill in
 * the empty hooks, such as the status-detection step, transmit, UI refresh and difference
 * checking.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WFBLFragment extends BaseFragment {

    static final int STATUS_DELAY = 30000; // 30 secondes

    /**
     * Handler and runnable pair for the periodic status check; the runnable only forwards to
     * fonctionRunnableStatusDetect, so subclasses supply the work.
     */
    protected Handler mStatusDetectHandler;
    protected Runnable mStatusDetectRunnable;

    public boolean isFirstStatus = true;
    protected Handler communicationHandler;
    protected Animation animFadein;
    protected Animation animFadeout;


    protected AlertDialog mRecupDialog;

    /**
     * String resource id of the key dialog title; it switches to the wrong-key title after a
     * failed attempt so the reopened dialog tells the user.
     */
    protected int mAlertDlgTitle;
    protected boolean mWarningTold;
    /**
     * True from the moment a key is requested until the user enters the matching key.
     */
    protected Boolean mbluetoothKeyError = false;
    public boolean hasBeenRead = false;



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecupDialog = null;

        //Initialisation des fondus
        animFadein = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_out);


        // Bound explicitly to the main looper, so posted communication work runs on the UI thread.
        communicationHandler = new Handler(App.getInstance().getMainLooper());
        initRunnableStatusDetect();
    }



    protected void initRunnableStatusDetect()
    {
        // The no-argument constructor uses the looper of the calling thread, which here is the
        // thread running onActivityCreated.
        mStatusDetectHandler = new Handler();

        mStatusDetectRunnable = new Runnable()
        {
            @Override
            public void run() {
                fonctionRunnableStatusDetect();
            }
        };
    }

    protected void fonctionRunnableStatusDetect() {
    }

    @Override
    public void onPause() {
        // Removing the pending status check and every callback on communicationHandler stops work
        // that would otherwise touch the UI after the pause.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        communicationHandler.removeCallbacksAndMessages(null);

        if (mRecupDialog != null) {
            mRecupDialog.hide();
            mRecupDialog = null;
        }
        super.onPause();
    }


    /**
     * Order matters: hide the progress indicator, close the BLE link, play the sound with false,
     * show the connection-lost message, then refresh the UI for the disconnected state.
     */
    @Override
    public void bleTimeoutStop() {
        showBusy(false);
        BleManager.getInstance().endConnection();
        SoundPlayer.getInstance().playSound(false);
        App.getInstance().getInfoManager().showMessage(mActivity, R.string.connectperdue);
        updateUI();
    }

    @Override
    protected void onUpdateModuleProgramming(String msg, boolean beProgramming)
    {
        super.onUpdateModuleProgramming(msg, beProgramming);
    }

    protected void showBusy(boolean start) {
        if (start) {
            App.getInstance().getInfoManager().showProgress(mActivity);
        } else {
            App.getInstance().getInfoManager().hide();

        }
    }

    public void onClickTransmit(View v) {}

    @Override
    public void updateUI() {}

    protected void checkDifferences() {}


    /**
     * The same relay/non-relay choice is repeated after a correct key in askForKey, so both paths
     * start the same read.
     */
    protected void onProductIdentification(final Product connectedProduct) {
        if (connectedProduct.isRelayProduct()) {
            connectedProduct.inventory();
        } else {
            connectedProduct.readConfiguration();
        }
    }


    /**
     * Le bluetooth necessite une clef de sécurité
     */
    public void askForKey(final int keyCode, final Product connectedProduct) {
        // Stopping the status check here keeps it from running while the user types the key.
        mbluetoothKeyError = true;
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        mAlertDlgTitle = R.string.clefchangeetitre;

        showBusy(false);
        final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mActivity), false);
        final EditText keyEditText = (EditText) dialogView.findViewById(R.id.editText);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(getString(mAlertDlgTitle));
        dialog.setMessage(getString(R.string.clefsecuritesaisir));

        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.setView(dialogView);
        keyEditText.setFilters(new InputFilter[]{mKeyInputFilter});
        // Cancelling closes the whole activity, because the product cannot be used without the
        // key.
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        });
        dialog.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager inputManager = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                String keyString = keyEditText.getText().toString();
                // An empty entry counts as a wrong key. Posting the new askForKey call lets the
                // current dialog finish closing before the next one opens.
                if(keyString.length() == 0){
                    mAlertDlgTitle = R.string.cleferronee;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            askForKey(keyCode, connectedProduct);
                        }
                    });
                }else{
                    int keyValue = Integer.parseInt(keyString);
                    // Example: with keyCode 1234, typing 1234 stores the key and starts the read,
                    // while typing 12 changes the title and asks again.
                    if(keyCode == keyValue){
                        mbluetoothKeyError = false;
                        connectedProduct.generalData.setBluetoothKey(keyCode);
                        showBusy(true);
                        if (connectedProduct.isRelayProduct())
                            connectedProduct.inventory();
                        else
                            connectedProduct.readConfiguration();
                    }else{
                        mAlertDlgTitle = R.string.cleferronee;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                askForKey(keyCode, connectedProduct);
                            }
                        });
                    }
                }
            }
        });

        AlertDialog alert = dialog.show();
        // Making the dialog non-cancelable after showing it means back and outside taps do
        // nothing, so only the two buttons can close it.
        alert.setCancelable(false);
        if(alert.getWindow() != null)
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary));
    }


    /**
     * Delivered on the main thread, so dialogs and progress can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // Events that arrive while the screen is not resumed are ignored.
        if (!isResumed)
            return;

        switch (event.type) {

            case BleManager.BLE_MANAGER_CONNECTED:
                // The event alone is not trusted; the manager's current state is checked before
                // the continue/cancel dialog is hidden and progress resumes.
                if (BleManager.getInstance().isConnected()) {
                    if (mContinueCancelAlertDialog.isShowing()) {
                        mContinueCancelAlertDialog.hide();
                        showBusy(true);
                    }
                }
                break;

            case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
                showMsgBleTimeout2();
                break;

            default:
                break;
        }
    }


}
