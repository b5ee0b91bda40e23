/*
 * Base activity for screens that talk to a product over Bluetooth: it owns the handlers, fade
 * animations and dialog state that subclasses use, and its hooks fonctionRunnableStatusDetect,
 * updateUI and onClickTransmit are empty here. onProductIdentification chooses the first request
 * sent after a product is detected, and askForKey prompts for the numeric key, stores it when it
 * matches and repeats the request. onPause cancels the status runnable, drops every pending
 * message on the communication handler and hides the recovery dialog. Bluetooth events are ignored
 * unless the activity is resumed.
 */
package fr.welmevio.connectedpool.activities;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WFBLActivity extends BaseActivity
{
    protected AlertDialog                   mRecupDialog;
    protected int                           mAlertDlgTitle;
    protected TextView                      mStateTextView;
    protected Handler                       mStatusDetectHandler;
    protected Runnable                      mStatusDetectRunnable;
    protected boolean                       mWarningTold;
    /**
     * A Boolean object, set to true as soon as the key prompt opens and back to false only once
     * the right key is typed.
     */
    protected Boolean                       mbluetoothKeyError = false;
    protected Handler                       communicationHandler;
    protected boolean                       hasBeenRead = false;
    protected boolean                       isFirstStatus;
    protected boolean                       mFirstConnect;
    protected Animation                     animFadein;
    protected Animation                     animFadeout;
    static final    int                     STATUS_DELAY  = 30000;
    private         boolean                 mBatteryReported;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mRecupDialog = null;
        isFirstStatus = true;

        animFadein = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_out);

        // Bound to the application's main looper, so anything posted to it runs on the UI thread,
        // whichever thread posts it.
        communicationHandler = new Handler(App.getInstance().getMainLooper());
        initRunnableStatusDetect();
    }

    protected void initGUID()
    {
        mEnteteTextView             = (TextView) findViewById(R.id.enteteTextView);
    }

    protected void initRunnableStatusDetect()
    {
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread when onCreate calls this method.
        mStatusDetectHandler = new Handler();
        mStatusDetectRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                fonctionRunnableStatusDetect();
            }
        };
    }

    @Override
    protected void onPause()
    {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        // A null token removes every pending callback and message on this handler, not just one
        // runnable.
        communicationHandler.removeCallbacksAndMessages(null);
        if (mRecupDialog != null)
        {
            mRecupDialog.hide();
            // Cleared after hiding so later code sees no dialog to reuse.
            mRecupDialog = null;
        }
        super.onPause();
    }

    //********************************************************communication********************************************************
    @Override
    public void bleTimeoutStop()
    {
        showBusy(false);
        BleManager.getInstance().endConnection();

        SoundPlayer.getInstance().playSound(false);
        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
        updateUI();
    }

    protected void showBusy(boolean show)
    {
        if (show)
            App.getInstance().getInfoManager().showProgress(mThisActivity);
        else
            App.getInstance().getInfoManager().hide();
    }

    public void askForKey(final int keyCode, final Product currentDevice)
    {
        mbluetoothKeyError = true;

        // Status detection is stopped while the user types the key and is not restarted by this
        // method.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        // A wrong previous entry leaves cleferronee as the title for this showing; otherwise the
        // title is clefchangeetitre. The reset below makes the next showing fall back to
        // clefchangeetitre unless another wrong entry sets it again.
        if (mAlertDlgTitle != R.string.cleferronee)
            mAlertDlgTitle = R.string.clefchangeetitre;

        showBusy(false);

        final View dialoglayout = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText keyEditText = (EditText) dialoglayout.findViewById(R.id.editText);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getString(mAlertDlgTitle));
        mAlertDlgTitle = R.string.clefchangeetitre;
        dlgBuilder.setMessage(getString(R.string.clefsecuritesaisir));

        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER );
        dlgBuilder.setView(dialoglayout);

        // mKeyInputFilter comes from BaseActivity and limits what can be typed into the key field.
        keyEditText.setFilters(new InputFilter[] { mKeyInputFilter });

        dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Cancelling the key prompt closes the whole activity, because without the key the
                // product cannot be used.
                finish();
            }
        });

        dlgBuilder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);

                String codeStr = keyEditText.getText().toString();
                // The length check short-circuits, so parseInt never sees an empty string. With
                // keyCode 1234, typing 1243 fails the match and the prompt comes back with the
                // wrong-key title.
                if ((codeStr.length() == 0) || (keyCode != Integer.parseInt(codeStr)))
                {
                    mAlertDlgTitle = R.string.cleferronee;
                    // Posting the new prompt lets the current dialog finish dismissing before the
                    // next one is built.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            askForKey(keyCode, currentDevice);
                        }
                    });
                    return;
                }
                mbluetoothKeyError = false;

                // The key is stored on the product before the retry, so the repeated request uses
                // it.
                currentDevice.generalData.setBluetoothKey(keyCode);

                //try again for connection
                showBusy(true);

                // Relay products retry with inventory and the others with readConfiguration, the
                // same split onProductIdentification makes after the security code step.
                if (currentDevice.isRelayProduct())
                    currentDevice.inventory();
                else
                    currentDevice.readConfiguration();
            }
        });

        AlertDialog aDlg = dlgBuilder.show();
        // Not cancelable, so back or an outside tap cannot close it; only Validate or Cancel can.
        aDlg.setCancelable(false);
        if (aDlg.getWindow() != null)
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        aDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        aDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Acts only when the device is already persisted: the inventoried product is saved, and an
     * empty IJC id marks a new radio product that is then added to the user through Networking.
     */
    protected void handleRadioProductFromInventory(Product tempProduct, Product currentDevice)
    {
        if (DataManager.getInstance().isDevicePersisted(currentDevice))
        {
            DataManager.getInstance().saveProduct(tempProduct);

            if (tempProduct.manufacturerData.getIdIJC().isEmpty())
            {
                //new IJC radio product
                Networking.addModuleToUser(tempProduct);
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event)
    {
        // The base class handles the event first even when paused; only the handling below is
        // skipped then.
        super.onBluetoothEvent(event);
        if (!isResumed)
            return;

        switch (event.type)
        {
            case BleManager.BLE_MANAGER_CONNECTED:
                // mContinueCancelAlertDialog comes from BaseActivity; once the link is up it is
                // hidden and the busy indicator takes its place.
                if (BleManager.getInstance().isConnected() && mContinueCancelAlertDialog.isShowing())
                {
                    mContinueCancelAlertDialog.hide();
                    showBusy(true);
                }
                break;

            case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
                showMsgBleTimeout2();
                break;

            default:
                break;
        }
    }

    /**
     * Relays read the security code when reached over Bluetooth and inventory otherwise. Other
     * products read the security code only when connected by Bluetooth directly, with no parent
     * Bluetooth device; one reached through a parent, or not by Bluetooth, goes straight to
     * readConfiguration.
     */
    protected void onProductIdentification(Product _detectedProduct)
    {
        if (_detectedProduct.isRelayProduct())
        {
            //for relays : read security code over bluetooth, inventory otherwise
            if (_detectedProduct.communicationData.isByBluetooth())
                _detectedProduct.readSecurityCode();
            else
                _detectedProduct.inventory();
        }
        else
        {
            //direct bluetooth connection : read security code first
            if (_detectedProduct.communicationData.isByBluetooth() && (_detectedProduct.communicationData.getParentBluetoothDevice() == null))
                _detectedProduct.readSecurityCode();
            else
                _detectedProduct.readConfiguration();
        }
    }

    /**
     * Empty here; subclasses override it with the work run by mStatusDetectRunnable.
     */
    protected void fonctionRunnableStatusDetect()
    {
    }

    //Actions
    public void onClickTransmit(View view)
    {
    }

    protected void updateUI()
    {
    }
}
