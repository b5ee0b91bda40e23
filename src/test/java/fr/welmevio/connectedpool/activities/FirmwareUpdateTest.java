/*
 * Runs the controller firmware update end to end under Robolectric. Each test starts the BLE scene
 * for its devices and signs in through signIn, which creates the cloud account, one module per
 * device and a pool holding them. The test then either opens the device's information screen and
 * checks for an update, or lets the home react to a device already in DFU mode. Waits use runUntil
 * helpers with timeouts. Results are checked on the activity result, on the flashed image against
 * the .bin entry of the app's packaged zip, on the product's reported version and on the cloud
 * module.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.host.AppHost;
import fr.welmevio.connectedpool.host.BleStandIn;
import fr.welmevio.connectedpool.host.CloudStandIn;
import fr.welmevio.connectedpool.host.DfuStandIn;

/**
 * The controllers' firmware update: the check against the version the app carries (device
 * information, calibration), and the update itself through BleDfuActivity, the bootloader switch
 * and the Nordic DFU library's own service, against the BLE, DFU and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "no.nordicsemi.android.dfu.internal", shadows = DfuStandIn.DeviceWorkingDirectory.class)
public class FirmwareUpdateTest {

    private static final String EMAIL = "jane@example.org";
    private static final String PASSWORD = "secret12";

    private AppHost host;
    private CloudStandIn cloud;
    /**
     * Assigned inside each test, since each needs its own set of devices.
     */
    private BleStandIn ble;

    @Before
    public void setUp() {
        host = new AppHost();
        cloud = CloudStandIn.start();
        App.getInstance().setServerUrl(cloud.baseUrl());
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before starting the BLE scene.
        if (ble != null)
            ble.stop();
        cloud.stop();
    }

    @Test
    public void anOutdatedAnalyserIsUpdatedFromItsInformationAndTheCloudGetsTheNewVersion() throws Exception {
        ble = BleStandIn.start(148);
        // 6.1.0 is older than the 6.2.21 the analyser reports once updated.
        BleStandIn.Device analyser = ble.analyser().setSoftware("6.1.0");
        Activity info = deviceInformation(signIn(analyser), analyser);

        AlertDialog popup = checkForUpdate(info);
        assertTrue(texts(popup).toString().contains(info.getString(R.string.updateRequiredTitle)));
        // Confirming the prompt opens BleDfuActivity with the analyser's address in the extra dfu.
        Activity dfu = update(info, popup);
        assertEquals(BleDfuActivity.class, dfu.getClass());
        assertEquals(analyser.getAddress(), dfu.getIntent().getStringExtra("dfu"));

        // the bootloader switch, then the library's service on the device in DFU mode
        assertTrue(BleStandIn.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 30000));
        assertEquals(1, analyser.getBootloaderRequests());
        // Kept before the activity finishes, to check afterwards that the update thread has ended.
        Thread updateThread = ((BleDfuActivity) dfu).getmBlDfu();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Both conditions must hold: progress at 100 and the completed text in the dialog.
        assertTrue(DfuStandIn.runUntil(() -> progress.getProgress() == 100
                && texts(progress).contains(dfu.getString(R.string.updateCompleted)), 30000));
        assertTrue(BleStandIn.runUntil(dfu::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        // the update's dialog and thread end with it
        assertFalse(progress.isShowing());
        // join waits up to five seconds, then isAlive tells whether the thread has ended.
        updateThread.join(5000);
        assertFalse(updateThread.isAlive());

        // The flashed bytes equal the .bin entry of R.raw.lrmas, read by packageImage.
        assertArrayEquals(packageImage(R.raw.lrmas), DfuStandIn.of(analyser).getFlashedImage());
        assertEquals("6.2.21", product(analyser).manufacturerData.getVSoftString());
        // The cloud module, found by serial number, receives the new version asynchronously, hence
        // the ten-second wait.
        assertTrue(AppHost.await(() -> "6.2.21".equals(cloud.findModule(analyser.getSerialNumber()).optString("softwareVersion")), 10000));
    }

    @Test
    public void aPumpControllerAtTheCarriedVersionIsAlreadyUpToDate() throws Exception {
        ble = BleStandIn.start(6, 151);
        BleStandIn.Device pumps = ble.pumpController();
        Activity info = deviceInformation(signIn(ble.gateway(), pumps), pumps);

        AlertDialog popup = checkForUpdate(info);
        String message = texts(popup).toString();
        // The message argument prints the full dialog text on failure; the device's version
        // follows the description in parentheses.
        assertTrue(message, message.contains(info.getString(R.string.controllerAlreadyUpToDateDescription) + " (6.2.2)"));
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // follow returns the same screen, so confirming opens nothing new.
        assertEquals(info, host.follow(info));
        assertEquals(0, pumps.getBootloaderRequests());
    }

    @Test
    public void theCalibrationConnectStepAsksForTheUpdateAndStaysThere() throws Exception {
        ble = BleStandIn.start(148);
        BleStandIn.Device analyser = ble.analyser().setSoftware("6.2.3");
        Activity info = deviceInformation(signIn(analyser), analyser);
        assertTrue(clickText(info.getWindow().getDecorView(), info.getString(R.string.calibrate)));
        Activity calibration = host.follow(info);
        assertEquals(SensorCalibrationActivity.class, calibration.getClass());

        TextView button = calibration.findViewById(R.id.button);
        // The first click moves to the connect step, whose button reads connect, and the second
        // click connects.
        button.performClick();
        assertEquals(calibration.getString(R.string.connect), button.getText().toString());
        button.performClick();
        assertTrue(BleStandIn.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
        assertTrue(texts(ShadowDialog.getLatestDialog()).toString().contains(calibration.getString(R.string.updateRequiredTitle)));
        // The button still reads connect behind the prompt, so the calibration did not move on.
        assertEquals(calibration.getString(R.string.connect), button.getText().toString());
    }

    @Test
    public void anAnalyserThatNeverComesBackInDfuModeEndsTheUpdateInFailure() throws Exception {
        ble = BleStandIn.start(148);
        BleStandIn.Device analyser = ble.analyser().setSoftware("6.1.0");
        Activity info = deviceInformation(signIn(analyser), analyser);
        Activity dfu = update(info, checkForUpdate(info));

        // lost while it restarts in its bootloader
        assertTrue(BleStandIn.runUntil(() -> analyser.getBootloaderRequests() == 1, 30000));
        // Half the restart time into the bootloader restart, the device goes out of reach and is
        // never heard again.
        BleStandIn.runFor(DfuStandIn.RESTART_MS / 2);
        ble.setOutOfReach(analyser.getAddress(), true);
        assertTrue(BleStandIn.runUntil(dfu::isFinishing, 60000));
        // The activity ends with RESULT_DFU_BLE_ERROR and the failed text, and the library's
        // service is never started.
        assertEquals(BleDfuActivity.RESULT_DFU_BLE_ERROR, shadowOf(dfu).getResultCode());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(dfu.getString(R.string.updateFailed)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(0, DfuStandIn.of(analyser).getUpdateCount());
        assertNotEquals("6.2.21", product(analyser).manufacturerData.getVSoftString());
    }

    @Test
    public void aPumpControllerHeardInDfuModeIsSentToTheUpdateAndUpdated() throws Exception {
        ble = BleStandIn.start(6, 151);
        BleStandIn.Device pumps = ble.pumpController();
        // The pump controller is heard in DFU mode before sign-in, so the home must start the
        // update on its own.
        DfuStandIn.of(pumps).start();
        Activity home = signIn(ble.gateway(), pumps);

        // The home starts the next activity without any click.
        assertTrue(BleStandIn.runUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000));
        Activity dfu = host.follow(home);
        assertEquals(BleDfuActivity.class, dfu.getClass());
        assertEquals(pumps.getAddress(), dfu.getIntent().getStringExtra("dfu"));

        // no bootloader switch: straight to the library's service
        assertTrue(DfuStandIn.runUntil(dfu::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        assertEquals(0, pumps.getBootloaderRequests());
        assertArrayEquals(packageImage(R.raw.lrmpc), DfuStandIn.of(pumps).getFlashedImage());
    }

    /** Signs in with an account holding a pool with these devices' modules; returns the home screen. */
    private Activity signIn(BleStandIn.Device... devices) throws Exception {
        cloud.addAccount(EMAIL, PASSWORD);
        JSONArray modules = new JSONArray();
        for (BleStandIn.Device device : devices) {
            // manufacturerType is the device type as two uppercase hex digits, so type 6 gives
            // "06" and type 148 gives "94".
            modules.put(cloud.addModule(EMAIL, new JSONObject().put("serialNumber", device.getSerialNumber())
                    .put("manufacturerType", String.format("%02X", device.getType())).put("name", device.getName()))
                    .getString("id"));
        }
        // The pool holds every module id collected above.
        cloud.addPool(EMAIL, new JSONObject().put("name", "Garden pool").put("modules", modules));
        AppHost.startProcessLifecycle();
        // Launches SignInActivity directly, without going through the splash and login screens.
        Activity signIn = host.launch(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.password)).setText(PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The home is started asynchronously after the sign-in reply.
        assertTrue(AppHost.await(() -> shadowOf(signIn).peekNextStartedActivity() != null, 10000));
        return host.follow(signIn);
    }

    /** The device's information screen, from its row on the account page, once the scan has heard the device. */
    private Activity deviceInformation(Activity home, BleStandIn.Device device) {
        MainActivity main = (MainActivity) home;
        // Selects the last page, the account page, by passing the page count minus one as the item
        // id.
        main.bottomNavigationView.setSelectedItemId(main.mViewPager.getAdapter().getCount() - 1);
        AppHost.idle();
        View list = AccountFragment.getInstance().getView().findViewById(R.id.recyclerView);
        // The forced measure and layout at 1080 by 1920 make the list's rows exist as children for
        // clickText.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Type 148 picks the R.string.myConnectedAnalyzer row, and any other type the
        // R.string.myMpc row.
        assertTrue(clickText(list, home.getString(device.getType() == 148 ? R.string.myConnectedAnalyzer : R.string.myMpc)));
        Activity info = host.follow(home);
        assertEquals(ControllerInformationActivity.class, info.getClass());
        // Waits until the product found by serial number has a BluetoothDevice, so the screen's
        // actions have a device to reach.
        assertTrue(BleStandIn.runUntil(() -> product(device).communicationData.getBluetoothDevice() != null, 10000));
        return info;
    }

    /** "Software update" on the information screen; returns the prompt it ends with. */
    private static AlertDialog checkForUpdate(Activity info) {
        assertTrue(clickText(info.getWindow().getDecorView(), info.getString(R.string.softwareUpdate)));
        // The check ends with an AlertDialog within 30 seconds, either the update prompt or the
        // up-to-date message.
        assertTrue(BleStandIn.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The prompt's "Update" button; returns the screen it opens. */
    private Activity update(Activity info, AlertDialog popup) {
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.follow(info);
    }

    private static Product product(BleStandIn.Device device) {
        // Looks up the app's product for the device by serial number in the DataManager singleton.
        return DataManager.getInstance().getDevice(device.getSerialNumber());
    }

    private static java.util.List<String> texts(Dialog dialog) {
        return AppHost.texts(dialog.getWindow().getDecorView());
    }

    /** The application image of the app's DFU package. */
    private static byte[] packageImage(int raw) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(raw);
             ZipInputStream zip = new ZipInputStream(in)) {
            // Takes the first entry whose name ends in .bin; null comes back if the zip has none.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".bin")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[256];
                    // read returns -1 at the end of the current entry, which ends the copy, at up
                    // to 256 bytes per read.
                    for (int n; (n = zip.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                    return out.toByteArray();
                }
            }
        }
        return null;
    }

    /** Clicks the row (or view) showing that text. */
    private static boolean clickText(View view, String text) {
        // From a TextView whose text matches, walks up the parents to the first view with a click
        // listener and clicks it, so a row's label clicks the row; the result is performClick's.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners())
                    return v.performClick();
            }
        }
        // Otherwise searches the children depth first, and the first match stops the search with
        // true.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
