/*
 * Calls MyFcmListenerService's onNewToken and onMessageReceived directly, after signing in against
 * a cloud holding one pool with temperature 24.6, pH 7.2 and chlorine 2.0. Token tests check what
 * the cloud and App keep. Message tests check the home page's status and the notifications posted.
 * Whether the app counts as in the foreground is driven through ProcessLifecycleOwner by
 * processLifecycle.
 */
package fr.welmevio.connectedpool.com.fcm;

import static fr.welmevio.connectedpool.fragments.HomeJobsTest.EMAIL;
import static fr.welmevio.connectedpool.fragments.HomeJobsTest.assertTexts;
import static fr.welmevio.connectedpool.fragments.HomeJobsTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.fragments.ConnectedPoolFragment;
import fr.welmevio.connectedpool.fragments.HomeJobsTest;
import fr.welmevio.connectedpool.host.AppHost;
import fr.welmevio.connectedpool.host.CloudStandIn;

/** Push messages, played as Firebase would hand them to the app's service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PushJobsTest {

    private AppHost host;
    private CloudStandIn cloud;
    private String poolId;
    private MyFcmListenerService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cloud = CloudStandIn.start();
        App.getInstance().setServerUrl(cloud.baseUrl());
        // A pool with no extra fields; its id is used for readings and in the payload message.
        poolId = HomeJobsTest.poolInCloud(cloud, new JSONObject()).getString("id");
        cloud.setReading(poolId, "temperature", 24.6);
        cloud.setReading(poolId, "ph", 7.2);
        cloud.setReading(poolId, "chlorine", 2.0);
        HomeJobsTest.signIn(host);
        // create() runs the service's onCreate, so its callbacks can then be called directly.
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    @After
    public void tearDown() {
        cloud.stop();
        // the process lifecycle outlives the test: later apps must not start in the foreground
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            processLifecycle(Lifecycle.Event.ON_STOP);
        }
    }

    private static RemoteMessage message(String key, String value) {
        Bundle data = new Bundle();
        // RemoteMessage reads its fields from this bundle; each message carries "from" and a
        // single data key.
        data.putString("from", "1234567890");
        data.putString(key, value);
        return new RemoteMessage(data);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The process lifecycle as the system gives it (its provider is not run under Robolectric):
     * the event the app's lifecycle listener gets when its last screen stops or the first starts.
     */
    private static void processLifecycle(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    /** The app goes to the background (from a fresh process lifecycle, it first came to the foreground). */
    private void background() {
        processLifecycle(Lifecycle.Event.ON_START);
        processLifecycle(Lifecycle.Event.ON_STOP);
    }

    @Test
    public void aNewTokenIsRegisteredWithTheCloudInPlaceOfTheOldOne() {
        service.onNewToken("token-1");
        // The first token must be stored in App before the second one arrives.
        assertTrue(AppHost.await(() -> App.getInstance().getFcmToken().equals("token-1"), 10000));
        service.onNewToken("token-2");

        // The cloud ends up holding only token-2, so the new token replaces the old one rather
        // than being added.
        assertTrue(AppHost.await(() -> cloud.pushTokens(EMAIL).equals(Collections.singletonList("token-2")), 10000));
        assertTrue(AppHost.await(() -> App.getInstance().getFcmToken().equals("token-2"), 10000));
    }

    @Test
    public void aTokenTheCloudRefusesIsNotKept() {
        cloud.expireTokens();
        service.onNewToken("token-1");

        // the refusal of the session is told once the reply is in
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null && AppHost.texts(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).contains(str(R.string.sessionExpiredTitle)), 10000));
        // After the refusal, App's token stays the empty string.
        assertEquals("", App.getInstance().getFcmToken());
        assertTrue(cloud.pushTokens(EMAIL).isEmpty());
    }

    @Test
    public void aMessageNamingThePoolRefreshesItsStatus() {
        // The pH is changed after sign-in, so only a refresh can show the new status.
        cloud.setReading(poolId, "ph", 7.8);
        service.onMessageReceived(message("payload", "{\"poolIdentifier\":\"" + poolId + "\"}"));

        assertTrue(AppHost.await(() -> AppHost.texts(ConnectedPoolFragment.getInstance().getView())
                .contains(str(R.string.yourPoolNeedsYou)), 10000));
        // The app is still in the foreground here, and no notification is posted.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void anAlertInTheBackgroundIsNotifiedOpensTheHomeAndIsClearedOnReturn() {
        background();
        assertFalse(App.getInstance().isInForeground);
        service.onMessageReceived(message("alert", "{\"title\":\"pH trop élevé\",\"body\":\"Votre piscine a besoin de vous\"}"));

        assertEquals(1, notifications().getAllNotifications().size());
        // The alert is posted with id 42, and its title and text come from the JSON alert.
        Notification shown = notifications().getNotification(42);
        assertEquals("pH trop élevé", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Votre piscine a besoin de vous", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        MainActivity home = (MainActivity) host.start(tapped);
        // The process lifecycle does not move when an activity starts here, so ON_START is given
        // by hand.
        processLifecycle(Lifecycle.Event.ON_START);
        assertTrue(App.getInstance().isInForeground);
        // Returning to the foreground clears the posted notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(AppHost.await(() -> ConnectedPoolFragment.getInstance().hasBeenRead, 10000));
        // The status read back reflects the pool's pH of 7.2 from setUp, and the home opens on
        // page 0.
        assertTexts(ConnectedPoolFragment.getInstance().getView(), str(R.string.everythingIsFine));
        assertEquals(0, home.mViewPager.getCurrentItem());
    }

    @Test
    public void alertsAreShownOnlyInTheBackgroundAndOnlyWithABody() {
        // In the foreground an alert with a body still posts nothing.
        service.onMessageReceived(message("alert", "Contrôlez votre piscine"));
        assertTrue(notifications().getAllNotifications().isEmpty());

        background();
        // A JSON alert with a title but no body posts nothing, even in the background.
        service.onMessageReceived(message("alert", "{\"title\":\"Sans texte\"}"));
        assertTrue(notifications().getAllNotifications().isEmpty());
        service.onMessageReceived(message("alert", "Contrôlez votre piscine"));
        Notification shown = notifications().getNotification(42);
        // A plain-text alert becomes the body, and the app name becomes the title.
        assertEquals(str(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Contrôlez votre piscine", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
