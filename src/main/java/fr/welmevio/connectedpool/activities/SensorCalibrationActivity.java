/*
 * Runs a step-by-step probe calibration wizard for the connected pool's MAS module and can finish
 * by registering the pool's modules with the user's account. onCreate builds the ordered list of
 * CalibrationStep entries and reads inputIndex and fromInstallation. The button then acts on the
 * current step's action: it advances, connects over Bluetooth, starts calibration, or ends the
 * wizard. Product and Bluetooth events arrive on the main thread and drive the rest: connection
 * results, scheduled sensor reads, a sliding-window stability check, the calibrate command and the
 * final success or error popup. updateUI redraws the header, title, animation and button from the
 * `step` index after every change.
 */
package fr.welmevio.connectedpool.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.Worker;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every screen change goes through `step`, which indexes calibrationSteps. readHandler lives only
 * between onResume and onPause.
 */
public class SensorCalibrationActivity extends WFBLActivity {
    private Button button;
    private ArrayList<CalibrationStep> calibrationSteps;
    /**
     * Index into calibrationSteps. The button or product events only ever increment it, and
     * onCreate resets it to 0.
     */
    int step;
    private CurvesView curvesView;
    private boolean fromInstallation;
    /**
     * Position of the calibrated probe in getMAS().inputsData.mInputs. It is passed to
     * sensorPreFeed, readSensorValue and calibrate, and it is saved across recreation.
     */
    private int inputIndex;
    private Input input;
    /**
     * Created in onResume and set to null in onPause. Read-scheduling code checks for null so that
     * no read is posted while the activity is paused.
     */
    private Handler readHandler;
    /**
     * Counts accepted readings since the last reset. At 120 readings the attempt is abandoned and
     * the probe pre-feed is stopped.
     */
    private int numberOfReadings;
    /**
     * Sliding window of the most recent raw readings, capped at 20. When a pre-feed stops, a full
     * window tells success apart from a timeout.
     */
    private ArrayList<Integer> consecutiveValues;

    /**
     * One wizard screen: the text shown, an optional Lottie animation resource, a fallback
     * drawable, and what the button does on this screen.
     */
    static class CalibrationStep {
        public enum Action {
            Next,
            Connect,
            Calibrate,
            End
        }

        public String title;
        public int lottieAnimationId;
        public int image;
        public Action action;

        /**
         * Sets lottieAnimationId to 0. updateUI treats 0 as "no animation" and decodes the image
         * drawable instead.
         */
        CalibrationStep(String title, int image, Action action) {
            this(title, 0, image, action);
        }

        CalibrationStep(String title, int lottieAnimationId, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
        }
    }

    public static final int SENSOR_CALIBRATION_ACTIVITY = 4678;
    private AutofitTextView titleTextView;
    private LottieAnimationView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_calibration);

        titleTextView =  findViewById(R.id.titleTextView);
        imageView =  findViewById(R.id.imageView);
        imageView.setRepeatCount(ValueAnimator.INFINITE);
        button =  findViewById(R.id.button);

        // Built again on every onCreate. With a MAS module the list has twelve entries, eleven
        // instructions plus an End screen. Without one it holds only the End screen.
        calibrationSteps = new ArrayList<>();

        if (connectedPool.getMAS() != null) {

                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.unclipTheBottomOfTheConnectedAnalyzer),
                        R.raw.lottie_unclip_the_bottom_of_the_float,
                        R.drawable.unclip_the_bottom_of_the_float,
                        CalibrationStep.Action.Next));
                // The only Connect step. Its button stays disabled until the MAS module is reached
                // by Bluetooth and has a device.
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.keepTheDeviceCloseToTheConnectedAnalyzer),
                        R.raw.lottie_device_close_to_float,
                        R.drawable.device_close_to_float,
                        CalibrationStep.Action.Connect));
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.unscrewTheCapFromTheProbe),
                        R.raw.lottie_unscrew_the_cap_blue,
                        R.drawable.unscrew_the_cap_blue,
                        CalibrationStep.Action.Next));
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.emptyTheCap),
                        R.raw.lottie_empty_the_cap_blue,
                        R.drawable.empty_the_cap,
                        CalibrationStep.Action.Next));
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.drainTheProbeAndTheCap),
                        R.raw.lottie_drain_the_probe_and_the_cap,
                        R.drawable.drain_the_probe_and_the_cap,
                        CalibrationStep.Action.Next));
                // The solution value is formatted into the localized instruction text. It matches
                // the 7.0 target passed to rawValueFrom when calibrating.
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.putSomePhxSolutionInTheCap, "7.01"),
                        R.raw.lottie_put_some_ph_in_the_cap,
                        R.drawable.put_some_ph_in_the_cap,
                        CalibrationStep.Action.Next));
                // The only Calibrate step. The button calls onClickCalibrate, and the step
                // advances only after the success popup is confirmed.
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.screwTheCapOnTheProbe),
                        R.raw.lottie_screw_the_cap_on_the_probe,
                        R.drawable.screw_the_cap_on_the_probe,
                        CalibrationStep.Action.Calibrate));
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.unscrewTheCapFromTheProbe),
                        R.raw.lottie_unscrew_the_cap_green,
                        R.drawable.unscrew_the_cap_green,
                        CalibrationStep.Action.Next));
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.clipTheBottomOfTheConnectedAnalyzer),
                        R.raw.lottie_clip_the_bottom_of_the_float,
                        R.drawable.clip_the_bottom_of_the_float,
                        CalibrationStep.Action.Next));
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.screwTheCoverOfTheConnectedAnalyzer),
                        R.raw.lottie_close_the_float,
                        R.drawable.close_the_float,
                        CalibrationStep.Action.Next));
                calibrationSteps.add(new CalibrationStep(
                        getString(R.string.placeTheConnectedAnalyzerInThePool),
                        R.raw.lottie_float_in_the_pool,
                        R.drawable.float_in_the_pool,
                        CalibrationStep.Action.Next));

                // An empty pool id adds a second line to the final text about waiting for the
                // first data upload. Otherwise only the congratulation text is shown.
                if (connectedPool.getId().isEmpty()) {

                    calibrationSteps.add(new CalibrationStep(
                            getString(R.string.congratulations)
                            + "\n" + getString(R.string.wait1HourForTheFirstDataUpload),
                            R.raw.lottie_tuba_illustration,
                            R.drawable.congratulations,
                            CalibrationStep.Action.End));

                }else {

                    calibrationSteps.add(new CalibrationStep(
                            getString(R.string.congratulations),
                            R.raw.lottie_tuba_illustration,
                            R.drawable.congratulations,
                            CalibrationStep.Action.End));

                }

        } else {

            calibrationSteps.add(new CalibrationStep(
                    getString(R.string.congratulations),
                    R.raw.lottie_tuba_illustration,
                    R.drawable.congratulations,
                    CalibrationStep.Action.End));

        }

        // onSaveInstanceState stores only fromInstallation and inputIndex, so a recreated activity
        // starts again at step 0.
        step = 0;

        // A saved state takes priority over the intent extras. Both paths apply the same bounds
        // check on inputIndex.
        if (savedInstanceState != null) {

            if (connectedPool.getMAS() != null) {
                int index = savedInstanceState.getInt("inputIndex", -1);

                // A missing extra gives -1, and -1 or an index past the inputs array closes the
                // activity. Example: with 3 inputs, only 0, 1 and 2 are accepted. When getMAS() is
                // null, input stays null and no check is made.
                if (index >= 0 && index < connectedPool.getMAS().inputsData.mInputs.length) {
                    inputIndex = index;
                    input = connectedPool.getMAS().inputsData.mInputs[inputIndex];
                }
                else {
                    finish();
                }
            }

            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
        } else if (getIntent() != null && getIntent().getExtras() != null) {

            if (connectedPool.getMAS() != null) {
                int index = getIntent().getIntExtra("inputIndex", -1);

                if (index >= 0 && index < connectedPool.getMAS().inputsData.mInputs.length) {
                    inputIndex = index;
                    input = connectedPool.getMAS().inputsData.mInputs[inputIndex];
                }
                else {
                    finish();
                }
            }

            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action of the current step decides what a tap does. Next advances straight
                // away, while Connect and Calibrate wait for product events to move `step`.
                switch (SensorCalibrationActivity.this.calibrationSteps.get(SensorCalibrationActivity.this.step).action) {
                    case Next:
                        ++SensorCalibrationActivity.this.step;
                        updateUI();
                        break;
                    case Connect:
                        onClickConnect(button);
                        break;
                    case Calibrate:
                        onClickCalibrate(button);
                        break;
                    case End: {
                        // Only an End reached from installation registers anything. Otherwise End
                        // just closes the screen.
                        if (SensorCalibrationActivity.this.fromInstallation) {
                            showBusy(true);
                            // latch starts at 1 and is passed to the three module Workers. It is
                            // counted down once, after all four threads are started. doneSignal
                            // needs three counts, one from each module branch, and is passed to
                            // the pool Worker.
                            final CountDownLatch latch = new CountDownLatch(1);
                            final CountDownLatch doneSignal = new CountDownLatch(3);
                            // Shared across the worker threads. Any module registration failure
                            // sets it so that the pool Worker skips addConnectedPoolToUser.
                            final AtomicBoolean failed = new AtomicBoolean(false);

                            new Thread(new Worker(latch, new Runnable() {
                                @Override
                                public void run() {
                                    // Each module branch counts doneSignal down once. It does so
                                    // at once when the module is absent or getIdIJC() is already
                                    // non-empty, otherwise after its registration succeeds. On
                                    // failure it marks the run as failed, counts down and shows
                                    // the popup, so the pool is not registered in this run.
                                    if (connectedPool.getGateway() != null && connectedPool.getGateway().manufacturerData.getIdIJC().isEmpty()) {
                                        Networking.addModuleToUser(connectedPool.getGateway(), new Runnable() {
                                            @Override
                                            public void run() {
                                                doneSignal.countDown();
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                failed.set(true);
                                                doneSignal.countDown();

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        showBusy(false);
                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));

                                                    }
                                                });

                                            }
                                        });
                                    } else {
                                        doneSignal.countDown();
                                    }
                                }
                            })).start();

                            new Thread(new Worker(latch, new Runnable() {
                                @Override
                                public void run() {
                                    // For the MAS branch, doneSignal counts down only after
                                    // addModuleToUser and then reportInputCalibration both
                                    // succeed. A failure in either call sets failed, counts down
                                    // once and shows the network popup.
                                    if (connectedPool.getMAS() != null && connectedPool.getMAS().manufacturerData.getIdIJC().isEmpty()) {
                                        Networking.addModuleToUser(connectedPool.getMAS(), new Runnable() {
                                            @Override
                                            public void run() {
                                                Networking.reportInputCalibration(input, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        doneSignal.countDown();
                                                    }
                                                }, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        failed.set(true);
                                                        doneSignal.countDown();
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                showBusy(false);
                                                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));

                                                            }
                                                        });

                                                    }
                                                });

                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                failed.set(true);
                                                doneSignal.countDown();

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        showBusy(false);
                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));

                                                    }
                                                });

                                            }
                                        });
                                    } else {
                                        doneSignal.countDown();
                                    }
                                }
                            })).start();

                            new Thread(new Worker(latch, new Runnable() {
                                @Override
                                public void run() {
                                    // Same pattern as the gateway branch, applied to the MPC
                                    // module.
                                    if (connectedPool.getMPC() != null && connectedPool.getMPC().manufacturerData.getIdIJC().isEmpty()) {
                                        Networking.addModuleToUser(connectedPool.getMPC(), new Runnable() {
                                            @Override
                                            public void run() {
                                                doneSignal.countDown();
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                failed.set(true);
                                                doneSignal.countDown();

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        showBusy(false);
                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));

                                                    }
                                                });

                                            }
                                        });
                                    } else {
                                        doneSignal.countDown();
                                    }
                                }
                            })).start();

                            // Each success or failure path in the three branches counts doneSignal
                            // down exactly once, so three counts are needed here.
                            new Thread(new Worker(doneSignal, new Runnable() {
                                @Override
                                public void run() {
                                    // A failure has already shown its popup and cleared the busy
                                    // state, so returning here leaves the user on the End screen
                                    // to try again.
                                    if (failed.get()) return;
                                    Networking.addConnectedPoolToUser(connectedPool, new Runnable() {
                                        @Override
                                        public void run() {

                                            showBusy(false);
                                            Intent intent = new Intent(mThisActivity, MainActivity.class);
                                            // NEW_TASK together with CLEAR_TASK removes this
                                            // wizard and everything beneath it, so Back from
                                            // MainActivity cannot return to it.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();

                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            showBusy(false);
                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));

                                        }
                                    });
                                }
                            })).start();

                            // Called only after all four threads exist, so none of them is
                            // released before the others are set up.
                            latch.countDown();
                        } else {
                            finish();
                        }
                    }
                    break;
                }
            }
        });

        mWarningTold = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView =  findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        // Assigned here and again in initGUID. updateUI later writes the step counter or the
        // setup-complete text into it.
        mEnteteTextView =  findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initGUID();

        // The reading counters start empty and, outside onCreate, are reset only by the timeout
        // and unplugged-probe paths.
        numberOfReadings = 0;
        consecutiveValues = new ArrayList<>();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate ahead of the intent extras. The current step is
        // not saved.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putInt("inputIndex", inputIndex);
    }

    @Override
    protected void initGUID() {

        mEnteteTextView =  findViewById(R.id.enteteTextView);

        // A plain header. updateUI in onResume replaces it with the step counter when a MAS module
        // exists.
        mEnteteTextView.setText(getString(R.string.calibrate));

    }

    public void onResume() {
        super.onResume();

        // The handler must exist before any product event can schedule a read. A fresh one is made
        // on each resume.
        readHandler = new Handler();
        // Redraws the current step after returning, for example from BleDfuActivity or from a
        // dialog.
        updateUI();
        ensureBleIsAvailable();

    }

    @Override
    protected void onPause() {

        // Drops pending readSensorValue runnables so that no read fires while paused. Nulling the
        // field makes the event handlers skip rescheduling.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        Product MAS = connectedPool.getMAS();
        if (MAS != null) {
            // Shows a 1-based counter. Example: step 0 of 12 steps gives "(1/12)", and the End
            // step gives "(12/12)".
            mEnteteTextView.setText(String.format("%s (%d/%d)", getString(R.string.calibrate), step + 1, calibrationSteps.size()));
        } else {
            mEnteteTextView.setText(getString(R.string.networkSetupComplete));
        }

        // The runnable reads `step` when the fade-out finishes, not when updateUI is called. Two
        // quick updates therefore both show the latest step.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(calibrationSteps.get(step).title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Stops and clears the previous animation before loading a new one, so the old
                // frames never stay under the new title.
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);
                if (calibrationSteps.get(step).lottieAnimationId != 0) {
                    // Lottie resources are zip archives stored as raw resources. The composition
                    // is loaded in the background, and the listener starts an endless loop because
                    // repeat count was set to INFINITE in onCreate.
                    LottieCompositionFactory.fromZipStream(
                            new ZipInputStream(getResources().openRawResource(calibrationSteps.get(step).lottieAnimationId)),
                            null
                    ).addListener(new LottieListener<LottieComposition>() {
                        @Override
                        public void onResult(LottieComposition composition) {
                            imageView.setComposition(composition);
                            imageView.playAnimation();
                        }
                    });
                } else {
                    // Decodes the drawable scaled toward the view's current size, taken at the
                    // moment the fade-out ends.
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), calibrationSteps.get(step).image, imageView.getWidth(), imageView.getHeight()));
                }
            }
        });

        switch (calibrationSteps.get(step).action) {
            case Calibrate:
                button.setText(getString(R.string.next));
                // Calibrate and Connect steps exist only when getMAS() was non-null in onCreate,
                // so it is dereferenced here without a check.
                enableView(button, connectedPool.getMAS().communicationData.isByBluetooth() && connectedPool.getMAS().communicationData.getBluetoothDevice() != null);
                break;
            case Connect:
                button.setText(getString(R.string.connect));
                enableView(button, connectedPool.getMAS().communicationData.isByBluetooth() && connectedPool.getMAS().communicationData.getBluetoothDevice() != null);
                break;
            case Next:
                button.setText(getString(R.string.next));
                enableView(button, true);
                break;
            case End:
                button.setText(getString(R.string.begin));
                enableView(button, true);
                break;
        }
    }

    public void onClickCalibrate(View v) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));

        // Shows a progress popup and asks the module to start pre-feeding the probe. The reply
        // comes back as a type 4 ProductEvent carrying sensorPreFeedStarted.
        connectedPool.getMAS().sensorPreFeed(inputIndex, true);
    }

    public void onClickConnect(View v) {

        showBusy(true);

        // The busy indicator stays up until a product event clears it, either type 1 or type 4
        // while on the Connect step.
        connectedPool.getMAS().setupRead();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        // Ignores events while paused or from any product other than this pool's MAS module.
        if (isResumed && event.product.equals(connectedPool.getMAS())) {
            switch (event.type) {
                case 1:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                    break;
                case 3:
                    onProductIdentification(connectedPool.getMAS());
                    break;
                case 4: {
                    // A type 4 event is handled by the current step: on Connect it completes the
                    // connection, and on Calibrate it carries either a pre-feed status or a sensor
                    // reading.
                    switch (calibrationSteps.get(step).action) {
                        case Connect:
                            showBusy(false);

                            // If firmware needs updating, the update popup is shown instead of
                            // advancing. onActivityResult advances once BleDfuActivity returns
                            // RESULT_OK.
                            if (isUpdateAvailable(connectedPool.getMAS())) {
                                showControllerUpdateRequiredPopup(connectedPool.getMAS());
                            } else {
                                ++step;
                                updateUI();
                            }

                            break;
                        case Calibrate: {
                            // Events with this key report a pre-feed start or stop rather than a
                            // reading. The break at the end skips the sample handling below.
                            if (event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
                                if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                                    // The first read is delayed by sensorPreFeedDelay seconds.
                                    // Example: a delay of 30 posts the read 30000 ms later, and a
                                    // missing key reads at once.
                                    if (readHandler != null) {
                                        readHandler.postDelayed(new Runnable() {

                                            // Runnable that reads the value of the calibrated probe
                                            @Override
                                            public void run() {

                                                connectedPool.getMAS().readSensorValue(inputIndex);

                                            }
                                        }, event.body.getInt("sensorPreFeedDelay", 0) * 1000);
                                    }
                                } else {
                                    // After pre-feed stops, a window still holding 20 values means
                                    // the stable path was reached, because the timeout path clears
                                    // the window before stopping. Anything else is reported as an
                                    // unstable value.
                                    if (this.consecutiveValues.size() == 20) {
                                        BleManager.getInstance().endConnection();

                                        SoundPlayer.getInstance().playSound(true);
                                        // Reported without callbacks, so a network failure here
                                        // does not block the success popup.
                                        Networking.reportInputCalibration(input, null, null);
                                        App.getInstance().getInfoManager().showPopupCheck(
                                                mThisActivity,
                                                getString(R.string.inputCalibratedSuccessfully),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ++step;
                                                        updateUI();
                                                    }
                                                });
                                    } else {
                                        BleManager.getInstance().endConnection();
                                        showBusy(false);
                                        showUnstableValuePopup();
                                    }
                                }
                                break;
                            }

                            // The value is read from the Input model after the module's reply
                            // rather than from the event body.
                            int currentValue = input.getCurrentValue();

                            Log.e("Value read", String.valueOf(currentValue));

                            // Integer.MAX_VALUE marks that no value was read. It resets the
                            // counters and reports an unplugged probe.
                            if (currentValue != Integer.MAX_VALUE) {
                                this.consecutiveValues.add(currentValue);
                                ++this.numberOfReadings;

                                // Drops the oldest value so that the window holds the last 20.
                                // Example: the 21st reading removes the 1st.
                                if (this.consecutiveValues.size() > 20)
                                    this.consecutiveValues.remove(0);

                                // Integer.MAX_VALUE marks "not set yet", so the first value in the
                                // window sets both minimum and maximum. Real readings never equal
                                // it because of the check above.
                                int minValue = Integer.MAX_VALUE;
                                int maxValue = Integer.MAX_VALUE;
                                for (int value : consecutiveValues) {
                                    if (minValue == Integer.MAX_VALUE || value < minValue) minValue = value;

                                    if (maxValue == Integer.MAX_VALUE || value > maxValue) maxValue = value;
                                }

                                // Calibrates only with a full window whose spread, converted by
                                // getCalculatedValue, is at most 0.05. Example: readings from 700
                                // to 704 give a raw spread of 4 before conversion.
                                if (this.consecutiveValues.size() == 20 && input.getCalculatedValue(Math.abs(maxValue - minValue)) <= 0.05f) {
                                    // Sends the raw value that this input maps to 7.0, and keeps
                                    // the window so that the later pre-feed stop is treated as
                                    // success.
                                    connectedPool.getMAS().calibrate(inputIndex, input.rawValueFrom(7.0f));

                                } else if (numberOfReadings < 120) {
                                    if (readHandler != null) {
                                        readHandler.postDelayed(new Runnable() {

                                            // Runnable that reads the value of the calibrated probe
                                            @Override
                                            public void run() {

                                                connectedPool.getMAS().readSensorValue(inputIndex);

                                            }
                                        }, 500);
                                    }

                                } else {
                                    // Timeout: clears the window and stops the pre-feed. The
                                    // resulting stop event finds an empty window and shows the
                                    // unstable-value popup.
                                    this.numberOfReadings = 0;
                                    consecutiveValues.clear();
                                    connectedPool.getMAS().sensorPreFeed(inputIndex, false);
                                }
                            } else {
                                this.numberOfReadings = 0;
                                consecutiveValues.clear();
                                // Closes the Bluetooth link and clears the busy state so that the
                                // user can reseat the probe and press the button again.
                                BleManager.getInstance().endConnection();

                                showBusy(false);
                                showProbeUnpluggedPopup();
                            }
                        }
                        break;
                    }
                    break;
                }
                case 6:
                    // A type 6 event stops the probe pre-feed. The stop is then reported as a type
                    // 4 event and settled by the window-size check above.
                    connectedPool.getMAS().sensorPreFeed(inputIndex, false);
                    break;
            }
        }
    }

    private void showUnstableValuePopup() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mThisActivity);
        builder1.setTitle(getString(R.string.calibrationErrorUnstableValueTitle));
        builder1.setMessage(getString(R.string.calibrationErrorUnstableValueDescription));
        builder1.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // getButton is called on the dialog returned by show(), because the buttons exist only
        // once the dialog is shown. The empty listener just lets the tap dismiss the dialog.
        builder1.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void showProbeUnpluggedPopup() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mThisActivity);
        builder1.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        builder1.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        builder1.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder1.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event) {

        // The base class handles the event first. This override only refreshes whether the button
        // is enabled.
        super.onBluetoothEvent(event);

        if (isResumed && event.product.equals(connectedPool.getMAS())) {
            switch (event.type) {
                case 1:
                    // Only Connect and Calibrate steps depend on Bluetooth. Next and End buttons
                    // always stay enabled.
                    if (calibrationSteps.get(step).action == CalibrationStep.Action.Connect || calibrationSteps.get(step).action == CalibrationStep.Action.Calibrate)
                        enableView(button, connectedPool.getMAS().communicationData.isByBluetooth() && connectedPool.getMAS().communicationData.getBluetoothDevice() != null);
                    break;
            }
        }
    }

    /**
     * Fades the view out, runs the content change while the view is hidden, then fades it back in.
     * The runnable runs on the fade-out end callback.
     */
    public static void animatedChange(Context context, final View v, final Runnable runnable) {
        final Animation animOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        animOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                animIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                });
                v.startAnimation(animIn);
            }
        });
        // Content is not changed until the fade-out animation ends, so callers must not rely on
        // the view being updated when this method returns.
        v.startAnimation(animOut);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the current step unchanged.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // Returning successfully from the firmware update moves past the Connect step, the
            // same way the Connect branch does when no update is needed.
            case BleDfuActivity.BLE_DFU_ACTIVITY:
                ++step;
                updateUI();
                break;
        }
    }
}
