/*
 * Drives the app in Robolectric from the login screens to the pool's home pages, with every
 * request going to a local cloud server (CloudStandIn) started for each test. Before each test,
 * setUp, start and poolInCloud fill that cloud; each test then sets readings or weather there. It
 * signs in with signIn, which waits for the first status loads counted by StatusLoads. It then
 * reads the texts of a page's views, taps views by their shown text, pulls to refresh, or follows
 * the protocol page through the HTML its title web view last loaded. Pages are reached through the
 * fragments' getInstance methods, and the public static helpers are shared with other tests.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.activities.SplashActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.LRMAS_EU;
import fr.welmevio.connectedpool.host.AppHost;
import fr.welmevio.connectedpool.host.CloudStandIn;

/** The pool's home pages: dashboard, indicators and treatment protocol, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HomeJobsTest {

    /**
     * The account that poolInCloud creates and signIn types in; the two must match for the sign-in
     * to succeed.
     */
    public static final String EMAIL = "jane@example.org";
    public static final String PASSWORD = "secret1";

    /**
     * A new host for each test, so every test launches its own activities.
     */
    private AppHost host;
    private CloudStandIn cloud;
    private String poolId;

    @Before
    public void setUp() throws Exception {
        // A place with an address and coordinates, so the dashboard has somewhere to show weather
        // for; the no-place test replaces it with an empty object.
        start(new JSONObject().put("address", "1 quai du Rhône, Lyon").put("latitude", 45.76).put("longitude", 4.84));
    }

    /**
     * The order matters: the app's server URL must point at the new cloud before any sign-in, and
     * the pool is created only once the cloud is up, so its id can be kept in poolId for readings
     * and setWeather.
     */
    private void start(JSONObject place) throws JSONException {
        host = new AppHost();
        cloud = CloudStandIn.start();
        App.getInstance().setServerUrl(cloud.baseUrl());
        poolId = poolInCloud(cloud, place).getString("id");
    }

    @After
    public void tearDown() {
        // Stops whichever cloud start left running; the no-place test stops the first one itself
        // before starting a second.
        cloud.stop();
    }

    /** The account, its analyser (temperature, pH and chlorine inputs) and its 40 m³ pool, set up. */
    public static JSONObject poolInCloud(CloudStandIn cloud, JSONObject pool) throws JSONException {
        // Each new cloud gets the account again; the module and the pool are then attached to it
        // by e-mail.
        cloud.addAccount(EMAIL, PASSWORD);
        LRMAS_EU mas = new LRMAS_EU();
        mas.manufacturerData.setSN("940003ABCDEF0001");
        // Inputs 0 to 2 get types 5, 6 and 7; with x/100 a raw 725 reads as 7.25, as InputTest
        // checks.
        for (int i = 0; i < 3; i++) {
            mas.inputsData.mInputs[i].setType(5 + i);
            mas.inputsData.mInputs[i].setFunction("x/100");
        }
        // The analyser reaches the cloud in the module form the app itself builds, so the app
        // later decodes what it encoded.
        JSONObject module = cloud.addModule(EMAIL, DataManager.getInstance().convertProductToIJCModule(mas));
        // The volume of 40 is what the protocol's dose text quotes ("pour 40 m³"); the pool lists
        // the module by the id the cloud returned.
        return cloud.addPool(EMAIL, pool.put("volume", 40).put("model", "LOLA").put("installationType", "outdoor")
                .put("filteringType", "sand").put("coverType", "none").put("waterTreatmentType", "salt")
                .put("phRegulationMode", "manual").put("heatingSystemType", "none")
                .put("modules", new JSONArray().put(module.getString("id"))));
    }

    /** Signs in through the login screens; the home, once its first status has come. */
    public static MainActivity signIn(AppHost host) {
        // Registered before the launch so that no status load is missed.
        StatusLoads loads = new StatusLoads();
        EventBus.getDefault().register(loads);
        Activity login = host.launch(SplashActivity.class);
        login.findViewById(R.id.sign_in_button).performClick();
        Activity signIn = host.follow(login);
        ((EditText) signIn.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.password)).setText(PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // Waits up to 10 s for the sign-in to fill the pool list; the cast below then expects the
        // next started activity to be the home.
        assertTrue(AppHost.await(() -> !DataManager.getInstance().getConnectedPoolsList().isEmpty(), 10000));
        MainActivity home = (MainActivity) host.follow(signIn);
        assertTrue(AppHost.await(() -> ConnectedPoolFragment.getInstance().hasBeenRead, 10000));
        // the home reloads the status once its LAN scan ends; a test acts after that
        assertTrue(AppHost.await(() -> loads.count >= 2, 10000));
        // Unregistered so that this counter gets no later events.
        EventBus.getDefault().unregister(loads);
        return home;
    }

    /** Counts the pool status loads. */
    public static class StatusLoads {
        int count;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onConnectedPoolEvent(ConnectedPoolEvent event) {
            // Only pool updates are counted; other ConnectedPoolEvent types pass by.
            if (event.type == ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE) {
                count++;
            }
        }
    }

    /** Taps the shown text's nearest clickable view. */
    public static void tap(View root, String text) {
        // Takes the first visible TextView whose whole text matches, depth first; on a miss, the
        // message lists every shown text.
        View v = find(root, text);
        assertTrue("no " + text + " in " + AppHost.texts(root), v != null);
        // Climbs to the nearest ancestor with a click listener, because the text may sit inside a
        // clickable card or row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Runs the work the click posted before the caller checks its effect.
        AppHost.idle();
    }

    private static View find(View v, String text) {
        // GONE and INVISIBLE views are skipped with their whole subtree, so hidden text can never
        // be tapped.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the full text, not a substring: "Oui" does not match a view showing "Oui,
        // merci".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // Children are searched in order and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void assertTexts(View root, String... expected) {
        // Some texts are set from background work (the geocoder), so they are awaited.
        AppHost.await(() -> AppHost.texts(root).containsAll(java.util.Arrays.asList(expected)), 10000);
        // The await's result is not used; this check fails with every shown text as its message.
        assertTrue(AppHost.texts(root).toString(), AppHost.texts(root).containsAll(java.util.Arrays.asList(expected)));
    }

    /**
     * Resolves a string resource with its format arguments, so expected texts follow the app's
     * resources.
     */
    public static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static View page(BaseFragment fragment) {
        return fragment.getView();
    }

    /** The protocol page's title, as its web view got it. */
    private static String title() {
        // The title is HTML loaded into a web view and read back from Robolectric's record of its
        // last loadData call; callers match parts of it with contains.
        WebView web = page(ProtocolFragment.getInstance()).findViewById(R.id.titleWebView);
        return shadowOf(web).getLastLoadData().data;
    }

    private static void waitForTitle(String part) {
        // The failure message is the title as it stood when the wait began.
        assertTrue(title(), AppHost.await(() -> title().contains(part), 10000));
    }

    private void readings(double temperature, double ph, double chlorine) {
        // Sets the three readings in the cloud under the keys temperature, ph and chlorine; the
        // app sees them at its next status load.
        cloud.setReading(poolId, "temperature", temperature);
        cloud.setReading(poolId, "ph", ph);
        cloud.setReading(poolId, "chlorine", chlorine);
    }

    /**
     * The page pulled down: the layout shows its spinner and calls its listener, as at the end of
     * the gesture (the spinner's animation, which calls it on a device, is not run here).
     */
    private static void pullToRefresh(BaseFragment fragment) throws ReflectiveOperationException {
        // If the layout has no such field, NoSuchFieldException passes through the throws clause
        // and fails the test.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout swipe = page(fragment).findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Opens the protocol page from the bottom bar, with a pH out of range. */
    private MainActivity protocolPageWithHighPh() {
        // The readings are set before sign-in, so the very first status already has pH 7.8.
        readings(26, 7.8, 1.5);
        MainActivity home = signIn(host);
        // As the tests use the bottom bar, item 2 is the protocol page, 1 the indicators and 0 the
        // dashboard.
        home.bottomNavigationView.setSelectedItemId(2);
        AppHost.idle();
        // The expected French title writes the reading with a decimal comma, 7,8.
        waitForTitle("pH de l'eau est trop élevé (7,8)");
        return home;
    }

    private static void chooseInAbortPopup(int item) {
        // The latest dialog is the abort choice that "Non" opened; a list item is selected by
        // position, then confirmed with the positive button.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        popup.getListView().performItemClick(null, item, item);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void dashboardShowsTheStatusAndTheWeatherWhenTheHomeOpens() throws Exception {
        readings(24.6, 7.2, 2.0);
        cloud.setWeather(poolId, new JSONObject("{\"Temperature\":{\"Minimum\":{\"Value\":14.2},\"Maximum\":{\"Value\":27.8}}}"),
                new JSONObject("{\"IconPhrase\":\"Sunny\",\"WeatherIcon\":1,\"UVIndex\":6,\"Temperature\":{\"Value\":22.4},"
                        + "\"Wind\":{\"Speed\":{\"Value\":11,\"Unit\":\"km/h\"},\"Direction\":{\"Localized\":\"NW\"}}}"));
        signIn(host);
        AppHost.idle();

        // 24.6 shows rounded as 25 with the degree sign apart; 22.4, 27.8 and 14.2 show as 22°,
        // 28° and 14°; the wind joins direction, speed and unit in capitals as NW 11 KM/H.
        assertTexts(page(ConnectedPoolFragment.getInstance()),
                "25", "°", str(R.string.everythingIsFine), "22°", "Sunny", "28°", "14°", "NW 11 KM/H", "6",
                str(R.string.enjoyYourPoolNoActionToTake));

        // a forecast without the hour's weather no longer shows the old sky
        cloud.setWeather(poolId, new JSONObject("{\"Temperature\":{\"Minimum\":{\"Value\":12},\"Maximum\":{\"Value\":20}}}"), null);
        // The pull to refresh fetches the new forecast, which has the day's temperatures but no
        // weather for the hour.
        pullToRefresh(ConnectedPoolFragment.getInstance());
        // 20° shows that the refresh has landed; only after that is the absence of Sunny
        // meaningful.
        assertTrue(AppHost.await(() -> AppHost.texts(page(ConnectedPoolFragment.getInstance())).contains("20°"), 10000));
        assertFalse(AppHost.texts(page(ConnectedPoolFragment.getInstance())).contains("Sunny"));
    }

    @Test
    public void aPhOutOfRangeAfterPullToRefreshNeedsAttentionAndItsFirstStepIsAnswered() throws Exception {
        // The readings are normal at sign-in; the pH rises only in the cloud afterwards, so the
        // app can see it only through the pull to refresh.
        readings(24.6, 7.2, 2.0);
        MainActivity home = signIn(host);
        cloud.setReading(poolId, "ph", 7.8);

        pullToRefresh(ConnectedPoolFragment.getInstance());
        View dashboard = page(ConnectedPoolFragment.getInstance());
        assertTrue(AppHost.await(() -> AppHost.texts(dashboard).contains(str(R.string.yourPoolNeedsYou)), 10000));
        // The dashboard's corrective-action link moves the pager to the protocol page, item 2.
        tap(dashboard, str(R.string.aCorrectiveActionIsAvailable));

        assertEquals(2, home.mViewPager.getCurrentItem());
        waitForTitle("Voulez-vous lancer le traitement ?");
        View protocol = page(ProtocolFragment.getInstance());
        assertTexts(protocol, "Oui", "Non");
        tap(protocol, "Oui");
        // Answering Oui gives the dose step, whose amount is for the pool's 40 m³.
        waitForTitle("Ajoutez 2400 g de pH moins pour 40 m³");
        assertTexts(protocol, "C'est fait", "Plus tard");
    }

    @Test
    public void withoutPlaceTheWeatherCardAsksForItAndOpensTheMap() throws Exception {
        // The cloud from setUp is stopped and replaced by one whose pool has no place.
        cloud.stop();
        start(new JSONObject());
        readings(24.6, 7.2, 2.0);
        MainActivity home = signIn(host);

        tap(page(ConnectedPoolFragment.getInstance()), str(R.string.enterYourPoolsLocationToBeAbleToDisplayTheWeather));
        // The next started activity is the map, given the pool's cloud id under connectedPool.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(poolId, next.getStringExtra("connectedPool"));
    }

    @Test
    public void indicatorsShowTheGaugesAndATapOpensThatSensorsHistory() {
        readings(24.6, 7.2, 2.4);
        MainActivity home = signIn(host);
        home.bottomNavigationView.setSelectedItemId(1);
        AppHost.idle();

        View indicators = page(IndicatorsFragment.getInstance());
        assertTexts(indicators, "24.6°", "7.2");
        // The two gauge arrows are pinned to exact rotations for these readings, 28° and 60°,
        // within half a degree.
        assertEquals(28f, indicators.findViewById(R.id.manometerContainer1).findViewById(R.id.arrowImageView).getRotation(), 0.5f);
        assertEquals(60f, indicators.findViewById(R.id.arrowImageView2).getRotation(), 0.5f);
        String[] titles = {str(R.string.compactWaterTemperature), str(R.string.pH), str(R.string.chlorine)};
        // The three cards open the history with inputIndex 0, 1 and 2, in the order temperature,
        // pH, chlorine.
        for (int i = 0; i < 3; i++) {
            tap(indicators, titles[i]);
            // getNextStartedActivity takes each intent off the queue, so each pass sees only its
            // own tap's intent.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(SensorHistoryActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(i, next.getIntExtra("inputIndex", -1));
        }
    }

    @Test
    public void withoutReadingEachPageSaysTheAnalysisIsInProgress() {
        // No readings were set, so every value is missing.
        MainActivity home = signIn(host);

        assertTexts(page(ConnectedPoolFragment.getInstance()),
                "--", str(R.string.analysisInProgress));
        home.bottomNavigationView.setSelectedItemId(1);
        AppHost.idle();
        View indicators = page(IndicatorsFragment.getInstance());
        // "--°" and "--" stand in place of the values, and the arrow checked here is hidden.
        assertTexts(indicators, "--°", "--");
        assertEquals(View.INVISIBLE, indicators.findViewById(R.id.arrowImageView2).getVisibility());
        home.bottomNavigationView.setSelectedItemId(2);
        AppHost.idle();
        waitForTitle(str(R.string.analysisInProgress));
        // With no reading there is no step to confirm, so the done button is gone.
        assertEquals(View.GONE, page(ProtocolFragment.getInstance()).findViewById(R.id.done_button).getVisibility());
    }

    @Test
    public void protocolGoesFromTheDoseToTheTestAndIsDoneWhenTheWaterIsBackInRange() {
        protocolPageWithHighPh();
        View protocol = page(ProtocolFragment.getInstance());
        tap(protocol, "Oui");
        waitForTitle("Ajoutez");
        // "C'est fait" confirms the dose and brings the step that asks for a new measure.
        tap(protocol, "C'est fait");
        waitForTitle("Faites une nouvelle mesure de l'eau");

        // The pH is back in range in the cloud before OK is tapped, so the new measure finds
        // nothing to treat.
        cloud.setReading(poolId, "ph", 7.2);
        tap(protocol, str(R.string.ok));
        waitForTitle(str(R.string.everythingIsFine));
        assertEquals(View.GONE, protocol.findViewById(R.id.done_button).getVisibility());
    }

    @Test
    public void cancellingLeavesTheIssueShownUntilItIsMarkedSolved() {
        protocolPageWithHighPh();
        View protocol = page(ProtocolFragment.getInstance());
        tap(protocol, "Non");
        // Item 0 of the abort popup ends the treatment but keeps the issue shown.
        chooseInAbortPopup(0);

        assertTrue(AppHost.await(() -> AppHost.texts(protocol).contains(str(R.string.problemSolved)), 10000));
        // The title still states the issue, now without the question.
        assertTrue(title(), title().contains("Le pH de l'eau est trop élevé (7,8).") && !title().contains("Voulez-vous"));
        // Marking the issue solved clears it.
        tap(protocol, str(R.string.problemSolved));
        waitForTitle(str(R.string.everythingIsFine));
    }

    @Test
    public void suspendingSaysUntilWhenAndResumingBringsTheStepBack() {
        MainActivity home = protocolPageWithHighPh();
        View protocol = page(ProtocolFragment.getInstance());
        tap(protocol, "Non");
        // Item 2 pauses the analysis, and the title gives the day it resumes.
        chooseInAbortPopup(2);

        waitForTitle(str(R.string.analysisPausedUntil));
        // The expected day is now plus two days in milliseconds, formatted in the default locale's
        // medium date style.
        long until = System.currentTimeMillis() + 2 * 24 * 3600 * 1000L;
        String day = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(until));
        assertTrue(title(), title().contains(day));
        home.bottomNavigationView.setSelectedItemId(0);
        AppHost.idle();
        // The dashboard reports the pause too.
        assertTexts(page(ConnectedPoolFragment.getInstance()), str(R.string.analysisPaused));

        home.bottomNavigationView.setSelectedItemId(2);
        AppHost.idle();
        // Resuming brings back the first step with its question.
        tap(page(ProtocolFragment.getInstance()), str(R.string.resumeAnalysis));
        waitForTitle("Voulez-vous lancer le traitement ?");
        // The page's view is looked up again after switching pages.
        protocol = page(ProtocolFragment.getInstance());
        tap(protocol, "Oui");
        waitForTitle("Ajoutez 2400 g de pH moins pour 40 m³");
        tap(protocol, "C'est fait");
        waitForTitle("Faites une nouvelle mesure");
        TextView abort = protocol.findViewById(R.id.abort_button);
        // During the new-measure step, the abort button stays shown with the cancel label.
        assertEquals(View.VISIBLE, abort.getVisibility());
        assertEquals(str(R.string.cancel), abort.getText().toString());
    }
}
