/*
 * Drives the pool screens end to end against a cloud server that each test starts and stops. The
 * screens covered are the settings rows saved by the option button, the map's address search,
 * my-location and long-click picks, the pH history chart and its CSV export. setUp stores one pool
 * for the signed-in account, fills the Geocoder shadow with one place and grants fine location.
 * Each test then signs in through the HomeJobsTest helpers and follows each started activity with
 * AppHost. A cloud refusal comes from expiring the tokens; the no-Internet popup must then appear
 * while the screen stays open.
 */
package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.fragments.HomeJobsTest.EMAIL;
import static fr.welmevio.connectedpool.fragments.HomeJobsTest.assertTexts;
import static fr.welmevio.connectedpool.fragments.HomeJobsTest.str;
import static fr.welmevio.connectedpool.fragments.HomeJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomXAxisRenderer;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.HomeJobsTest;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.host.AppHost;
import fr.welmevio.connectedpool.host.CloudStandIn;

/** The pool's settings, its place on the map, the sensor history and its CSV export. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = PoolJobsTest.GeocoderService.class)
public class PoolJobsTest {

    /**
     * One hour in milliseconds, 3600 × 1000 = 3,600,000; readings are placed at multiples of it
     * before now.
     */
    private static final long HOUR = 3600 * 1000L;

    private AppHost host;
    private CloudStandIn cloud;
    /**
     * Id of the pool stored in the cloud in setUp, under which readings are added.
     */
    private String poolId;

    /**
     * The platform's geocoder service, as the device would give it (Robolectric's own shadow keeps
     * its results per Geocoder object, and leaves the blocking name search unanswered): every
     * search finds PLACES.
     */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        /**
         * Static, so every Geocoder object and every test share it. setUp clears and refills it,
         * and a test may replace its entry to change the next answer.
         */
        static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Returns a copy, so a caller that changes the result leaves PLACES as it is. max is
            // ignored, so every answer is the whole list.
            return new ArrayList<>(PLACES);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Answers the same list whatever the coordinates, so a location fix or long click
            // resolves to whatever PLACES holds at that moment.
            return new ArrayList<>(PLACES);
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cloud = CloudStandIn.start();
        App.getInstance().setServerUrl(cloud.baseUrl());
        // The pool starts with an address and coordinates; only its id is kept, for adding
        // readings.
        poolId = HomeJobsTest.poolInCloud(cloud, new JSONObject().put("address", "1 quai du Rhône, Lyon")
                .put("latitude", 45.76).put("longitude", 4.84)).getString("id");
        GeocoderService.PLACES.clear();
        GeocoderService.PLACES.add(address("Place Bellecour", "69002 Lyon", 45.7578, 4.8320));
        // Granted up front, so no test goes through a permission request before using the device
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static Address address(String line0, String line1, double latitude, double longitude) {
        // The two lines set here are shown by the screens joined with ", ", as the assertions on
        // the picked place check.
        Address a = new Address(Locale.FRANCE);
        a.setAddressLine(0, line0);
        a.setAddressLine(1, line1);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    /** The pool's settings, opened from the account page. */
    private Activity poolSettings() {
        MainActivity home = HomeJobsTest.signIn(host);
        // Item 3 is the account page; idle lets the pager settle before its fragment's view is
        // searched.
        home.bottomNavigationView.setSelectedItemId(3);
        AppHost.idle();
        tap(AccountFragment.getInstance().getView(), str(R.string.myPool));
        // follow returns the activity that home started from the My pool row.
        return host.follow(home);
    }

    private Activity openRow(Activity screen, int title) {
        tap(screen.getWindow().getDecorView(), str(title));
        return host.follow(screen);
    }

    private static void typeInDialog(String value) {
        // Expects the latest dialog to be the one the tapped row opened, holding an EditText with
        // id editText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        // The positive button confirms the value, and idle lets the row show it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Picks a line of the list popup shown last (drop-down or menu). */
    private static void pickInPopup(int position) {
        AppHost.idle();
        android.view.View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content may be wrapped in layouts, so this descends through first children
        // until it reaches the ListView. If a child that is not a ViewGroup comes first, the cast
        // fails.
        while (!(content instanceof ListView)) {
            content = ((android.view.ViewGroup) content).getChildAt(0);
        }
        ((ListView) content).performItemClick(((ListView) content).getChildAt(position), position, position);
        AppHost.idle();
    }

    /** The pool's map, Place Bellecour typed in its search field and picked in the list. */
    private Activity mapWithBellecourPicked() throws Exception {
        Activity map = openRow(poolSettings(), R.string.location);
        AutoCompleteTextView address = map.findViewById(R.id.address);
        address.setText("place bellecour");
        // Waits up to 10 s for the search to fill the drop-down with the single place
        // GeocoderService answers.
        assertTrue(AppHost.await(() -> address.getAdapter().getCount() == 1, 10000));
        address.showDropDown();
        pickInPopup(0);
        return map;
    }

    /** The app's "no Internet" popup is on screen. */
    private static boolean errorShowing() {
        // Looks at every dialog shown so far, not only the latest, but counts only those still on
        // screen.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && AppHost.texts(d.getWindow().getDecorView()).contains(str(R.string.errorInternetNotAvailable)));
    }

    private static GoogleMap map(Activity screen) {
        // A one-element array lets the lambda store the map. The method returns it only if
        // getMapAsync calls back before returning; otherwise it returns null.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((MapActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private JSONObject cloudPool() {
        // Read from the cloud again on each call, so it reflects the latest save.
        return cloud.poolsOf(EMAIL).get(0);
    }

    @Test
    public void poolSettingsChangedOnTheirRowsAreSavedToTheCloud() throws Exception {
        Activity settings = poolSettings();
        tap(settings.getWindow().getDecorView(), str(R.string.volume));
        // The volume row then shows "55.0 " followed by the unit, as checked below.
        typeInDialog("55");
        tap(settings.getWindow().getDecorView(), str(R.string.cover));
        // The fourth line of the cover list is the one saved as barCover below.
        pickInPopup(3);
        assertTexts(settings.getWindow().getDecorView(), "55.0 " + str(R.string.compactCubicMeter));

        // The option button saves the settings, and the screen finishes once the cloud accepts
        // them.
        settings.findViewById(R.id.optionTextView).performClick();
        assertTrue(AppHost.await(settings::isFinishing, 10000));
        assertEquals(55, cloudPool().getDouble("volume"), 0);
        assertEquals("barCover", cloudPool().getString("coverType"));
    }

    @Test
    public void whenTheCloudRefusesTheSettingsTheErrorIsShownAndTheScreenStays() throws Exception {
        Activity settings = poolSettings();
        tap(settings.getWindow().getDecorView(), str(R.string.volume));
        typeInDialog("55");
        // Tokens expire only after the edit, so the edit itself succeeds and only the save is
        // refused.
        cloud.expireTokens();

        settings.findViewById(R.id.optionTextView).performClick();
        assertTrue(AppHost.await(PoolJobsTest::errorShowing, 10000));
        assertFalse(settings.isFinishing());
        // The cloud keeps the volume it held before, 40.
        assertEquals(40, cloudPool().getDouble("volume"), 0);
    }

    @Test
    public void anAddressTypedOnTheMapIsFoundAndOkSavesItInTheCloud() throws Exception {
        Activity map = mapWithBellecourPicked();
        // a refresh of the screen keeps the pick
        ((MapActivity) map).updateUI();
        assertTexts(map.getWindow().getDecorView(), str(R.string.selectedLocation), "Place Bellecour, 69002 Lyon");

        map.findViewById(R.id.okButton).performClick();
        // Waits for the cloud to hold the picked address. Its coordinates then match the geocoded
        // place, and the map's marker sits on it.
        assertTrue(AppHost.await(() -> cloudPool().optString("address").equals("Place Bellecour, 69002 Lyon"), 10000));
        assertEquals(45.7578, cloudPool().getDouble("latitude"), 1e-6);
        assertEquals(45.7578, map(map).getMarkers().get(0).getPosition().latitude, 1e-6);
        assertTexts(map.getWindow().getDecorView(), str(R.string.myPool));
    }

    @Test
    public void whenTheCloudRefusesThePlaceOkIsOfferedAgain() throws Exception {
        Activity map = mapWithBellecourPicked();
        cloud.expireTokens();

        map.findViewById(R.id.okButton).performClick();
        assertTrue(AppHost.await(PoolJobsTest::errorShowing, 10000));
        // After a refusal, OK is visible and enabled again so the save can be retried.
        assertEquals(android.view.View.VISIBLE, map.findViewById(R.id.okButton).getVisibility());
        assertTrue(map.findViewById(R.id.okButton).isEnabled());
    }

    @Test
    public void duringInstallationMyLocationOrALongClickIsKeptOnlyInThePhone() throws Exception {
        // A new account with no pool in the cloud, so signing in leads to the installation path.
        cloud.addAccount("new@example.org", "secret2");
        Activity login = host.launch(SplashActivity.class);
        login.findViewById(R.id.sign_in_button).performClick();
        Activity signIn = host.follow(login);
        ((EditText) signIn.findViewById(R.id.email)).setText("new@example.org");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret2");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // Waits until sign-in has started its next screen, then opens the location row on it.
        assertTrue(AppHost.await(() -> shadowOf(signIn).peekNextStartedActivity() != null, 10000));
        Activity map = openRow(host.follow(signIn), R.string.location);
        android.view.View screen = map.getWindow().getDecorView();

        Location here = new Location("gps");
        here.setLatitude(45.7578);
        here.setLongitude(4.8320);
        // Calls the map's own listener with a fix at the first place's coordinates, and reverse
        // geocoding answers PLACES[0].
        map(map).getOnMyLocationChangeListener().onMyLocationChange(here);
        assertTrue(AppHost.await(() -> AppHost.texts(screen).contains("Place Bellecour, 69002 Lyon"), 10000));
        assertTexts(screen, str(R.string.myLocation));
        // Changing the answer lets the long click resolve to a second place; the marker then moves
        // to latitude 45.77.
        GeocoderService.PLACES.set(0, address("Parc de la Tête d'Or", "69006 Lyon", 45.77, 4.85));
        map(map).getOnMapLongClickListener().onMapLongClick(new LatLng(45.77, 4.85));
        assertTrue(AppHost.await(() -> AppHost.texts(screen).contains(str(R.string.selectedLocation)), 10000));
        assertEquals(45.77, map(map).getMarkers().get(0).getPosition().latitude, 1e-6);

        // The button's handler returns true and brings back the my-location label with the place
        // found for the fix.
        assertTrue(map(map).getOnMyLocationButtonClickListener().onMyLocationButtonClick());
        assertTexts(screen, str(R.string.myLocation), "Place Bellecour, 69002 Lyon");
        map.findViewById(R.id.okButton).performClick();
        AppHost.idle();
        // OK keeps the label in the phone's pool list, while the new account's pools in the cloud
        // stay empty.
        assertEquals("Place Bellecour, 69002 Lyon", DataManager.getInstance().getConnectedPoolsList().get(0).getLocationLabel());
        assertTexts(screen, str(R.string.myPool));
        assertTrue(cloud.poolsOf("new@example.org").isEmpty());
    }

    /** The sensor history of the pH, opened from its gauge. */
    private SensorHistoryActivity phHistory() {
        MainActivity home = HomeJobsTest.signIn(host);
        // Page 1 holds the indicators, whose pH gauge opens its history.
        home.bottomNavigationView.setSelectedItemId(1);
        AppHost.idle();
        tap(IndicatorsFragment.getInstance().getView(), str(R.string.pH));
        return (SensorHistoryActivity) host.follow(home);
    }

    private static ILineDataSet drawn(LineChart chart, int entries) {
        // Waits until the first data set has the expected number of entries, which tells which
        // period is drawn.
        assertTrue(AppHost.await(() -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() == entries, 10000));
        return chart.getData().getDataSetByIndex(0);
    }

    @Test
    public void historyDrawsTheDayWeekAndMonthFromTheCloudsReadings() throws Exception {
        long now = System.currentTimeMillis();
        // Readings at 20 days, 5 days and half an hour before now, that is 480, 120 and 0.5 hours
        // back.
        cloud.addReading(poolId, "ph", 6.9, now - 20 * 24 * HOUR);
        cloud.addReading(poolId, "ph", 7.1, now - 5 * 24 * HOUR);
        cloud.addReading(poolId, "ph", 7.4, now - HOUR / 2);
        SensorHistoryActivity history = phHistory();
        LineChart chart = history.findViewById(R.id.chart);

        // The day view has 24 hourly entries. No reading falls in its first hour, so entry 0
        // carries the 5-day reading of 7.1. Entry 23 holds the reading from half an hour ago.
        ILineDataSet day = drawn(chart, 24);
        assertEquals(7.1f, day.getEntryForIndex(0).getY(), 1e-4);
        assertEquals(7.4f, day.getEntryForIndex(23).getY(), 1e-4);
        assertTrue(chart.getRendererXAxis() instanceof CustomXAxisRenderer);
        Entry last = day.getEntryForIndex(23);
        // The X label of the last entry is the current hour in 24-hour form followed by "H"; for
        // example, 14 o'clock gives "14H".
        String hour = new java.text.SimpleDateFormat("H", Locale.getDefault()).format(new java.util.Date(now)) + "H";
        assertEquals(hour, chart.getXAxis().getValueFormatter().getFormattedValue(23, chart.getXAxis()));
        chart.getMarker().refreshContent(last, null);
        assertTexts(chart.getMarker(), hour, "7.4");
        // Drawing onto a 400×300 bitmap runs the custom X-axis renderer on real data; the test
        // only requires that it does not throw.
        chart.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)));

        history.findViewById(R.id.weekButton).performClick();
        // The week view has 7 × 24 = 168 entries. Entry 0 carries the 20-day reading. Entry 100
        // lies about 67 hours before now, after the 5-day reading at 120 hours, so it shows 7.1.
        ILineDataSet week = drawn(chart, 168);
        assertEquals(6.9f, week.getEntryForIndex(0).getY(), 1e-4);
        assertEquals(7.1f, week.getEntryForIndex(100).getY(), 1e-4);
        history.findViewById(R.id.monthButton).performClick();
        // The month view has 28 × 24 = 672 entries; the last one holds the latest reading.
        ILineDataSet month = drawn(chart, 672);
        assertEquals(7.4f, month.getEntryForIndex(671).getY(), 1e-4);
    }

    @Test
    public void anEmptyHistoryLeavesTheChartWaitingForData() {
        SensorHistoryActivity history = phHistory();
        LineChart chart = history.findViewById(R.id.chart);
        // Waits for the loading dialog to close before checking that the chart got no data.
        assertTrue(AppHost.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));

        assertNull(chart.getData());
        assertEquals(str(R.string.waitingForData), chart.getNoDataText());
    }

    @Test
    public void csvExportSavesAYearOfTheSensorAndSharesItThroughTheFileProvider() throws Exception {
        long now = System.currentTimeMillis();
        // 200 days back falls within the exported year and 400 days back does not, so only 7.3 is
        // written.
        cloud.addReading(poolId, "ph", 7.3, now - 200 * 24 * HOUR);
        cloud.addReading(poolId, "ph", 6.8, now - 400 * 24 * HOUR);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registers an activity that answers ACTION_SEND for text/csv, so the chooser has a
        // target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND, "text/csv");
        share.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, share);
        SensorHistoryActivity history = phHistory();

        history.onOptionsItemSelected(((Toolbar) history.findViewById(R.id.toolbar)).getMenu().findItem(R.id.exportCSV));
        assertTrue(AppHost.await(() -> shadowOf(history).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream URI comes from the app's file provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.waterair.easycare", uri.getAuthority());

        // The file is named after the id of the pool's input at index 1 and is written to the
        // app's files directory.
        String inputId = DataManager.getInstance().getConnectedPoolsList().get(0).getMAS().inputsData.mInputs[1].getId();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), inputId + ".csv");
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A "date;value" header comes first, then rows with two decimals (7.3 → "7.30"). The CSV
        // text is printed if the assertion fails.
        assertTrue(csv, csv.startsWith("date;value\n") && csv.contains(";7.30\n") && !csv.contains("6.80"));
        assertTrue(uri.getPath().endsWith("/" + inputId + ".csv"));
    }
}
