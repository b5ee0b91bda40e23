/*
 * Drives the app's installation screens end to end under Robolectric, with `cloud` answering the
 * app's requests and `ble` playing the nearby devices. Each test signs up, signs in or starts from
 * the splash screen, then moves between activities through `push`, `follow`, `latest` and `end`,
 * which keep their own stack of controllers and step each one through the lifecycle as the system
 * would. Views are found and clicked by their visible text. Time moves either by running the app's
 * clock or by waiting on real threads, so each helper uses the one that matches the work it waits
 * for. `setUp` must set the server URL before any screen starts, and `tearDown` stops both hosts
 * so that each test begins with fresh devices and accounts.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.host.AppHost;
import fr.welmevio.connectedpool.host.BleStandIn;
import fr.welmevio.connectedpool.host.CloudStandIn;

/**
 * The installation of a pool through the app's screens, against the cloud and BLE stand-ins: the
 * scan and the prompts that make BLE usable, the new pool form, the gateway, its network
 * settings, the analyser and the pump controller, the guided pH calibration, the end of the
 * installation and the device pages. BLE runs on the app's clock (BleStandIn.runUntil), the
 * cloud on real threads (AppHost.await).
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationJobsTest {

    /**
     * The sign-up form, the sign-in form and every account the cloud creates use these
     * credentials. The customer record from `setUp` is filed under the same email, which is how
     * the new pool form's lookup finds it.
     */
    private static final String EMAIL = "jane@example.org";
    private static final String PASSWORD = "secret42";

    /**
     * Both are rebuilt in each `setUp` and stopped in `tearDown`, so no device pairing, key or
     * cloud record carries over from one test to the next.
     */
    private CloudStandIn cloud;
    private BleStandIn ble;

    @Before
    public void setUp() throws Exception {
        new AppHost();
        cloud = CloudStandIn.start();
        // The cloud's URL is set before any screen runs, so every request made during the test
        // reaches this instance.
        App.getInstance().setServerUrl(cloud.baseUrl());
        ble = BleStandIn.start();
        // Coarse location is granted by default so the scan can run. The permission test revokes
        // it to walk through the prompts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The customer record supplies the model and the coordinates. The pool form test expects
        // both to be filled before the user touches anything.
        cloud.addCustomer("C-1001", EMAIL, new JSONObject().put("model", "Azur 8x4")
                .put("address", "12 rue des Pins, Nantes").put("latitude", 47.2).put("longitude", -1.55));
        // This runs last, once the hosts and the customer exist. The foreground test relies on it:
        // `isInForeground` only changes when the screens start and stop.
        AppHost.startProcessLifecycle();
    }

    @After
    public void tearDown() {
        ble.stop();
        cloud.stop();
    }

    @Test
    public void theAppScansForNearbyDevicesWhileInTheForeground() {
        start(new Intent(app(), SplashActivity.class));
        // Waits on the app's clock for the scan to report all three devices (gateway, analyser and
        // pump controller) before reading what each advertisement carried.
        assertTrue(BleStandIn.runUntil(() -> nearby().size() == 3, 3000));
        Product gateway = DataManager.getInstance().getDeviceWithAddress(ble.gateway().getAddress());
        assertEquals(6, gateway.manufacturerData.getType());
        assertEquals("BOX-A1B2C3", gateway.generalData.getName());
        assertEquals(CommunicationData.BluetoothMode.I, gateway.communicationData.bluetoothMode);
        assertEquals(148, DataManager.getInstance().getDeviceWithAddress(ble.analyser().getAddress()).manufacturerData.getType());

        // the last screen goes: in the background the scan stops and the list empties
        latest(false).pause().stop();
        assertTrue(BleStandIn.runUntil(() -> !App.getInstance().isInForeground, 2000));
        // Runs 21 s of the app's clock after the foreground flag drops, then checks that no LE
        // scan is still registered and the nearby list is empty.
        BleStandIn.runFor(21000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertTrue(nearby().isEmpty());
    }

    @Test
    public void bleIsMadeUsableByAskingLocationThenGpsThenBluetooth() throws Exception {
        // Turns off all three requirements (permission, GPS and Bluetooth), so the help screen
        // must ask for each in turn.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        cloud.addAccount(EMAIL, PASSWORD);
        // With Bluetooth off, `fillPoolForm` skips waiting for the gateway row, since it cannot
        // appear yet.
        Activity help = fillPoolForm(signInWithoutPool());

        assertEquals(123, shadowOf(help).getLastRequestedPermission().requestCode);
        // the system's permission dialog covers the screen; the user allows
        ActivityController<? extends Activity> screen = latest(false);
        screen.pause();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        help.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        screen.resume();
        // `endsWith` is used because the dialog's first text holds more before the question.
        assertTrue(dialogTexts().get(0).endsWith("Do you want to turn on location?"));
        confirm();
        // The location settings screen belongs to the system, so `follow` leaves its intent in the
        // queue and the test takes it here.
        ShadowActivity.IntentForResult settings = shadowOf(help).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // in the location settings the user turns GPS on, then comes back
        screen.pause().stop();
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(help).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        screen.restart().resume();
        // After the GPS check passes, the help screen starts `AskBleActivity`, and `follow` pushes
        // it.
        Activity askBle = follow();
        assertTrue(askBle instanceof AskBleActivity);
        // the system asks to turn Bluetooth on; the user accepts
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app()).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Request code 1 is what `AskBleActivity` is answered on. It must then finish with OK, so
        // that `follow` ends it and resumes the help screen.
        shadowOf(askBle).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(askBle).getResultCode());
        assertEquals(help, follow());
        assertTrue(listed(help, ble.gateway().getName()));
    }

    @Test
    public void newPoolFormLooksTheCustomerUpAndMarksMissingFields() {
        cloud.addAccount(EMAIL, PASSWORD);
        Activity form = signInWithoutPool();
        ConnectedPool pool = ((BaseActivity) form).connectedPool;
        assertEquals("Azur 8x4", pool.getPoolModel());
        assertTrue(pool.isLocationSet());
        // Collects the title of each row. Rows with no `titleTextView` add nothing, so the
        // expected list holds only the field rows.
        List<String> titles = new ArrayList<>();
        RecyclerView list = form.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(list, i).findViewById(R.id.titleTextView);
            if (title != null)
                titles.add(title.getText().toString());
        }
        assertEquals(Arrays.asList("Model", "Type", "Volume", "Stabilizer rate", "Filtering", "Cover", "Water treatment",
                "pH correction", "Heating system", "Location"), titles);

        // Done is pressed with Type and the other fields still empty, so the form warns instead of
        // moving on.
        click(form, "Done");
        assertEquals("Incomplete pool setup", dialogTexts().get(0));
        confirm();
        assertEquals("Required field", info(form, "Type").getError());
        assertEquals(null, info(form, "Model").getError());
        // Nothing was started, so the form stays in place until every required row is set.
        assertEquals(null, started());

        Activity help = fillPoolForm(form);
        assertTrue(help instanceof HelpBlActivity);
        // The gateway search is told type 6, the same manufacturer type the scan test reads from
        // the gateway.
        assertEquals(6, help.getIntent().getIntExtra("fr.welmevio.solemwf.type", 0));
        // `fillPoolForm` picks item 1 of each menu, which gives Outdoor for Type and 45 for the
        // volume typed in.
        assertEquals(ConnectedPool.InstallationType.Outdoor, pool.getInstallationType());
        assertEquals(45, pool.getVolume(), 0);
    }

    @Test
    public void addingTheGatewayReadsItsSetupAndInventory() {
        // The pump controller is paired before sign-in, so reading the gateway's inventory finds
        // it as a child.
        ble.pair(ble.gateway(), ble.pumpController());
        cloud.addAccount(EMAIL, PASSWORD);
        Activity help = fillPoolForm(signInWithoutPool());
        // The gateway search shows three numbered steps. The fourth step and the analyser only
        // appear in the later analyser search.
        assertTrue(texts(help).containsAll(Arrays.asList("1.", "2.", "3.", "Select the box", ble.gateway().getName())));
        assertFalse(texts(help).contains("4.") || texts(help).contains(ble.analyser().getName()));

        click(help, ble.gateway().getName());
        // Connecting to the gateway and reading its setup run on the app's clock, given up to 5 s.
        Activity net = awaitNext(5000);
        assertTrue(net instanceof NetworkSettingsActivity);
        assertTrue(net.getIntent().getBooleanExtra("fromInstallation", false));
        ConnectedPool pool = ((BaseActivity) net).connectedPool;
        assertEquals(ble.gateway().getSerialNumber(), pool.getGateway().manufacturerData.getSN());
        // Adding the gateway sets its clock and takes it out of install mode.
        assertTrue(ble.gateway().isClockSet());
        assertFalse(ble.gateway().isInstallMode());
        // the inventory: the pump controller paired with the gateway joins the pool
        assertEquals(ble.pumpController().getSerialNumber(), pool.getMPC().manufacturerData.getSN());
        assertEquals(ble.gateway().getSerialNumber(), pool.getMPC().generalData.getParentSN());
        // Only the paired pump controller joins. The analyser is not yet in the pool.
        assertEquals(null, pool.getMAS());
    }

    @Test
    public void networkSettingsAreWrittenManuallyAndReadBack() throws Exception {
        // The pool already exists, so the device page is reached from the home's account page
        // rather than through the installation.
        existingPool();
        Activity box = openAccountRow(signInToHome(), "My box");
        click(box, "Network settings");
        Activity net = follow();
        // Waits until no busy indicator is showing, meaning the settings have been read from the
        // gateway.
        assertTrue(BleStandIn.runUntil(() -> !busy(), 3000));
        // Entries 3 to 6 of the screen's texts are the two switch rows with their values.
        assertEquals(Arrays.asList("IP setup", "Automatic", "DNS", "Automatic"), texts(net).subList(3, 7));

        // Flips the first switch row. The gateway is then expected to leave automatic IP and take
        // the address typed next.
        toggle(net, 0);
        clickRow(net, "IP address");
        EditText field = latestDialog().findViewById(R.id.editText);
        assertEquals("192.168.1.40", field.getText().toString());
        // The field is emptied first so the typed keys replace the value read from the gateway.
        field.setText("");
        type(field, "192.168.1.5x0");
        assertEquals("192.168.1.50", field.getText().toString());
        confirm();
        toggle(net, 1);
        clickRow(net, "DNS server 1");
        ((EditText) latestDialog().findViewById(R.id.editText)).setText("9.9.9.9");
        confirm();
        click(net, "Done");
        // Done writes the settings over BLE, and the screen finishes once the write is done.
        assertTrue(BleStandIn.runUntil(() -> net.isFinishing(), 5000));
        assertFalse(ble.gateway().isIpAutomatic());
        assertEquals("192.168.1.50", ble.gateway().getIpAddress());
        assertFalse(ble.gateway().isDnsAutomatic());
        assertEquals("9.9.9.9", ble.gateway().getDnsServer1());
        assertEquals(cloud.baseUrl().replace("http://", ""), ble.gateway().getWebUrl());

        // back on the device page, the settings are read again from the gateway
        assertEquals(box, follow());
        click(box, "Network settings");
        Activity again = follow();
        assertTrue(BleStandIn.runUntil(() -> !busy(), 3000));
        assertEquals("192.168.1.50", info(again, "IP address").getText().toString());
        assertEquals("9.9.9.9", info(again, "DNS server 1").getText().toString());
    }

    @Test
    public void addingTheAnalyserPairsItWithTheGatewayThenOpensTheCalibration() {
        cloud.addAccount(EMAIL, PASSWORD);
        Activity help = writeNetwork(toNetworkSettings());
        // The analyser search is told type 148, the manufacturer type the scan test reads from the
        // analyser.
        assertEquals(148, help.getIntent().getIntExtra("fr.welmevio.solemwf.type", 0));
        assertTrue(listed(help, ble.analyser().getName()));
        assertTrue(texts(help).containsAll(Arrays.asList("1.", "2.", "3.", "4.", "Select the connected analyzer")));
        assertFalse(texts(help).contains(ble.gateway().getName()));

        click(help, ble.analyser().getName());
        // Pairing the analyser through the gateway and reading it run on the app's clock, given up
        // to 10 s.
        Activity cal = awaitNext(10000);
        assertTrue(cal instanceof SensorCalibrationActivity);
        assertTrue(cal.getIntent().getBooleanExtra("fromInstallation", false));
        // paired through the gateway, on both sides
        assertEquals(ble.gateway().getSerialNumber(), ble.analyser().getParentSerialNumber());
        assertTrue(ble.gateway().getPairedSerialNumbers().contains(ble.analyser().getSerialNumber()));
        ConnectedPool pool = ((BaseActivity) cal).connectedPool;
        assertEquals(ble.analyser().getSerialNumber(), pool.getMAS().manufacturerData.getSN());
        assertEquals(ble.gateway().getSerialNumber(), pool.getMAS().generalData.getParentSN());
        // nothing is registered before the end of the installation
        assertTrue(cloud.modulesOf(EMAIL).isEmpty());
    }

    @Test
    public void addingThePumpControllerToAnInstalledPoolRegistersItAndOpensTheHome() throws Exception {
        existingPool();
        // The existing pool has a gateway and an analyser but no pump controller, which is why the
        // account page offers this row.
        Activity help = openAccountRow(signInToHome(), "Add a pump controller");
        assertEquals(151, help.getIntent().getIntExtra("fr.welmevio.solemwf.type", 0));
        assertTrue(listed(help, ble.pumpController().getName()));
        assertTrue(texts(help).contains("Select the pump controller"));

        click(help, ble.pumpController().getName());
        // The 20 s covers the pairing on the app's clock as well as the registration that follows.
        Activity home = awaitNext(20000);
        assertTrue(home instanceof MainActivity);
        assertEquals(ble.gateway().getSerialNumber(), ble.pumpController().getParentSerialNumber());
        JSONObject pump = cloud.findModule(ble.pumpController().getSerialNumber());
        assertNotNull(pump);
        // The pool's modules array is checked as text for the new module's id.
        assertTrue(cloud.poolsOf(EMAIL).get(0).getJSONArray("modules").toString().contains(pump.getString("id")));
        assertEquals(ble.pumpController().getSerialNumber(), ((BaseActivity) home).connectedPool.getMPC().manufacturerData.getSN());
    }

    @Test
    public void guidedPhCalibrationIsWrittenToTheAnalyserAndReported() throws Exception {
        Activity cal = openCalibration();
        // Seven presses take the guide from its first step to step 8 of 12, by which point the pH
        // input has been written.
        press(cal, 7);
        assertEquals("Calibrate (8/12)", texts(cal).get(1));
        BleStandIn.SensorInput ph = ble.analyser().getInputs().get(1);
        assertTrue(ph.isCalibrated());
        // the value the probe settled on (7.30) now reads 7.00
        assertEquals(700, ph.value + ph.getCalibrationOffset());
        assertFalse(ph.isPreFeedRunning());
        // The report goes to the cloud on real threads, so this waits with `AppHost.await`. The
        // cloud files it under input index 2.
        assertTrue(AppHost.await(() -> input(ble.analyser().getSerialNumber(), 2).has("lastCalibratedAt"), 10000));
        // Four more presses reach the last step, whose button closes the calibration.
        press(cal, 4);
        cal.findViewById(R.id.button).performClick();
        assertTrue(cal.isFinishing());
    }

    @Test
    public void calibrationStopsOnAnUnstableOrUnpluggedProbe() throws Exception {
        Activity cal = openCalibration();
        ble.analyser().setUnstable(true);
        // Six presses lead to step 7 of 12. The button click then starts the measurement that
        // fails.
        press(cal, 6);
        cal.findViewById(R.id.button).performClick();
        // The stability check runs on the app's clock and may take long, so up to 90 s is allowed.
        assertTrue(BleStandIn.runUntil(() -> alertShowing(), 90000));
        assertEquals("Unstable value", dialogTexts().get(0));
        assertFalse(ble.analyser().isCalibrated(1));
        assertFalse(ble.analyser().getInputs().get(1).isPreFeedRunning());
        confirm();

        // `setUnstable` returns the device, so the next condition can be chained on the same line.
        ble.analyser().setUnstable(false).setProbeUnplugged(true);
        cal.findViewById(R.id.button).performClick();
        assertTrue(BleStandIn.runUntil(() -> alertShowing(), 20000));
        assertEquals("Probe unplugged", dialogTexts().get(0));
        assertFalse(ble.analyser().isCalibrated(1));
        // The failed measurement does not move the guide on; it stays on step 7 of 12.
        assertEquals("Calibrate (7/12)", texts(cal).get(1));
    }

    @Test
    public void installationFromSignUpEndsOnTheHomeOfTheNewPool() throws Exception {
        // a box set up beforehand: out of install mode, with a key, the pump controller paired
        ble.gateway().setInstallMode(false).setKey(1234);
        // Pairing in advance means the gateway's inventory brings the pump controller into the new
        // pool without a separate step.
        ble.pair(ble.gateway(), ble.pumpController());
        click(start(new Intent(app(), SplashActivity.class)), "Sign up");
        Activity form = follow();
        // `fields` and `values` are read in parallel by index, so they must keep the same order
        // and length.
        int[] fields = {R.id.register_form_first_name, R.id.register_form_last_name, R.id.register_form_email,
                R.id.register_form_password, R.id.register_form_waterair_customer_number, R.id.register_form_mobile_phone};
        String[] values = {"Jane", "Martin", EMAIL, PASSWORD, "C-1001", "0601020304"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        form.findViewById(R.id.validate_button).performClick();
        // Account creation is a cloud request on real threads, so the wait is `AppHost.await`, not
        // the app's clock.
        assertTrue(AppHost.await(() -> alertShowing(), 10000));
        assertEquals("Account created", dialogTexts().get(0));
        confirm();
        Activity poolForm = follow();
        // The customer lookup fills the model asynchronously, and the form is filled only after it
        // shows.
        assertTrue(AppHost.await(() -> findText(poolForm, "Azur 8x4") != null, 10000));

        Activity help = fillPoolForm(poolForm);
        click(help, ble.gateway().getName());
        Activity analyserSearch = writeNetwork(awaitNext(5000));
        // The return value is ignored. The call only runs the clock until the analyser appears.
        listed(analyserSearch, ble.analyser().getName());
        click(analyserSearch, ble.analyser().getName());
        Activity cal = awaitNext(10000);
        // Eleven presses reach the last step. Its button ends the installation, and the
        // registration that follows is awaited on real threads.
        press(cal, 11);
        cal.findViewById(R.id.button).performClick();
        Activity home = awaitCloud(5000);

        assertTrue(home instanceof MainActivity);
        List<JSONObject> pools = cloud.poolsOf(EMAIL);
        assertEquals(1, pools.size());
        assertEquals(pools.get(0).getString("id"), ((BaseActivity) home).connectedPool.getId());
        JSONArray modules = pools.get(0).getJSONArray("modules");
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < modules.length(); i++)
            serials.add(modules.getJSONObject(i).getString("serialNumber"));
        // Sets are compared, so the order the cloud lists the modules in does not matter.
        assertEquals(new HashSet<>(Arrays.asList(ble.gateway().getSerialNumber(), ble.analyser().getSerialNumber(),
                ble.pumpController().getSerialNumber())), new HashSet<>(serials));
        // The key set on the box before the installation is stored in the cloud's gateway record.
        assertEquals(1234, cloud.findModule(ble.gateway().getSerialNumber()).getInt("securityKey"));
        assertTrue(input(ble.analyser().getSerialNumber(), 2).has("lastCalibratedAt"));
    }

    @Test
    public void deviceInformationShowsEachDeviceWithItsActions() throws Exception {
        existingPool();
        Activity home = signInToHome();
        Activity box = openAccountRow(home, "My box");
        assertTrue(texts(box).containsAll(Arrays.asList("My box", "Default name", "Network settings")));
        // The gateway's page has no software update row, unlike the analyser's page.
        assertFalse(texts(box).contains("Software update"));
        // `follow` ends the finished device page and resumes the home for the next row.
        box.finish();
        assertEquals(home, follow());

        Activity analyser = openAccountRow(home, "My connected analyzer");
        assertTrue(texts(analyser).containsAll(Arrays.asList("My connected analyzer", "Calibrate", "Software update")));
        click(analyser, "Software update");
        assertTrue(BleStandIn.runUntil(() -> alertShowing(), 5000));
        // Entry 1 is the dialog's message, which reports the analyser's software version.
        assertEquals("This device is already up to date (6.2.21)", dialogTexts().get(1));
    }

    // ---- error paths

    @Test
    public void aResetGatewayAddedAgainKeepsItsKeyForTheNetworkSettings() throws Exception {
        cloud.addAccount(EMAIL, PASSWORD);
        // The cloud already knows this gateway under another name, with a stored key. The search
        // lists it under that name.
        cloud.addModule(EMAIL, module(ble.gateway(), "06").put("name", "Pool box").put("securityKey", 4321));
        Activity help = fillPoolForm(signInWithoutPool());
        assertTrue(listed(help, "Pool box"));
        click(help, "Pool box");
        Activity net = awaitNext(5000);
        // the end of the installation gives the reset gateway its key back, and the app keeps it
        assertEquals(4321, ble.gateway().getKey());
        assertEquals(4321, ((BaseActivity) net).connectedPool.getGateway().generalData.getBluetoothKey());
        // With the key restored, writing the network settings moves on to the analyser search.
        assertTrue(writeNetwork(net) instanceof HelpBlActivity);
    }

    @Test
    public void aReAddedAnalyserAsksForItsKeyAndRefusesAWrongOne() throws Exception {
        // its setup read keeps the key read before the end of the installation wrote the stored
        // one, so the pairing, which carries the key, is refused and the key asked for
        cloud.addAccount(EMAIL, PASSWORD);
        // The stored key of 2468 differs from whatever the analyser reported when its setup was
        // first read.
        cloud.addModule(EMAIL, module(ble.analyser(), "94").put("securityKey", 2468));
        Activity help = writeNetwork(toNetworkSettings());
        listed(help, ble.analyser().getName());
        click(help, ble.analyser().getName());
        // The key prompt is titled with the analyser's name.
        assertTrue(BleStandIn.runUntil(() -> alertShowing(), 10000));
        assertEquals(ble.analyser().getName(), dialogTexts().get(0));
        enterKey("1357");
        assertTrue(alertShowing());
        assertEquals("Wrong security key", dialogTexts().get(0));
        // The wrong key leaves the analyser unpaired, with an empty parent serial number.
        assertEquals("", ble.analyser().getParentSerialNumber());
        enterKey("2468");
        Activity cal = awaitNext(10000);
        assertTrue(cal instanceof SensorCalibrationActivity);
        assertEquals(ble.gateway().getSerialNumber(), ble.analyser().getParentSerialNumber());
        assertEquals(2468, ((BaseActivity) cal).connectedPool.getMAS().generalData.getBluetoothKey());
    }

    @Test
    public void aDeviceOutOfReachCannotBeConnectedUntilItIsBack() {
        cloud.addAccount(EMAIL, PASSWORD);
        Activity help = fillPoolForm(signInWithoutPool());
        // Cuts the gateway off after it was listed, so the row is there but the connection fails.
        ble.setOutOfReach(ble.gateway().getAddress(), true);
        click(help, ble.gateway().getName());
        // The connection attempt gives up within 31 s of the app's clock.
        assertTrue(BleStandIn.runUntil(() -> alertShowing(), 31000));
        // The dialog's texts are, in order, its title, its message and its button.
        assertEquals(Arrays.asList("Unable to connect", "The device is out of range. Move closer to it and try again.", "Done"),
                dialogTexts());
        // By the time the alert shows, the busy indicator is gone.
        assertFalse(busy());
        confirm();
        assertEquals(null, started());

        ble.setOutOfReach(ble.gateway().getAddress(), false);
        // Once back in reach the row shows again, and the same click now opens the network
        // settings.
        assertTrue(listed(help, ble.gateway().getName()));
        click(help, ble.gateway().getName());
        assertTrue(awaitNext(5000) instanceof NetworkSettingsActivity);
    }

    @Test
    public void aCloudRefusalAtTheEndKeepsTheInstallationOpen() {
        cloud.addAccount(EMAIL, PASSWORD);
        Activity help = writeNetwork(toNetworkSettings());
        listed(help, ble.analyser().getName());
        click(help, ble.analyser().getName());
        Activity cal = awaitNext(10000);
        press(cal, 11);
        // Expiring the tokens makes the cloud refuse the registration that the last calibration
        // click starts.
        cloud.expireTokens();
        cal.findViewById(R.id.button).performClick();
        // the error popup closes itself after 2 s of the app's clock, which background work may run on
        assertTrue(AppHost.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.messageTextView) != null
                && ((TextView) d.findViewById(R.id.messageTextView)).getText().toString().equals("No Internet connection. Please try again later.")), 10000));
        // No screen is started, and the calibration stays open with no pool created, so the user
        // can try again.
        assertEquals(null, started());
        assertFalse(cal.isFinishing());
        assertTrue(cloud.poolsOf(EMAIL).isEmpty());
    }

    // ---- steps

    /** Signs in from the launcher; returns the screen the app opens then. */
    private Activity signIn() {
        // The launcher's Sign in button leads to the sign-in form, which `follow` pushes.
        click(start(new Intent(app(), SplashActivity.class)), "Sign in");
        Activity signIn = follow();
        ((TextView) signIn.findViewById(R.id.email)).setText(EMAIL);
        ((TextView) signIn.findViewById(R.id.password)).setText(PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The sign-in request runs on real threads. What it opens (the pool form or the home)
        // depends on whether the account has a pool.
        return awaitCloud(5000);
    }

    /** With an account without pool: the new pool form, once the customer lookup filled it. */
    private Activity signInWithoutPool() {
        Activity form = signIn();
        // The lookup fills the form asynchronously, so this waits until the model shows before
        // handing the form back.
        AppHost.await(() -> findText(form, "Azur 8x4") != null, 10000);
        return form;
    }

    /** With an account that has a pool: the home, once the devices are heard. */
    private Activity signInToHome() {
        Activity home = signIn();
        assertTrue(home instanceof MainActivity);
        // Waits until all three devices are heard, so the device rows and pages have their
        // products.
        BleStandIn.runUntil(() -> nearby().size() == 3, 3000);
        return home;
    }

    /** Fills the rows the lookup left empty, then Done: the gateway search. */
    private Activity fillPoolForm(Activity form) {
        // Item 1 is chosen in every menu. For Type this gives Outdoor.
        pick(form, "Type", 1);
        clickRow(form, "Volume");
        ((EditText) latestDialog().findViewById(R.id.editText)).setText("45");
        confirm();
        for (String row : new String[]{"Filtering", "Cover", "Water treatment", "pH correction", "Heating system"})
            pick(form, row, 1);
        click(form, "Done");
        Activity help = follow();
        // With Bluetooth off, the help screen first walks through its prompts and the gateway
        // cannot be listed yet, so the wait is skipped.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
            listed(help, ble.gateway().getName());
        return help;
    }

    /** Signs in without pool, fills the pool form and picks the gateway: its network settings. */
    private Activity toNetworkSettings() {
        Activity help = fillPoolForm(signInWithoutPool());
        click(help, ble.gateway().getName());
        return awaitNext(5000);
    }

    /** Done on the network settings once read: the next installation screen. */
    private Activity writeNetwork(Activity net) {
        // Gives the settings up to 2 s to be read before Done writes them back.
        BleStandIn.runUntil(() -> !busy(), 2000);
        click(net, "Done");
        // The next screen only starts after the write, so up to 10 s of the app's clock is
        // allowed.
        return awaitNext(10000);
    }

    /** An installed pool in the cloud: the gateway and the analyser, paired, out of install mode. */
    private void existingPool() throws Exception {
        cloud.addAccount(EMAIL, PASSWORD);
        // Both devices leave install mode and are paired, as after a finished installation.
        ble.gateway().setInstallMode(false);
        ble.analyser().setInstallMode(false);
        ble.pair(ble.gateway(), ble.analyser());
        JSONObject gateway = cloud.addModule(EMAIL, module(ble.gateway(), "06"));
        JSONArray inputs = new JSONArray();
        // Builds five inputs: indexes 1 to 3 get types 5, 6 and 7, the rest type 0; only indexes 1
        // and 2 use "x/100". Index 2, for example, gets type 6 and "x/100".
        for (int i = 1; i <= 5; i++)
            inputs.put(new JSONObject().put("index", i).put("type", i <= 3 ? i + 4 : 0).put("function", i <= 2 ? "x/100" : "x"));
        JSONObject analyser = cloud.addModule(EMAIL, module(ble.analyser(), "94").put("numberOfInputs", 5).put("inputs", inputs));
        // The pool lists only the gateway's and the analyser's ids, which is why the pump
        // controller can be added afterwards.
        cloud.addPool(EMAIL, new JSONObject().put("model", "Azur 8x4").put("installationType", "outdoor").put("volume", 45)
                .put("filteringType", "sand").put("coverType", "bubbleCover").put("waterTreatmentType", "chlorineEasyQuattro")
                .put("phRegulationMode", "automatic").put("heatingSystemType", "heatPump").put("address", "12 rue des Pins, Nantes")
                .put("latitude", 47.2).put("longitude", -1.55)
                .put("modules", new JSONArray().put(gateway.getString("id")).put(analyser.getString("id"))));
    }

    /**
     * Copies the device's own details into a cloud record. Callers may `put` the same keys again
     * to override the name or the security key.
     */
    private static JSONObject module(BleStandIn.Device device, String type) throws Exception {
        return new JSONObject().put("serialNumber", device.getSerialNumber()).put("manufacturerType", type)
                .put("macAddress", device.getAddress()).put("name", device.getName()).put("softwareVersion", device.getSoftware())
                .put("securityKey", device.getKey());
    }

    /** The home's account page, then its row with that title. */
    private Activity openAccountRow(Activity home, String row) {
        MainActivity main = (MainActivity) home;
        // Selects the bottom item whose id equals the last page index. `idle` then lets the
        // account page lay out its list.
        main.bottomNavigationView.setSelectedItemId(main.mViewPager.getAdapter().getCount() - 1);
        AppHost.idle();
        // Only the `AccountFragment` page's list is searched, so rows with the same title on other
        // pages are ignored.
        for (Fragment page : main.getSupportFragmentManager().getFragments())
            if (page instanceof AccountFragment)
                clickRow(page.getView().findViewById(R.id.recyclerView), row);
        return follow();
    }

    /** From the home's account page to the analyser's calibration. */
    private Activity openCalibration() throws Exception {
        existingPool();
        Activity analyser = openAccountRow(signInToHome(), "My connected analyzer");
        click(analyser, "Calibrate");
        return follow();
    }

    /** Presses the calibration button count times, each time until the next step shows. */
    private static void press(Activity cal, int count) {
        // For each press, the current title is kept, the button clicked, and the clock run until
        // the title changes. A press that never moves on fails with that step's name.
        for (int i = 0; i < count; i++) {
            CharSequence step = ((TextView) cal.findViewById(R.id.titleTextView)).getText();
            cal.findViewById(R.id.button).performClick();
            assertTrue("stuck on " + step, BleStandIn.runUntil(
                    () -> !step.equals(((TextView) cal.findViewById(R.id.titleTextView)).getText()), 60000));
        }
    }

    /** Types the key in the security-key dialog and confirms it. */
    private static void enterKey(String key) {
        ((EditText) latestDialog().findViewById(R.id.editText)).setText(key);
        // The clock is then run 100 ms so the key is checked before the next assertion.
        confirm();
        BleStandIn.runFor(100);
    }

    /** Runs the app's clock until the app starts an activity, then follows it. */
    private Activity awaitNext(long millis) {
        // The app's clock drives BLE work, so this suits steps whose next screen waits on a
        // device.
        assertTrue("nothing started", BleStandIn.runUntil(() -> started() != null, millis));
        return follow();
    }

    /** Waits for the cloud's replies until the app starts an activity, then follows it. */
    private Activity awaitCloud(long millis) {
        // Uses real-time waiting for steps whose next screen waits on a cloud reply.
        assertTrue("nothing started", AppHost.await(() -> started() != null, millis));
        return follow();
    }

    // ---- state

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent started() {
        // Only peeks, so the intent stays queued for `follow` or the test to take.
        return shadowOf(app()).peekNextStartedActivity();
    }

    private static List<Product> nearby() {
        return DataManager.getInstance().getNearbyDevicesList();
    }

    /** The cloud's record of the module's input of that (1-based) index. */
    private JSONObject input(String serialNumber, int index) {
        // Searches by each entry's "index" field, not by its position in the array.
        JSONArray inputs = cloud.findModule(serialNumber).optJSONArray("inputs");
        for (int i = 0; i < inputs.length(); i++)
            if (inputs.optJSONObject(i).optInt("index") == index)
                return inputs.optJSONObject(i);
        throw new AssertionError("no input " + index);
    }

    // ---- the activity stack, as the system runs it

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the intent's activity over the current one, then follows what the app starts. */
    private Activity start(Intent intent) {
        // Pushing first and then following also starts whatever the new screen launches at once,
        // such as the splash screen handing on.
        push(intent);
        return follow();
    }

    /**
     * Runs the main looper and starts the activities the app asked for, as the system does: the
     * covered activity is paused first and stopped once the new one shows; CLEAR_TASK and
     * CLEAR_TOP finish the activities they clear; a finished top activity uncovers the one below,
     * which gets its result and resumes. Intents for other apps are left to the test. Returns the
     * top activity.
     */
    private Activity follow() {
        // At most 20 rounds, so a screen that keeps starting or finishing others cannot loop
        // forever.
        for (int i = 0; i < 20; i++) {
            AppHost.idle();
            // Only intents naming a component are this app's screens. Others stay at the head of
            // the queue until the test takes them, and meanwhile hide the app's later intents from
            // this check.
            if (started() != null && started().getComponent() != null) {
                push(shadowOf(app()).getNextStartedActivity());
                continue;
            }
            // Includes a finishing top so it can be ended. A live top means the stack is settled.
            ActivityController<? extends Activity> top = latest(true);
            if (top == null || !top.get().isFinishing())
                break;
            end(top);
            ActivityController<? extends Activity> below = latest(false);
            // Only a screen that was stopped (covered) gets the result and is restarted; one still
            // started is left as it is.
            if (below != null && !state(below).isAtLeast(Lifecycle.State.STARTED)) {
                try {
                    // `receiveResult` fails for a screen that was not started for a result. That
                    // case is skipped, and the screen still resumes.
                    shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                            shadowOf(top.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
                // A restart comes before the resume, since a stopped activity restarts, as the
                // system does.
                below.restart().resume();
            }
        }
        // A last idle lets the settled top screen's posted work run before it is returned.
        AppHost.idle();
        ActivityController<? extends Activity> top = latest(false);
        return top == null ? null : top.get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        // The class comes from the intent's component name, so only intents naming a class of this
        // app can be pushed.
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Walks from the top down. CLEAR_TASK finishes every screen. CLEAR_TOP finishes the
        // nearest live screen of the target class and all screens above it, so a new instance is
        // built.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                a.finish();
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && cls.isInstance(a) && !a.isFinishing()) {
                for (int j = i; j < stack.size(); j++)
                    stack.get(j).get().finish();
                break;
            }
        }
        // The covered screen is paused before the new one is created, matching the system's order.
        ActivityController<? extends Activity> covered = latest(false);
        if (covered != null && state(covered).isAtLeast(Lifecycle.State.RESUMED))
            covered.pause();
        // `setup` takes the new screen through create, start and resume.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        // Once the new screen shows, the screens below are either destroyed (if finishing) or
        // stopped. Entries are never removed from `stack`; `latest` skips the destroyed ones.
        for (ActivityController<? extends Activity> other : new ArrayList<>(stack)) {
            if (other != c && other.get().isFinishing())
                end(other);
            else if (other != c && state(other).isAtLeast(Lifecycle.State.STARTED))
                other.stop();
        }
    }

    /** The latest activity not destroyed, and not finishing unless finishing is true; or null. */
    private ActivityController<? extends Activity> latest(boolean finishing) {
        // Searches from the top of the stack down.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isDestroyed() && (finishing || !a.isFinishing()))
                return stack.get(i);
        }
        return null;
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> c) {
        // The cast requires every pushed activity to be a `LifecycleOwner`.
        return ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
    }

    private static void end(ActivityController<? extends Activity> c) {
        // Each step runs only from the state that allows it, so any screen can be ended whatever
        // its state, even twice.
        if (state(c).isAtLeast(Lifecycle.State.RESUMED))
            c.pause();
        if (state(c).isAtLeast(Lifecycle.State.STARTED))
            c.stop();
        if (!c.get().isDestroyed())
            c.destroy();
    }

    // ---- views

    private static List<String> texts(Activity a) {
        // Reads the whole window, so the toolbar and headers are included along with the rows.
        return AppHost.texts(a.getWindow().getDecorView());
    }

    private static AlertDialog latestDialog() {
        // Casts the latest dialog, so calling it while a non-alert dialog such as the busy
        // indicator is latest fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> dialogTexts() {
        return AppHost.texts(latestDialog().getWindow().getDecorView());
    }

    private static void confirm() {
        // Presses the positive button, then lets the dialog's handlers and whatever they post run.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static boolean alertShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed alert, or any other kind of dialog, gives false.
        return d instanceof AlertDialog && d.isShowing();
    }

    /** The busy indicator or a check/cross popup (InfoManager's dialog) is showing. */
    private static boolean busy() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Any shown dialog that is not an alert counts, whether it is the spinner or a result
        // popup.
        return d != null && d.isShowing() && !(d instanceof AlertDialog);
    }

    /** Runs the app's clock until a row shows that name (at most 3 s). */
    private static boolean listed(Activity a, String name) {
        // Returns whether the name appeared in time, rather than failing, so callers can ignore
        // the result.
        return BleStandIn.runUntil(() -> findText(a, name) != null, 3000);
    }

    /** The view of the list's row at that position, scrolled to. */
    private static View row(RecyclerView list, int position) {
        // Scrolling first makes the list bind the row. Without it, an off-screen position has no
        // view holder.
        list.scrollToPosition(position);
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickRow(Activity a, String title) {
        // The activity's single list with id `recyclerView` is the one searched.
        clickRow((RecyclerView) a.findViewById(R.id.recyclerView), title);
    }

    /** Clicks the list's row titled title. */
    private static void clickRow(RecyclerView list, String title) {
        // Checks positions in order and clicks the first row whose visible text matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = findText(row(list, i), title);
            if (v != null) {
                clickable(v).performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The value shown on the row titled title of the activity's list. */
    private static TextView info(Activity a, String title) {
        // The position is bound again for the return, so the view returned is that row's current
        // one.
        RecyclerView list = a.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (findText(row(list, i), title) != null)
                return row(list, i).findViewById(R.id.infoTextView);
        throw new AssertionError("no row " + title);
    }

    /** Picks the item of that index in the popup menu the row opens. */
    private static void pick(Activity a, String title, int item) {
        clickRow(a, title);
        // The latest popup is the one the row just opened. Its content is searched for the first
        // `ListView`.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView list = (ListView) find(popup.getContentView(), ListView.class);
        // Calls `performItemClick` with a fresh view for the item, so the menu's item listener
        // fires as if it had been tapped.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, list.getAdapter().getItemId(item));
        AppHost.idle();
    }

    /** Flips the switch of the index-th switch row. */
    private static void toggle(Activity a, int index) {
        // Counts only rows holding a switch: index 1 is the second such row, whatever lies
        // between.
        RecyclerView list = a.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View s = find(row(list, i), Switch.class);
            if (s != null && index-- == 0) {
                s.performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no switch");
    }

    /** Types the text key by key, as on a keyboard: the field's key listener takes or drops each key. */
    private static void type(EditText field, String text) {
        // The virtual keyboard map turns each character into its key events, which go through the
        // field as real key presses would.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            field.dispatchKeyEvent(event);
    }

    /**
     * Depth first: returns the view itself, or the first match among its descendants, or null.
     */
    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View findText(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    /**
     * An invisible view and all its children are skipped, so hidden text is never found or
     * clicked.
     */
    private static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // `contentEquals` compares the characters, so styled text matches plain text with the same
        // content.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    private static View clickable(View v) {
        // Climbs from the text to the nearest ancestor with a click listener. It stops at the root
        // if there is none.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        return v;
    }

    /** Clicks the view showing that text, or the row holding it. */
    private static void click(Activity a, String text) {
        View v = findText(a, text);
        assertNotNull("no " + text + " in " + texts(a), v);
        // `performClick` returns true only when a listener ran, so a tap that does nothing fails
        // the test here.
        assertTrue(clickable(v).performClick());
        AppHost.idle();
    }
}
