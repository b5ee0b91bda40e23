/*
 * Runs a Bluetooth LE firmware update for the product whose address arrives in the "dfu" extra,
 * behind a non-cancelable progress dialog. onCreate pauses device scanning and raises the app-wide
 * ongoingDFU flag, then startDfu builds a BLDFU worker that reports its steps back through
 * mDfuHandler. Accepted non-error messages cancel and re-arm a two-minute timeout until the result
 * becomes RESULT_OK. An error step, the end step or the timeout posts endDfu two seconds later,
 * which releases the worker and connection, sets the activity result and finishes. onDestroy
 * repeats the release, restarts scanning and clears the flag.
 */
package fr.welmevio.connectedpool.activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.NumberFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleDfuActivity extends BaseActivity {
    public static final int BLE_DFU_ACTIVITY = 4641;
    private static final int GPS_REQ = 5555;

    /**
     * Result code used when BLDFU cannot be built or a step reports failure; once set, mDfuHandler
     * ignores all later messages.
     */
    public static final int RESULT_DFU_BLE_ERROR = 1;
    private BLDFU mBlDfu;
    private Product mProduct;
    /**
     * Last percentage reported by step 9 or forced by step 8; only a value of exactly 100 lets
     * step 11 count as success.
     */
    private int mProgress;
    private int mCurrentPart;
    private int mTotalParts;
    /**
     * Starts as RESULT_CANCELED in startDfu and is passed to setResult by endDfu; RESULT_OK or
     * RESULT_DFU_BLE_ERROR freezes the handler.
     */
    private int mResultCode;
    /**
     * Optional firmware source read from the "custom" bundle and handed to BLDFU; both stay null
     * when that bundle is absent.
     */
    private String customPath;
    private Uri customUri;
    private ProgressDialog mProgressDialog;

    /**
     * Schedules the delayed end and timeout runnables, so onDestroy and endDfu can cancel them by
     * reference.
     */
    private Handler mEndDfuHandler;
    private Runnable mEndDfuRunnable;
    private Runnable mTimeoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STOP scanning other devices
        BLE_Scanner.getInstance().stopBLEScanDevices();
        App.getInstance().ongoingDFU = true;
        // Built before the extras check so onDestroy can call removeCallbacks even when onCreate
        // finishes early.
        mEndDfuHandler = new Handler();
        mEndDfuRunnable = new Runnable() {
            public void run() {
                endDfu();
            }
        };
        mTimeoutRunnable = new Runnable() {
            public void run() {
                timeout();
            }
        };

        //noinspection ConstantConditions
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        } else {
            Bundle custom_ = getIntent().getExtras().getBundle("custom");
            if (custom_ != null) {
                customPath = custom_.getString("path");
                customUri = custom_.getParcelable("uri");
            }
            mProduct = DataManager.getInstance().getDeviceWithAddress(getIntent().getExtras().getString("dfu"));
            if (mProduct == null) {
                finish();
                return;
            }
        }

        // Check if Bluetooth is enabled
        ensureBleIsAvailable();

        startDfu();

    }


    @Override
    protected void onDestroy() {
        // Pending runnables are removed first so neither endDfu nor timeout runs against a
        // destroyed activity.
        mEndDfuHandler.removeCallbacks(mTimeoutRunnable);
        mEndDfuHandler.removeCallbacks(mEndDfuRunnable);
        if (getmBlDfu() != null) {
            getmBlDfu().finish();
            setmBlDfu(null);
            BleManager.getInstance().endConnection();
        }
        // Resumes the scan stopped in onCreate; this runs on every exit path, including the early
        // finish.
        BLE_Scanner.getInstance().startBLEScanDevices();
        App.getInstance().ongoingDFU = false;
        super.onDestroy();
    }


    /**
     * Dialog starts indeterminate with the product name as title; max 100 lets setProgress take a
     * plain percentage, and the null formats hide the number and percent text until progress
     * arrives.
     */
    private void setWidgets() {
        if (mThisActivity != null) {
            mProgressDialog = new ProgressDialog(mThisActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            updateProgressTitle(mProduct.generalData.getName());
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setProgressPercentFormat(null);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.connecting));
            mProgressDialog.show();
        }
    }

    private void updateProgressTitle(String message) {
        if (mThisActivity != null) {
            mProgressDialog.setTitle(message);
        }
    }

    /**
     * Inserts the separator after every second character except the last, e.g. "A1B2C3D4E5F6"
     * gives "A1:B2:C3:D4:E5:F6"; an odd length like "ABC" gives "AB:C", and an empty string
     * returns "".
     */
    private String macAdrWithSeparator(String macAdr, char separator) {
        String macAdrClean = "";

        if (macAdr.length() != 0) {
            for (int i = 0; i < macAdr.length() - 1; i++) {
                macAdrClean += macAdr.charAt(i);

                if ((i + 1) % 2 == 0) {
                    macAdrClean += separator;
                }
            }
            macAdrClean += macAdr.charAt(macAdr.length() - 1);
        }

        return macAdrClean;
    }

    /**
     * Releases the worker and BLE connection before finishing, and cancels both runnables so
     * neither fires twice.
     */
    private void endDfu() {
        if (getmBlDfu() != null) {
            getmBlDfu().finish();
            setmBlDfu(null);
        }
        BleManager.getInstance().endConnection();

        mEndDfuHandler.removeCallbacks(mTimeoutRunnable);
        mEndDfuHandler.removeCallbacks(mEndDfuRunnable);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        setResult(mResultCode);
        finish();
    }

    /**
     * setWidgets runs first so the dialog exists before BLDFU can send messages that update it.
     */
    private void startDfu() {

        setWidgets();

        try {
            mProgress = 0;
            if (getmBlDfu() != null) {
                getmBlDfu().finish();
                setmBlDfu(null);
            }
            mResultCode = RESULT_CANCELED;
            String address = mProduct.manufacturerData.getBleAddress();
            // An address without colons is reformatted and written back into the product before
            // BLDFU is built with it.
            if (!address.contains(":")) {
                address = macAdrWithSeparator(mProduct.manufacturerData.getBleAddress(), ':');
            }
            mProduct.manufacturerData.setBleAddress(address);
            setmBlDfu(new BLDFU(App.getInstance(), this, mProduct, mDfuHandler, customPath, customUri));


        } catch (Exception e) {
            // Any exception from the address handling or the BLDFU constructor ends here: failure
            // title, finish in two seconds, and no timeout is armed.
            mResultCode = RESULT_DFU_BLE_ERROR;
            updateProgressTitle(getString(R.string.updateFailed));
            // finish activity after 2 seconds
            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2 * 1000);
            return;
        }

        // timeout
        mEndDfuHandler.postDelayed(mTimeoutRunnable, 2 * 60 * 1000);
    }

    /**
     * mResultCode is left unchanged, so the activity normally returns RESULT_CANCELED after a
     * timeout.
     */
    private void timeout() {
        // in case of timeout, show failure even if received progress 100 for DfuServeur
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressTitle(getString(R.string.updateFailed));
            }
        });

        // finish activity after 2 seconds
        //noinspection ConstantConditions
        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2 * 1000);
    }


    /**
     * Handler() binds to the looper of the thread creating the activity; messages are dropped when
     * the activity is gone, not resumed, or the outcome is already decided.
     */
    protected Handler mDfuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mThisActivity == null || !isResumed || mResultCode == RESULT_DFU_BLE_ERROR || mResultCode == RESULT_OK)
                return;
            // Step status: any value other than 1 is treated as a failure, whatever msg.what is.
            final int etape = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT");

            // when receiving a new message, stop last timeout
            mEndDfuHandler.removeCallbacks(mTimeoutRunnable);

            // The error path returns before the end of the method, so no new timeout is armed
            // after a failure.
            if (etape != 1) {
                // if error
                mResultCode = RESULT_DFU_BLE_ERROR;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressTitle(getString(R.string.updateFailed));
                    }
                });

                // finish activity after 2 seconds
                mEndDfuHandler.postDelayed(mEndDfuRunnable, 2 * 1000);

                return;
            }

            switch (msg.what) {
                // Step 10 puts the dialog back in connecting mode, then falls through to the break
                // shared with steps 2 and 3.
                case 10:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuAdvI();
                        }
                    });
                case 2:
                case 3:

                    break;
                // Step 5 switches the dialog to determinate mode with the updating message.
                case 5:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuStart();
                        }
                    });

                    break;
                // Step 9 carries the percentage within the current part plus the part index and
                // count, stored for the UI update.
                case 9: {
                    int progress = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE");
                    int current_part = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2");
                    int total_parts = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3");
                    mProgress = progress;
                    mCurrentPart = current_part;
                    mTotalParts = total_parts;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuProgression(mProgress, mCurrentPart, mTotalParts);
                        }
                    });

                    break;
                }
                // Step 11 ends the update; a run that stopped short of 100% finishes with
                // RESULT_CANCELED and shows the failure text.
                case 11: {
                    // success only if progress reached 100%
                    if (mProgress == 100) {
                        mResultCode = RESULT_OK;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuEnd();
                        }
                    });

                    // finish activity after 2 seconds
                    mEndDfuHandler.postDelayed(mEndDfuRunnable, 2 * 1000);

                    break;
                }
                // Step 8 forces 100%, which later lets step 11 report success, then falls through
                // to default.
                case 8:
                    mProgress = 100;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressOnDfuProgression(mProgress);
                        }
                    });

                default:
                    break;
            } // switch

            // follow up has not ended: add a timeout
            if (mResultCode != RESULT_OK) {
                mEndDfuHandler.postDelayed(mTimeoutRunnable, 2 * 60 * 1000);
            }
        }
    };

    private void updateProgressOnDfuStart() {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage(getString(R.string.updating));
    }

    private void updateProgressOnDfuProgression(int progress) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgress(progress);
    }

    private void updateProgressOnDfuProgression(int progress, int current_part, int total_parts) {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        if (total_parts > 1) {
            // Maps the part percentage onto the whole update with integer division, e.g. 50% of
            // part 2 of 4 gives 50/4 + 1*100/4 = 12 + 25 = 37, shown with the label "2/4".
            progress = (progress / total_parts) + (current_part - 1) * 100 / total_parts;
            mProgressDialog.setProgressNumberFormat(String.valueOf(current_part) + "/" + String.valueOf(total_parts)
            );
        }
        mProgressDialog.setProgress(progress);
    }

    private void updateProgressOnDfuAdvI() {
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
    }

    /**
     * Shows completed only when step 11 set RESULT_OK; otherwise the failure message replaces the
     * progress text.
     */
    private void updateProgressOnDfuEnd() {
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setProgressNumberFormat(null);
        if (mResultCode == RESULT_OK) {
            mProgressDialog.setMessage(getString(R.string.updateCompleted));
        } else {
            mProgressDialog.setMessage(getString(R.string.updateFailed));
        }
    }

    public void setmBlDfu(BLDFU mBlDfu) {
        this.mBlDfu = mBlDfu;
    }

    public BLDFU getmBlDfu() {
        return mBlDfu;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        if (!this.isResumed) {
            return;
        }
    }

}
