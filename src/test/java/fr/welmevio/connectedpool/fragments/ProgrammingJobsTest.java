/*
 * Drives the programming page and its screens through the UI against a cloud server (CloudStandIn)
 * and a controller server (ModuleStandIn). It checks both what the app shows and the HTTP requests
 * the controller received. Most jobs go through onBothRoutes: for each route it starts a new
 * controller, starts the app anew with openHome, runs the job, then asserts with assertRoute that
 * every request came the expected way. On the local route the cloud cannot reach the controller
 * and the gateway is pointed at it directly; on the relay route the cloud forwards to it. The
 * screens edit the pump's device cache, read through cache(), and rows are found by their shown
 * text after a forced layout.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.FilteringTypeActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.ManualBoostActivity;
import fr.welmevio.connectedpool.activities.PoolProgramActivity;
import fr.welmevio.connectedpool.activities.PoolWindowActivity;
import fr.welmevio.connectedpool.activities.SplashActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram;
import fr.welmevio.connectedpool.host.AppHost;
import fr.welmevio.connectedpool.host.CloudStandIn;
import fr.welmevio.connectedpool.host.ModuleStandIn;

/**
 * The programming page (page 3) and its screens against the cloud and controller stand-ins: a
 * pool with a gateway, a pump controller behind it and an analyser. Each job runs over the local
 * network and through the cloud's relay (onBothRoutes).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammingJobsTest {

    /**
     * This class creates its own account in its own cloud, with its own password.
     */
    private static final String EMAIL = "jane@example.org";
    private static final String PASSWORD = "Secret-42";
    private static final String PUMP = ModuleStandIn.PUMP_SN;
    /**
     * Kept so that tearDown can restore the default locale the week-start job changes.
     */
    private static final Locale LOCALE = Locale.getDefault();

    /** How the app reaches the controller. */
    private enum Route { LOCAL, RELAY }

    /**
     * One job, given the route so that onBothRoutes can run the same steps once per route.
     */
    private interface Job {
        void run(Route route) throws Exception;
    }

    /**
     * modules is replaced for each route and stopped before its successor; home and
     * poolStatusLoads belong to the latest app run.
     */
    private CloudStandIn cloud;
    private ModuleStandIn modules;
    private AppHost host;
    private MainActivity home;
    private HomeJobsTest.StatusLoads poolStatusLoads;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        App.getInstance().setServerUrl(cloud.baseUrl());
        cloud.addAccount(EMAIL, PASSWORD);
        JSONArray ids = new JSONArray();
        // Gateway, pump controller and analyser, each given by serial number with the manufacturer
        // type the cloud stores for it.
        String[][] pool = {{ModuleStandIn.GATEWAY_SN, "06"}, {PUMP, "97"}, {ModuleStandIn.ANALYSER_SN, "94"}};
        for (String[] module : pool) {
            JSONObject m = new JSONObject().put("serialNumber", module[0]).put("manufacturerType", module[1]);
            ids.put(cloud.addModule(EMAIL, m).getString("id"));
        }
        // The pool lists the three modules by the ids the cloud returned.
        cloud.addPool(EMAIL, new JSONObject().put("name", "Garden pool").put("modules", ids));
    }

    @After
    public void tearDown() {
        Locale.setDefault(LOCALE);
        // Null when a test fails before starting any controller.
        if (modules != null) {
            modules.stop();
        }
        cloud.stop();
    }

    // ------------------------------------------------------------------------------------------
    // Jobs
    // ------------------------------------------------------------------------------------------

    @Test
    public void lanDiscoveryTakesThePageToTheControllerOverLocalHttp() throws Exception {
        // Wi-Fi is made to look connected with a loopback address, so the app's LAN scan searches
        // the host the controller listens on.
        WifiManager wifi = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The relay route with announcing on: the cloud forwards to the controller while it can
        // also be found on the LAN.
        startModules(Route.RELAY, true);

        // the page reads the controller through the relay while the scan runs (about 8 s)
        openHome(Route.RELAY, 1);
        showPage();
        // The requests read through the relay, counted so that the later ones can be taken apart.
        int before = modules.requests().size();
        assertTrue(before > 0);
        assertRoute(Route.RELAY, modules.requests());

        // then the gateway is known on the LAN, on the stand-in's own port, and the page's next
        // status goes straight to it
        CommunicationData gateway = home.connectedPool.getGateway().communicationData;
        // Waits up to 20 s for the scan to mark the gateway as reached over the LAN and for the
        // status reload that follows.
        assertTrue(AppHost.await(() -> gateway.isByNet() && poolStatusLoads.count >= 2, 20000));
        // The address ends with the controller's own port.
        assertEquals("127.0.0.1:" + modules.port(), gateway.getAddress());
        assertTrue(AppHost.await(() -> modules.requests().size() > before, 10000));
        // Only the requests after the relay reads are checked, and each of them must be local.
        List<ModuleStandIn.Received> after = modules.requests().subList(before, modules.requests().size());
        assertRoute(Route.LOCAL, after);
        assertEquals("status", endpoint(after.get(0)));
        // The page has been read and lists the light output.
        assertTrue(AppHost.await(() -> page().hasBeenRead && rows().contains("Light"), 10000));
    }

    @Test
    public void programmingPageReadsTheControllerThenPollsItsStatus() throws Exception {
        onBothRoutes(route -> {
            // the pump runs in a window from an hour ago to 100 minutes on, the light is on by hand
            int now = minuteOfDay();
            // With now = 600 (10:00), the window runs from (600 + 1380) % 1440 = 540, 09:00, to
            // 700, 11:40; the modulo keeps both inside the day.
            modules.setProgramWindow(PUMP, 0, 0, (now + 1380) % 1440, (now + 100) % 1440, 127);
            // Output 1, the light, is on by hand for 90 minutes, which the page shows as "Manual
            // active 01:30".
            modules.setOutput(PUMP, 1, ModuleStandIn.ACTION_ON, 90);
            showPage();
            List<String> endpoints = new ArrayList<>();
            for (ModuleStandIn.Received r : modules.requests()) {
                endpoints.add(endpoint(r));
                // Every request, on either route, is addressed to the gateway's serial number, not
                // the pump's.
                assertTrue(r.path, r.path.startsWith("/v2/module/" + ModuleStandIn.GATEWAY_SN + "/"));
            }
            // The first read asks for information, then programs, then status, in that order.
            assertEquals(Arrays.asList("information", "programs", "status"), endpoints);
            List<String> rows = rows();
            assertEquals(Arrays.asList("Pump", rows.get(1), "Light", "Manual active 01:30", "Auxiliary", "Off"), rows);
            // The remaining time is 01:40 or 01:39, depending on whether a minute ticks between
            // the setup and the read.
            assertTrue(rows.get(1), Arrays.asList("Active 01:40", "Active 01:39").contains(rows.get(1)));
            // The window's start reached the cache as the controller holds it.
            assertEquals((now + 1380) % 1440, cache().mPrograms[0].mWindows[0].mFrom);

            // every 30 s the page asks for the status again
            modules.setOutput(PUMP, 2, ModuleStandIn.ACTION_ON, 15);
            // Moves the main looper's clock on by 30 s, which runs the page's delayed status read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertTrue(AppHost.await(() -> rows().contains("Manual active 00:15"), 10000));
            // Four requests: the three of the first read and one status poll.
            assertEquals(4, modules.requests().size());
        });
    }

    @Test
    public void outputSwitchedOnThenOffByHand() throws Exception {
        onBothRoutes(route -> {
            showPage();
            // Row 3 holds the light's state, below its name in row 2.
            assertEquals("Off", rows().get(3));
            lightSwitch().performClick();
            assertTrue(until(() -> rows().contains("Manual active permanent")));
            // Switching on posts output index 1 with action 1 to manual, and the controller then
            // reports origin 1 for that output.
            assertEquals(new JSONObject().put("index", 1).put("action", 1).toString(), posted("manual").getJSONObject("relay").toString());
            assertEquals(1, relay(1).getInt("origin"));

            lightSwitch().performClick();
            assertTrue(until(() -> rows().get(3).equals("Off")));
            // Switching off posts action 0, and the controller's time for the output goes back to
            // 00:00.
            assertEquals(0, posted("manual").getJSONObject("relay").getInt("action"));
            assertEquals("00:00", relay(1).getString("time"));
        });
    }

    @Test
    public void programWindowAddedChangedThenDeleted() throws Exception {
        onBothRoutes(route -> {
            showPage();
            Activity program = open(row(page().getView(), "Light"));
            assertEquals(PoolProgramActivity.class, program.getClass());
            // A program with no window shows only its title and the add row.
            assertEquals(Arrays.asList("Light", "Add a time slot"), shown(program));

            // a new window runs every day: Sunday taken off, 21:00 to 23:30
            Activity window = open(row(program, "Add a time slot"));
            assertEquals(PoolWindowActivity.class, window.getClass());
            setTime(window, R.id.startTimePicker, 21, 0);
            window.findViewById(R.id.finButton).performClick();
            setTime(window, R.id.endTimePicker, 23, 30);
            // Unticks Sunday and leaves the other six days.
            tap(row(window, "Sunday"));
            // 21:00 to 23:30 gives a duration of 02:30.
            assertEquals("Duration : 02:30", ((TextView) window.findViewById(R.id.durationTextView)).getText().toString());
            // A ticked row shows its alertImageView.
            assertFalse(checked(row(window, "Sunday")));
            assertTrue(checked(row(window, "Monday")));
            // optionTextView saves the window and closes the screen; host.back returns the program
            // screen.
            window.findViewById(R.id.optionTextView).performClick();
            program = host.back();
            PoolProgram.PoolWindow added = cache().mPrograms[1].mWindows[0];
            // The cache holds minutes of the day, 1260 and 1410, and the days as bits: every day
            // is 127, and Sunday off leaves 63, so Sunday is the bit worth 64.
            assertEquals(Arrays.asList(21 * 60, 23 * 60 + 30, 63), Arrays.asList(added.mFrom, added.mTo, added.mDays));
            String hours = added.getTimeStringRepresentation(program);
            // The window's rows show its hours and its days, Monday to Saturday.
            assertEquals(Arrays.asList("Light", hours, "Mon Tue Wed Thu Fri Sat", "Add a time slot"), shown(program));

            // changed: it ends at 23:45 and runs on Sunday again
            window = open(row(program, hours));
            window.findViewById(R.id.finButton).performClick();
            setTime(window, R.id.endTimePicker, 23, 45);
            tap(row(window, "Sunday"));
            window.findViewById(R.id.optionTextView).performClick();
            program = host.back();
            // 23:45 is 1425, and Sunday ticked again gives 127; added is the same cache object,
            // changed in place.
            assertEquals(Arrays.asList(21 * 60, 23 * 60 + 45, 127), Arrays.asList(added.mFrom, added.mTo, added.mDays));
            hours = added.getTimeStringRepresentation(program);
            assertTrue(shown(program).contains(hours));

            // deleted
            window = open(row(program, hours));
            // Delete resets the window in the cache, and the program shows its add row again.
            tap(row(window, "Delete"));
            program = host.back();
            assertTrue(added.isReset());
            assertEquals(Arrays.asList("Light", "Add a time slot"), shown(program));
        });
    }

    @Test
    public void filtrationSetAutomaticByTemperatureThenUnderNormalOrOver() throws Exception {
        onBothRoutes(route -> {
            // Leaves the pump's program with no window, as the first list shows.
            modules.setProgramWindow(PUMP, 0, 0, -1, -1, 0);
            showPage();
            Activity program = open(row(page().getView(), "Pump"));
            assertEquals(Arrays.asList("Pump", "Automatic filtering", "Add a time slot", "Boost"), shown(program));
            CompoundButton automatic = row(program, "Automatic filtering").findViewById(R.id.infoSwitch);
            // Turning automatic filtering on replaces the windows with the filtering type, Normal
            // at first.
            automatic.performClick();
            assertTrue(cache().mPrograms[0].usesTemperature);
            assertEquals(Arrays.asList("Pump", "Automatic filtering", "Filtering", "Normal", "Boost"), shown(program));

            // Each pass opens the type screen, checks that the type chosen before is ticked, picks
            // the next one, then checks the cache offset: −120 for reduced, 120 for extended, 0
            // for normal.
            String[] types = {"Reduced filtering", "Extended filtering", "Normal"};
            int[] durations = {-120, 120, 0};
            for (int i = 0; i < types.length; i++) {
                Activity type = open(row(program, "Filtering"));
                assertEquals(FilteringTypeActivity.class, type.getClass());
                assertTrue(checked(row(type, i == 0 ? "Normal" : types[i - 1])));
                tap(row(type, types[i]));
                program = host.back();
                assertEquals(durations[i], cache().mPrograms[0].filteringDuration);
                assertTrue(shown(program).contains(types[i]));
            }

            // automatic off: the windows come back, and with nothing changed there is nothing to send
            automatic.performClick();
            assertFalse(cache().mPrograms[0].usesTemperature);
            assertTrue(shown(program).contains("Add a time slot"));
            // Closes the program screen, and host.back returns to the home.
            program.onBackPressed();
            host.back();
            // Nothing differs from the controller's programming any more, so the send button stays
            // hidden.
            assertEquals(View.INVISIBLE, sendButton().getVisibility());
        });
    }

    @Test
    public void manualBoostSentShowsThePumpInBoostWithItsRemainingTime() throws Exception {
        onBothRoutes(route -> {
            showPage();
            Activity program = open(row(page().getView(), "Pump"));
            Activity boost = open(row(program, "Boost"));
            assertEquals(ManualBoostActivity.class, boost.getClass());
            // The boost screen offers six durations under its title.
            assertEquals(Arrays.asList("Boost", "1 hour", "2 hours", "4 hours", "8 hours", "12 hours", "24 hours"), shown(boost));
            tap(row(boost, "4 hours"));
            assertTrue(checked(row(boost, "4 hours")));
            boost.findViewById(R.id.sendButton).performClick();
            // until lets the clock run until the screen finishes after the send.
            assertTrue(until(boost::isFinishing));
            // A 4-hour boost posts action 2 with time 04:00 for output 0, the pump, and the
            // controller then reports origin 2.
            assertEquals(new JSONObject().put("index", 0).put("time", "04:00").put("action", 2).toString(),
                    posted("manual").getJSONObject("relay").toString());
            assertEquals(2, relay(0).getInt("origin"));

            // Back to the program screen, closed, then back to the home, whose row 1 then reports
            // the boost.
            host.back().onBackPressed();
            host.back();
            assertTrue(AppHost.await(() -> rows().get(1).equals("Boost 04:00"), 10000));
        });
    }

    @Test
    public void aBoostSentJustBeforeLeavingTheAppCanBeSentAgainOnReturn() throws Exception {
        // Local route only, with two status loads so that openHome points the gateway at the
        // controller.
        startModules(Route.LOCAL, false);
        openHome(Route.LOCAL, 2);
        showPage();
        Activity boost = open(row(open(row(page().getView(), "Pump")), "Boost"));
        boost.findViewById(R.id.sendButton).performClick();
        // The boost screen is paused and stopped right after the send, as when the user leaves the
        // app.
        host.controller(boost).pause().stop();
        // the answer comes while the user is in another app
        assertTrue(until(() -> modules.requests().stream().anyMatch(r -> r.method.equals("POST") && endpoint(r).equals("manual"))));

        // Back in the foreground, the send button must be enabled again.
        host.controller(boost).restart().resume();
        assertTrue(boost.findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void windowDaysFollowAWeekThatStartsOnSaturday() throws Exception {
        // A locale whose week starts on Saturday; tearDown restores the saved one.
        Locale.setDefault(Locale.forLanguageTag("en-EG"));
        startModules(Route.LOCAL, false);
        // The light's window runs 10:00 to 11:00 on days 31, shown as Monday to Friday.
        modules.setProgramWindow(PUMP, 1, 0, 600, 660, 31);
        openHome(Route.LOCAL, 2);
        showPage();
        Activity program = open(row(page().getView(), "Light"));
        PoolProgram.PoolWindow window = cache().mPrograms[1].mWindows[0];
        String hours = window.getTimeStringRepresentation(program);
        // The days are listed from Monday, whatever the locale's first day.
        assertEquals(Arrays.asList("Light", hours, "Mon Tue Wed Thu Fri", "Add a time slot"), shown(program));

        // Monday taken off
        Activity edit = open(row(program, hours));
        tap(row(edit, "Monday"));
        assertFalse(checked(row(edit, "Monday")));
        edit.findViewById(R.id.optionTextView).performClick();
        host.back();
        // Monday off leaves 30, so Monday is still the bit worth 1 in this locale.
        assertEquals(30, window.mDays);
    }

    @Test
    public void editedProgrammingSentOnlyWhenChangedThenReadBack() throws Exception {
        onBothRoutes(route -> {
            modules.setProgramWindow(PUMP, 0, 0, -1, -1, 0);
            showPage();
            // With nothing edited, the send button is hidden.
            assertEquals(View.INVISIBLE, sendButton().getVisibility());

            // a window from 06:00 to 07:30 every day, then automatic filtration, extended
            Activity program = open(row(page().getView(), "Pump"));
            Activity window = open(row(program, "Add a time slot"));
            setTime(window, R.id.startTimePicker, 6, 0);
            window.findViewById(R.id.finButton).performClick();
            setTime(window, R.id.endTimePicker, 7, 30);
            window.findViewById(R.id.optionTextView).performClick();
            program = host.back();
            row(program, "Automatic filtering").findViewById(R.id.infoSwitch).performClick();
            // Extended filtering is picked on the type screen opened from the program.
            tap(row(open(row(program, "Filtering")), "Extended filtering"));
            // host.back returns the program screen, whose back press closes it; the second back
            // reaches the home.
            host.back().onBackPressed();
            host.back();
            // The edits make the send button appear, enabled.
            assertEquals(View.VISIBLE, sendButton().getVisibility());
            assertTrue(sendButton().isEnabled());

            sendButton().performClick();
            // The send ends with the button hidden again and the spinner stopped.
            assertTrue(until(() -> sendButton().getVisibility() == View.INVISIBLE && !page().swipeLayout.isRefreshing()));
            // The controller now holds the window as start 360, end 450 and cycles 127, and the
            // automatic mode with an offset of 120 minutes for extended.
            JSONObject pump = modules.read(PUMP, "programs").getJSONArray("programs").getJSONObject(0);
            assertEquals(360, pump.getJSONArray("startTimes").getInt(0));
            assertEquals(450, pump.getJSONArray("endTimes").getInt(0));
            assertEquals(127, pump.getJSONArray("startTimesCycles").getInt(0));
            JSONObject mode = pump.getJSONObject("programCharacteristics");
            assertTrue(mode.getBoolean("automaticWithTemperature"));
            assertEquals(120, mode.getInt("automaticWithTemperatureDurationOffset"));

            // the app started again reads it back from the controller
            openHome(route, 2);
            showPage();
            program = open(row(page().getView(), "Pump"));
            assertTrue(shown(program).contains("Extended filtering"));
            // Switching automatic off shows the window that came back from the controller.
            row(program, "Automatic filtering").findViewById(R.id.infoSwitch).performClick();
            PoolProgram.PoolWindow read = cache().mPrograms[0].mWindows[0];
            assertEquals(Arrays.asList(360, 450, 127), Arrays.asList(read.mFrom, read.mTo, read.mDays));
        });
    }

    // ------------------------------------------------------------------------------------------
    // Branches
    // ------------------------------------------------------------------------------------------

    @Test
    public void offlineControllerLeavesItsOutputsDisabledAndUnasked() throws Exception {
        startModules(Route.LOCAL, false);
        modules.setOffline(PUMP, true);
        openHome(Route.LOCAL, 2);
        home.bottomNavigationView.setSelectedItemId(3);
        // Only the information request reaches the offline pump controller; programs and status
        // are not asked.
        assertTrue(AppHost.await(() -> !page().swipeLayout.isRefreshing() && modules.requests().size() == 1, 10000));
        assertEquals("information", endpoint(modules.requests().get(0)));
        // Its outputs show as inactive and off, and the light's switch is disabled.
        assertEquals(Arrays.asList("Pump", "Inactive", "Light", "Off", "Auxiliary", "Off"), rows());
        assertFalse(lightSwitch().isEnabled());

        // a refresh of an offline controller asks nothing
        page().onClickRefresh(null);
        // The condition never holds, so this only lets 300 ms pass for any request to go out.
        AppHost.await(() -> false, 300);
        assertEquals(1, modules.requests().size());
    }

    @Test
    public void relayRefusalsLeaveTheControllerOffline() throws Exception {
        // Relay route only.
        startModules(Route.RELAY, false);
        openHome(Route.RELAY, 2);
        showPage();

        // the cloud cannot reach the controller any more: the next status fails
        cloud.setModuleHost(null);
        // The refresh's status cannot reach the controller, which is then marked offline and its
        // switch disabled.
        page().onClickRefresh(null);
        assertTrue(AppHost.await(() -> !lightSwitch().isEnabled(), 10000));
        assertFalse(home.connectedPool.getMPC().communicationData.isOnline());

        // a refused token: the session-expired prompt shows
        cloud.setModuleHost(modules.baseUrl());
        openHome(Route.RELAY, 2);
        showPage();
        // The cloud now refuses the app's tokens, so the refresh brings up the session-expired
        // dialog.
        cloud.expireTokens();
        page().onClickRefresh(null);
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Session expired"));
        assertFalse(home.connectedPool.getMPC().communicationData.isOnline());
        // Six requests: three for each app run's first read; neither failed refresh reached the
        // controller.
        assertEquals(6, modules.requests().size());
    }

    @Test
    public void eightWindowsAreListedInOrderWithNoRoomToAddOne() throws Exception {
        startModules(Route.LOCAL, false);
        // Window w starts at (8 − w) × 120 minutes and lasts an hour, so the windows are set from
        // 16:00 down to 02:00.
        for (int w = 0; w < 8; w++) {
            modules.setProgramWindow(PUMP, 1, w, (8 - w) * 120, (8 - w) * 120 + 60, 127);
        }
        openHome(Route.LOCAL, 2);
        showPage();
        Activity program = open(row(page().getView(), "Light"));
        List<String> shown = shown(program);
        // The title plus two rows per window, hours then days, make 1 + 2 × 8 = 17 texts; with
        // eight windows there is no add row.
        assertEquals(17, shown.size());
        assertFalse(shown.contains("Add a time slot"));
        PoolProgram.PoolWindow[] windows = cache().mPrograms[1].mWindows;
        for (int w = 0; w < 8; w++) {
            // After the read, the cache holds the windows sorted by start: window w starts at (w +
            // 1) × 120.
            assertEquals((w + 1) * 120, windows[w].mFrom);
            assertEquals(windows[w].getTimeStringRepresentation(program), shown.get(1 + 2 * w));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** Runs the job over the local network, then through the relay, each in a new app run. */
    private void onBothRoutes(Job job) throws Exception {
        // Route.values() gives LOCAL first, then RELAY.
        for (Route route : Route.values()) {
            startModules(route, false);
            openHome(route, 2);
            job.run(route);
            // Every request the controller received during the job must have come the route's way.
            assertRoute(route, modules.requests());
        }
    }

    /** A new controller stand-in; the cloud's relay reaches it only on the relay route. */
    private void startModules(Route route, boolean announce) throws Exception {
        // Stopped first, so only one controller runs at a time.
        if (modules != null) {
            modules.stop();
        }
        modules = ModuleStandIn.start(0, announce);
        // On the local route the cloud has no host to forward to, so any request that reaches the
        // controller came over the LAN.
        cloud.setModuleHost(route == Route.RELAY ? modules.baseUrl() : null);
    }

    /**
     * Starts the app as a new process: signs in the first time, opens the home with the stored
     * user afterwards, and waits for the given number of pool status loads (the second follows
     * the end of the LAN scan). On the local route the gateway is then set as the scan leaves it
     * for a module it found (see the LAN test): its address with the port, reached over the LAN.
     */
    private void openHome(Route route, int loads) throws Exception {
        host = new AppHost();
        poolStatusLoads = new HomeJobsTest.StatusLoads();
        EventBus.getDefault().register(poolStatusLoads);
        Activity screen = host.launch(SplashActivity.class);
        // With a stored user the splash leads straight to the home; only the first run signs in.
        if (!(screen instanceof MainActivity)) {
            screen.findViewById(R.id.sign_in_button).performClick();
            final Activity signIn = host.follow(screen);
            ((EditText) signIn.findViewById(R.id.email)).setText(EMAIL);
            ((EditText) signIn.findViewById(R.id.password)).setText(PASSWORD);
            signIn.findViewById(R.id.sign_in_button).performClick();
            // Waits for the sign-in screen to start its next activity before following it.
            assertTrue(AppHost.await(() -> shadowOf(signIn).peekNextStartedActivity() != null, 10000));
            screen = host.follow(signIn);
        }
        home = (MainActivity) screen;
        assertTrue(AppHost.await(() -> poolStatusLoads.count >= loads, 10000));
        // Set only on the local route and only after the second load, which follows the end of the
        // scan; the LAN job, with one load, leaves discovery to the scan.
        if (route == Route.LOCAL && loads >= 2) {
            CommunicationData gateway = home.connectedPool.getGateway().communicationData;
            gateway.setAddress("127.0.0.1:" + modules.port());
            gateway.setByNet(true);
            gateway.setOnline();
        }
    }

    /** Goes to page 3 and waits for the first read of the controller. */
    private void showPage() {
        home.bottomNavigationView.setSelectedItemId(3);
        // Waits for both the read flag and the stopped spinner, so the first read has fully ended.
        assertTrue(AppHost.await(() -> page().hasBeenRead && !page().swipeLayout.isRefreshing(), 10000));
    }

    private static PoolProgrammingFragment page() {
        return PoolProgrammingFragment.getInstance();
    }

    /** The programming being edited (the screens edit the device cache). */
    private static PoolProgramming cache() {
        // The screens edit this object in place, so jobs read their edits from it before any send.
        return DataManager.getInstance().getDeviceCache(PUMP).poolProgramming;
    }

    /** The texts of page 3's rows, laid out as shown. */
    private List<String> rows() {
        // Lays out the home first, so the RecyclerView has its rows bound.
        layout(home);
        return AppHost.texts(page().getView().findViewById(R.id.recyclerView));
    }

    private View sendButton() {
        return page().getView().findViewById(R.id.sendButton);
    }

    private CompoundButton lightSwitch() {
        return row(page().getView(), "Light").findViewById(R.id.infoSwitch);
    }

    /** The texts of an activity's screen (title and list), laid out as shown. */
    private static List<String> shown(Activity screen) {
        layout(screen);
        List<String> texts = AppHost.texts(screen.findViewById(R.id.enteteTextView));
        texts.addAll(AppHost.texts(screen.findViewById(R.id.recyclerView)));
        return texts;
    }

    private static void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // An exact 1080 × 2400 measure and layout of the decor view; a RecyclerView binds only the
        // rows that fit its laid-out height, so the lists would otherwise have no rows to read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
    }

    private static View row(Activity screen, String text) {
        layout(screen);
        return row(screen.getWindow().getDecorView(), text);
    }

    /** The row of the list under root that shows this text. */
    private static View row(View root, String text) {
        // Only the rows the RecyclerView has bound are searched; a miss fails with the list's
        // texts.
        RecyclerView list = root.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.texts(list));
    }

    private static void tap(View row) {
        // Clicks the row's container when it has one, and the row itself otherwise.
        View container = row.findViewById(R.id.container);
        (container != null ? container : row).performClick();
    }

    private Activity open(View row) {
        tap(row);
        // The started screen is followed from the activity that shows the row.
        return host.follow((Activity) row.getContext());
    }

    private static boolean checked(View row) {
        // A ticked row shows its alertImageView; an unticked one hides it.
        return row.findViewById(R.id.alertImageView).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("deprecation")
    private static void setTime(Activity window, int pickerId, int hour, int minute) {
        TimePicker picker = window.findViewById(pickerId);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    /** Runs the app with its clock moving on (for its delayed reads) until the condition holds. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Each turn runs 250 ms of the main looper's clock, then sleeps 20 ms of real time for
        // background replies; after 10 s of real time it makes one last check.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static String endpoint(ModuleStandIn.Received request) {
        // "/v2/module/SN/status" splits into "", "v2", "module", the serial number and "status",
        // so index 4 is the endpoint.
        return request.path.split("/")[4];
    }

    /** The body of the latest POST to this endpoint. */
    private JSONObject posted(String endpoint) throws Exception {
        // Stays null when no POST went to that endpoint; each later post replaces the one before.
        JSONObject body = null;
        for (ModuleStandIn.Received r : modules.requests()) {
            if (r.method.equals("POST") && endpoint(r).equals(endpoint)) {
                body = new JSONObject(r.body);
            }
        }
        return body;
    }

    private JSONObject relay(int output) throws Exception {
        // One output's entry in the status the controller now reports.
        return modules.read(PUMP, "status").getJSONArray("relay").getJSONObject(output);
    }

    /** Local calls carry the app's "Connection: close", which the relay does not pass on. */
    private static void assertRoute(Route route, List<ModuleStandIn.Received> requests) {
        for (ModuleStandIn.Received r : requests) {
            // Local requests must carry "close" exactly, and relayed ones must not.
            assertEquals(route + ": " + r + " " + r.headers, route == Route.LOCAL, "close".equals(r.headers.get("Connection")));
        }
    }

    private static int minuteOfDay() {
        // Minutes since midnight on the local clock: 10:00 gives 600.
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }
}
