/*
 * Holds process-wide state for the app: status flags, a lazily built Volley request queue with
 * image loader and bitmap cache, shared dialogs and an InfoManager, plus credentials and the
 * server URL kept in private SharedPreferences. onCreate stores the instance in a static field and
 * registers AppLifecycleListener on the process lifecycle. When the app comes to the foreground,
 * the listener restarts BLE scanning and clears notifications. When it goes to the background, it
 * stops scanning, empties the nearby-device list and resets PoolProgrammingFragment's read flags.
 * getImageLoader depends on getRequestQueue having created the queue first.
 */
package fr.welmevio.connectedpool.data_model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.web.CustomHurlStack;
import fr.welmevio.connectedpool.com.web.LruBitmapCache;
import fr.welmevio.connectedpool.custom_views.DeprecatedDialog;
import fr.welmevio.connectedpool.custom_views.SessionExpiredDialog;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    private DeprecatedDialog deprecatedDialog;
    private SessionExpiredDialog sessionExpiredDialog;
    /**
     * Set true in onCreate, then flipped by AppLifecycleListener on each process start and stop.
     */
    public boolean isInForeground;
    public boolean noLocationPermission;

    public boolean ongoingDFU;
    public LocationManager locationManager;

    public boolean mbFromHandleClick;
    public boolean mJustAskedBTActivation;
    public boolean mJustAskedGPSActivation;

    private static App app;

    private LifecycleObserver lifecycleListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first, so that getInstance returns the framework-created Application instead of
        // building a new one.
        app = this;
        noLocationPermission = false;
        mbFromHandleClick = false;
        mJustAskedBTActivation = false;
        mJustAskedGPSActivation = false;

        SoundPlayer.getInstance();

        isInForeground = true;
        ongoingDFU = false;

        lifecycleListener = new AppLifecycleListener();
        // The observer is attached to the whole process's lifecycle, so ON_START fires when the
        // first activity starts and ON_STOP after the last one stops, rather than following any
        // single activity.
        ProcessLifecycleOwner.get().getLifecycle()
                .addObserver(lifecycleListener);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @NonNull
    public static synchronized App getInstance() {
        if (app == null) {
            app = new App();
        }
        return app;
    }

    private InfoManager mInfoManager;

    @NonNull
    public InfoManager getInfoManager() {
        if (mInfoManager == null) {
            mInfoManager = new InfoManager();
        }
        return mInfoManager;
    }

    public boolean hasBleFeature() {
        boolean rep = false;
        // BLE is only checked from API 18 upward; older systems always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rep = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return rep;
    }

    @NonNull
    public DeprecatedDialog getDeprecatedDialog() {
        if (deprecatedDialog == null) {
            deprecatedDialog = DeprecatedDialog.getInstance();
        }
        return deprecatedDialog;
    }

    @NonNull
    public SessionExpiredDialog getSessionExpiredDialog() {
        if (sessionExpiredDialog == null) {
            sessionExpiredDialog = SessionExpiredDialog.getInstance();
        }
        return sessionExpiredDialog;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isBluetoothLEStarted() {
        if (getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetoothManager = (BluetoothManager) getInstance()
                    .getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null) {
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter != null) {
                    return mBluetoothAdapter.isEnabled();
                }
            }
        }
        return false;
    }

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private LruBitmapCache mLruBitmapCache;

    @NonNull
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built once, with CustomHurlStack wrapping a UrlRewriter, so every request added
            // through this class goes through that stack.
            mRequestQueue = Volley.newRequestQueue(this, new CustomHurlStack(new CustomHurlStack.UrlRewriter()));
        }
        return mRequestQueue;
    }

    @NonNull
    public ImageLoader getImageLoader() {
        // The call ensures mRequestQueue is non-null before it is read directly as the
        // ImageLoader's queue.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue, getImageCache());
        }
        return mImageLoader;
    }

    public LruBitmapCache getImageCache() {
        if (mLruBitmapCache == null) {
            mLruBitmapCache = new LruBitmapCache(this);
        }
        return mLruBitmapCache;
    }

    public <T> void addToRequestQueue(@NonNull Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Cancels only requests whose tag equals the given one; a null tag or untagged requests match
     * nothing, and if the queue was never created there is nothing to cancel.
     */
    public void cancelPendingRequests(final Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    if (request.getTag() != null && tag != null) {
                        return request.getTag().equals(tag);
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    public void showDeprecatedPopup(Activity activity) {
        getDeprecatedDialog().show(activity);
    }

    public void showSessionExpiredPopup(Activity activity) {
        mInfoManager.hide();
        getSessionExpiredDialog().show(activity);
    }

    @NonNull
    public JSONObject getUserJSON() {
        // All credential accessors share one private preferences file named after the package. The
        // keys are "user", "token", "appToken", "regId" and "serverUrl".
        SharedPreferences prefs = getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        // When the key is missing the default is empty text, which JSONObject cannot parse; that
        // case, like corrupt stored data, falls into the catch and yields an empty object instead
        // of an exception.
        String userAsStringJSON = prefs.getString("user", "");
        JSONObject user;
        try {
            user = new JSONObject(userAsStringJSON);
        } catch (JSONException e) {
            user = new JSONObject();
        }
        return user;
    }

    public void setUserJSON(JSONObject user) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("user", user.toString());
        // commit writes to disk synchronously on the calling thread before returning; the other
        // setters below do the same.
        prefsEditor.commit();
    }

    @NonNull
    public String getUserToken() {
        SharedPreferences prefs = getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        // A missing token comes back as an empty string rather than null, matching the @NonNull
        // contract.
        String user_token = prefs.getString("token", "");
        return user_token;
    }

    public void setUserToken(String token) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("token", token);
        prefsEditor.commit();
    }

    @NonNull
    public String getAppToken() {
        SharedPreferences prefs = getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        String app_token = prefs.getString("appToken", "");
        return app_token;
    }

    public void setAppToken(String appToken) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("appToken", appToken);
        prefsEditor.commit();
    }

    @NonNull
    public String getFcmToken() {
        SharedPreferences prefs = getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        String regId = prefs.getString("regId", "");
        return regId;
    }

    public void setFcmToken(String regId) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("regId", regId);
        prefsEditor.commit();
    }

    @NonNull
    public String getServerUrl() {
        SharedPreferences prefs = getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE);
        // Base URL of the cloud (scheme, host[:port]). Nothing stored, or "", gives the production
        // server.
        String serverUrl = prefs.getString("serverUrl", "");
        // The https prefix is added only to the fallback; a stored value is returned as given, so
        // whatever setServerUrl saved must already include its scheme.
        if (serverUrl.isEmpty()) {
            serverUrl = "https://" + CtesWFBL.URL_SERVEUR;
        }
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        SharedPreferences.Editor prefsEditor = App.getInstance().getSharedPreferences(
                App.getInstance().getPackageName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("serverUrl", serverUrl);
        prefsEditor.commit();
    }

    public int getClientID() {
        return 7;
    }

    /**
     * Its annotated methods are invoked through App_AppLifecycleListener_LifecycleAdapter, which
     * maps ON_START and ON_STOP to them.
     */
    class AppLifecycleListener implements androidx.lifecycle.LifecycleObserver {
        @androidx.lifecycle.OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onMoveToForeground() {
            isInForeground = true;
            // Both activation-request flags are cleared every time the app returns to the
            // foreground.
            mJustAskedBTActivation = false;
            mJustAskedGPSActivation = false;
            BLE_Scanner.getInstance().startBLEScanDevices();
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, so none remain once the
            // user is back in the app.
            notificationManager.cancelAll(); // clear notifs
        }

        @androidx.lifecycle.OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onMoveToBackground() {
            isInForeground = false;
            // Scanning stops while in the background, and the nearby list is emptied, so no
            // entries from before the stop remain when ON_START restarts scanning.
            BLE_Scanner.getInstance().stopBLEScanDevices();
            DataManager.getInstance().getNearbyDevicesList().clear();
            // Resets the fragment singleton's status flags so that its first-status handling
            // starts over after the app returns.
            PoolProgrammingFragment.getInstance().hasBeenRead = false;
            PoolProgrammingFragment.getInstance().isFirstStatus = true;
            PoolProgrammingFragment.getInstance().statusHasBeenDone = false;
        }
    }
}
