/*
 * Drives the account flows end to end under Robolectric. Each test builds a fresh AppHost, starts
 * the cloud and points the App singleton's server URL at it. It then clicks through the real
 * activities and checks both the screen reached and what the cloud and App hold afterwards.
 * Navigation goes through host.launch and host.follow, which return the activity started next.
 * Asynchronous work is waited on with await, which polls a condition for up to ten seconds. The
 * token and user JSON kept in App carry over when a test builds a new AppHost, so a relaunch meets
 * the stored sign-in data.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.fcm.MyFcmListenerService;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.host.AppHost;
import fr.welmevio.connectedpool.host.CloudStandIn;

/**
 * The account jobs (launch routing, sign-up, sign-in, my account, sign-out, the session and
 * version prompts, the links) through the app's screens, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Every test signs in or signs up with this address, and the sign-out test expects it back as
     * the single suggestion on the next sign-in form.
     */
    private static final String EMAIL = "jane@example.org";
    private static final String PASSWORD = "secret1";

    /**
     * Started anew in setUp and stopped in tearDown, so accounts, pools and push tokens added by
     * one test are gone before the next.
     */
    private CloudStandIn cloud;
    /**
     * Replaced mid-test by relaunch and by the expired-token test, to open the app again as after
     * a process restart.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        cloud = CloudStandIn.start();
        // Must run before any launch, since the screens send their requests to the server URL the
        // App singleton holds at that time.
        App.getInstance().setServerUrl(cloud.baseUrl());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void storedUserWithoutPoolIsSignedOutAtLaunch() throws Exception {
        // The cloud holds no pool for this stored user, and the splash is expected to clear both
        // token and user and end on LoginActivity rather than the home.
        App.getInstance().setUserToken("Bearer old");
        App.getInstance().setUserJSON(new JSONObject().put("id", "u1").put("email", EMAIL));

        Activity screen = host.launch(SplashActivity.class);
        assertEquals(LoginActivity.class, screen.getClass());
        // A cleared session leaves the token as an empty string, not null, and the user JSON as an
        // object with no keys.
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
    }

    @Test
    public void signUpMarksAMissingFieldThenCreatesTheAccountAndOpensTheNewPoolForm() {
        Activity form = signUpForm();
        fillSignUp(form, EMAIL);
        // Blanking one field after filling all the others shows that the check marks that field
        // alone, while the email wrapper stays without an error.
        type(form, R.id.register_form_first_name, "");
        form.findViewById(R.id.validate_button).performClick();
        // Idling lets the click's validation run before the wrapper errors are read.
        AppHost.idle();
        assertEquals("Required field", wrapperError(form, R.id.register_form_first_name_wrapper));
        assertNull(wrapperError(form, R.id.register_form_email_wrapper));

        type(form, R.id.register_form_first_name, "Jane");
        // what picking "Mister" in the status popup writes
        type(form, R.id.register_form_status, form.getString(R.string.mister));
        // confirmSignUp waits for the account-created dialog and confirms it, so the cloud account
        // exists by the assertions below.
        Activity poolForm = confirmSignUp(form);
        assertEquals("Jane", cloud.findAccount(EMAIL).optString("firstName"));
        // The status is stored as the key "mister", not as the translated label typed into the
        // field.
        assertEquals("mister", cloud.findAccount(EMAIL).optString("status"));
        assertEquals("C-100", cloud.findAccount(EMAIL).optJSONObject("waterair").optString("id"));
        // signed in: the token and the user fetched from the cloud are kept
        assertTrue(App.getInstance().getUserToken().startsWith("Bearer "));
        assertEquals(cloud.findAccount(EMAIL).optString("id"), App.getInstance().getUserJSON().optString("id"));
        assertEquals(PoolSettingsActivity.class, poolForm.getClass());
        assertTrue(poolForm.getIntent().getBooleanExtra("fromInstallation", false));
    }

    @Test
    public void signInChecksTheFormThenOpensTheHomeWithTheAccountPool() throws Exception {
        cloud.addAccount(EMAIL, PASSWORD);
        String poolId = cloud.addPool(EMAIL, new JSONObject().put("volume", 40)).optString("id");
        Activity signIn = signInForm(host.launch(SplashActivity.class));

        // The empty form flags both fields as required.
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Required field", wrapperError(signIn, R.id.emailWrapper));
        assertEquals("Required field", wrapperError(signIn, R.id.passwordWrapper));
        // An address with no domain suffix is rejected as invalid, while the password error clears
        // because a password is now typed.
        type(signIn, R.id.email, "jane@example");
        type(signIn, R.id.password, PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Invalid email address", wrapperError(signIn, R.id.emailWrapper));
        assertNull(wrapperError(signIn, R.id.passwordWrapper));

        // The mixed-case address still reaches the account stored in lower case, and the user kept
        // afterwards carries the lower-case email.
        MainActivity home = submit(signIn, "Jane@Example.org", PASSWORD);
        assertEquals(poolId, home.connectedPool.getId());
        // Volume is compared as a double with a 0.01 tolerance.
        assertEquals(40, home.connectedPool.getVolume(), 0.01);
        assertEquals(EMAIL, App.getInstance().getUserJSON().optString("email"));
    }

    @Test
    public void myAccountShowsTheAvatarAndTheUserReadOnly() throws Exception {
        MainActivity home = signedInHome();
        // The avatar URL is built from the signed-in user's id, and the cache key derived from it
        // is what the loaded bitmap is stored under.
        String url = WebConstants.getAvatarUrl(home, App.getInstance().getUserJSON().optString("id"));
        RecyclerView list = accountPage(home);
        String key = App.getInstance().getImageCache().getCachedKey(url);
        // the ImageLoader hands its replies on in batches, after a short delay
        await(() -> {
            // Each poll moves the main looper clock 100 ms ahead so delayed deliveries run, and
            // await keeps polling for up to ten seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return App.getInstance().getImageCache().getCachedBitmap(key) != null;
        });
        Bitmap avatar = App.getInstance().getImageCache().getCachedBitmap(key);
        assertEquals(4, avatar.getWidth());
        ImageView profile = AccountFragment.getInstance().getView().findViewById(R.id.profileImageView);
        // assertSame proves the profile view shows the very bitmap held in the cache.
        assertSame(avatar, ((BitmapDrawable) profile.getDrawable()).getBitmap());

        row(list, "My account").performClick();
        // follow returns the activity the home started on the row click, here the personal screen.
        Activity me = host.follow(home);
        assertEquals(PersonalActivity.class, me.getClass());
        assertEquals(20, me.getIntent().getIntExtra("requestType", 0));
        assertEquals(EMAIL, ((EditText) me.findViewById(R.id.register_form_email)).getText().toString());
        // Read-only mode: the email wrapper is disabled, and both the validate button and the
        // password layout are gone.
        assertFalse(me.findViewById(R.id.register_form_email_wrapper).isEnabled());
        assertEquals(View.GONE, me.findViewById(R.id.validate_button).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.passwordLayout).getVisibility());
    }

    @Test
    public void signOutUnregistersThePushTokenAndOffersTheEmailNextTime() throws Exception {
        MainActivity home = signedInHome();
        // the messaging service gets the phone's token and registers it for the user
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("fcm-1");
        // Registration completes asynchronously, so the test waits until the cloud lists the token
        // for this user before signing out.
        await(() -> cloud.pushTokens(EMAIL).contains("fcm-1"));

        row(accountPage(home), "Sign out").performClick();
        Activity login = host.follow(home);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        // Unregistering can finish after the screen change, hence the wait for the cloud's token
        // list to empty.
        await(() -> cloud.pushTokens(EMAIL).isEmpty());

        AutoCompleteTextView email = signInForm(login).findViewById(R.id.email);
        // Exactly one suggestion: the address just signed out, offered once.
        assertEquals(1, email.getAdapter().getCount());
        assertEquals(EMAIL, email.getAdapter().getItem(0));
    }

    @Test
    public void refusedTokenAsksToSignInAgainThenSignsOut() throws Exception {
        signedInHome();
        // From now on the cloud refuses every token it issued, while the App singleton still holds
        // its copy.
        cloud.expireTokens();
        // next start: the home loads the pool status with the stored token
        host = new AppHost();
        Activity home = host.launch(SplashActivity.class);
        assertEquals(MainActivity.class, home.getClass());
        // Passing null as previous lets any showing AlertDialog count as the first prompt.
        AlertDialog first = newPrompt(null);
        // the app is closed with the prompt up: the next start asks again
        closeAll();
        home = host.launch(SplashActivity.class);
        // Passing the first dialog, which is still showing after closeAll, forces the wait to find
        // a dialog created by the new launch.
        AlertDialog prompt = newPrompt(first);
        assertTrue(AppHost.texts(prompt.getWindow().getDecorView()).contains("Session expired"));

        // Confirming the prompt signs out: the home starts LoginActivity and the token is cleared.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, host.follow(home).getClass());
        assertEquals("", App.getInstance().getUserToken());
    }

    @Test
    public void outOfDateAppAsksForTheUpdate() throws Exception {
        cloud.addAccount(EMAIL, PASSWORD);
        // A minimum of 99.0 makes this build out of date for the cloud, so signing in ends on the
        // update prompt.
        cloud.setMinimumAppVersion("99.0");
        Activity signIn = signInForm(host.launch(SplashActivity.class));
        type(signIn, R.id.email, EMAIL);
        type(signIn, R.id.password, PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        AlertDialog first = newPrompt(null);
        // the app is closed with the prompt up: signing in again asks again
        closeAll();
        signIn = signInForm(host.launch(SplashActivity.class));
        type(signIn, R.id.email, EMAIL);
        type(signIn, R.id.password, PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        AlertDialog prompt = newPrompt(first);
        assertTrue(AppHost.texts(prompt.getWindow().getDecorView()).contains(signIn.getString(R.string.applicationOutOfDateMessage)));
        // The prompt comes instead of a session, so no token is kept.
        assertEquals("", App.getInstance().getUserToken());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // getNextStartedActivity consumes the recorded intent; the positive button opens the store
        // page of the app's own package through a market URI.
        Intent store = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + signIn.getPackageName(), store.getDataString());
    }

    @Test
    public void forgotPasswordHelpAndPrivacyLinksOpenTheBrowser() throws Exception {
        // Without a matching activity, the link clicks below would resolve to no browser.
        installBrowser();
        cloud.addAccount(EMAIL, PASSWORD);
        // An empty pool object is enough for sign-in to reach the home.
        cloud.addPool(EMAIL, new JSONObject());
        Activity signIn = signInForm(host.launch(SplashActivity.class));
        signIn.findViewById(R.id.forgotTextView).performClick();
        assertEquals("https://login.account-portal.example/password/reset", browsed(signIn));

        MainActivity home = submit(signIn, EMAIL, PASSWORD);
        row(accountPage(home), "Get help").performClick();
        assertEquals("https://portal.example", browsed(home));

        row(accountPage(home), "My account").performClick();
        Activity me = host.follow(home);
        // The privacy link sits on the personal screen reached from the My account row.
        me.findViewById(R.id.privacyTextView).performClick();
        assertEquals("https://legal.example/fr/cgu-app.html", browsed(me));
    }

    @Test
    public void refusalsAndNoNetworkShowTheirMessage() throws Exception {
        cloud.addAccount(EMAIL, PASSWORD);
        Activity login = host.launch(SplashActivity.class);
        Activity signIn = signInForm(login);
        type(signIn, R.id.email, EMAIL);
        type(signIn, R.id.password, "wrong-password");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The wrong password is answered with a popup, no token is kept, and the button is enabled
        // again for a retry.
        await(() -> "Wrong email address or password.".equals(popup()));
        assertEquals("", App.getInstance().getUserToken());
        assertTrue(signIn.findViewById(R.id.sign_in_button).isEnabled());

        // signUpForm launches the app again on the same host, while signIn stays referenced for
        // the last step.
        Activity form = signUpForm();
        fillSignUp(form, EMAIL);
        form.findViewById(R.id.validate_button).performClick();
        // Signing up with an address the cloud already holds shows the in-use message naming that
        // address.
        await(() -> "The email address jane@example.org is already in use.".equals(popup()));

        // Port 0 takes a free port, and closing the socket at the end of the block leaves the URL
        // pointing at a port nothing listens on, so the request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            App.getInstance().setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
        }
        // Retyping the right password on the earlier form shows that the failure now comes from
        // the connection, not the credentials.
        type(signIn, R.id.password, PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        await(() -> "No Internet connection. Please try again later.".equals(popup()));
    }

    @Test
    public void signUpThenSignInAgainReachesTheNewPoolFormThenTheHomeOnceThePoolExists() throws Exception {
        // fillSignUp returns its form so filling and confirming chain; the account's password is
        // PASSWORD.
        confirmSignUp(fillSignUp(signUpForm(), EMAIL));

        // With the account created but no pool yet, a restart lands on LoginActivity.
        Activity login = relaunch();
        assertEquals(LoginActivity.class, login.getClass());
        Activity signIn = signInForm(login);
        type(signIn, R.id.email, EMAIL);
        type(signIn, R.id.password, PASSWORD);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // Sign-in finishes asynchronously, so the wait ends once the form has started its next
        // screen.
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        Activity poolForm = host.follow(signIn);
        assertEquals(PoolSettingsActivity.class, poolForm.getClass());
        assertTrue(poolForm.getIntent().getBooleanExtra("fromInstallation", false));

        // Once the cloud holds a pool for the account, a fresh sign-in reaches the home with that
        // pool.
        String poolId = cloud.addPool(EMAIL, new JSONObject().put("volume", 55)).optString("id");
        MainActivity home = submit(signInForm(relaunch()), EMAIL, PASSWORD);
        assertEquals(poolId, home.connectedPool.getId());
    }

    /********** Helpers **********/

    /** Launches the app anew, as after a restart of the process. */
    private Activity relaunch() {
        host = new AppHost();
        return host.launch(SplashActivity.class);
    }

    private Activity signUpForm() {
        // The splash ends on the login screen here, and its sign-up button opens the form followed
        // below.
        Activity login = host.launch(SplashActivity.class);
        login.findViewById(R.id.sign_up_button).performClick();
        return host.follow(login);
    }

    /**
     * Fills every field except status with valid values; static, as it only touches the given
     * form.
     */
    private static Activity fillSignUp(Activity form, String email) {
        type(form, R.id.register_form_first_name, "Jane");
        type(form, R.id.register_form_last_name, "Doe");
        type(form, R.id.register_form_email, email);
        type(form, R.id.register_form_password, PASSWORD);
        type(form, R.id.register_form_waterair_customer_number, "C-100");
        type(form, R.id.register_form_mobile_phone, "0600000000");
        return form;
    }

    /** Confirms a filled sign-up form, then the "account created" dialog; returns the next screen. */
    private Activity confirmSignUp(Activity form) {
        form.findViewById(R.id.validate_button).performClick();
        // The latest dialog becomes an AlertDialog only once the cloud has answered the sign-up.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog created = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(created.getWindow().getDecorView()).contains("Account created"));
        created.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return host.follow(form);
    }

    private Activity signInForm(Activity login) {
        // The login screen's sign-in button opens the sign-in form that follow returns.
        login.findViewById(R.id.sign_in_button).performClick();
        return host.follow(login);
    }

    private MainActivity submit(Activity signIn, String email, String password) {
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // Waits until the form has started its next activity, so follow has one to return.
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        Activity next = host.follow(signIn);
        assertEquals(MainActivity.class, next.getClass());
        return (MainActivity) next;
    }

    private MainActivity signedInHome() throws Exception {
        cloud.addAccount(EMAIL, PASSWORD);
        // One pool of volume 40, so sign-in reaches the home and not the new-pool form.
        cloud.addPool(EMAIL, new JSONObject().put("volume", 40));
        return submit(signInForm(host.launch(SplashActivity.class)), EMAIL, PASSWORD);
    }

    /** The account page of the home (the last one), its list laid out. */
    private static RecyclerView accountPage(MainActivity home) {
        // The page count minus one, used as the item id, selects the last page.
        home.bottomNavigationView.setSelectedItemId(home.mViewPager.getAdapter().getCount() - 1);
        AppHost.idle();
        // Idling first lets the page switch settle before the AccountFragment instance's list is
        // read.
        return AccountFragment.getInstance().getView().findViewById(R.id.recyclerView);
    }

    /** The list row showing the text, scrolled into view. */
    private static View row(RecyclerView list, String text) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Scrolls to each position and forces a 1080 by 1920 layout, since a row exists as a
            // child only once laid out; a row at position 12 appears only after scrolling near it.
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // No row shows the text at any position, which fails the test.
        throw new AssertionError("no row " + text);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String wrapperError(Activity screen, int id) {
        CharSequence error = ((TextInputLayout) screen.findViewById(id)).getError();
        // null when the wrapper shows no error, so assertNull checks that a field passed.
        return error == null ? null : error.toString();
    }

    /** The message of the app's cross popup on screen, or null. */
    private static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null if no dialog exists yet, if the latest one is dismissed, or if it has no
        // messageTextView, which is how the cross popup is told apart from other dialogs.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.messageTextView);
        return message == null ? null : message.getText().toString();
    }

    /** A browser for https links, so that resolveActivity finds one. */
    private static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }

    private static String browsed(Activity screen) {
        // Consumes the latest started intent, so each call checks the launch caused by the click
        // just before it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** A showing dialog other than the previous one. */
    private static AlertDialog newPrompt(Dialog previous) {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Every screen finished and destroyed, dialogs left as they are. */
    private void closeAll() {
        // host.top() is read again after each back, and the loop ends once no activity is left.
        for (Activity a = host.top(); a != null; a = host.top()) {
            a.finish();
            host.back();
        }
    }

    private static void await(BooleanSupplier condition) {
        // Ten-second timeout: a condition never met fails the test here.
        assertTrue(AppHost.await(condition, 10000));
    }
}
