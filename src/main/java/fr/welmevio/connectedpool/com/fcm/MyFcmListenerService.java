/*
 * Firebase messaging service that keeps the backend in step with the device's push token and turns
 * incoming data messages into pool refreshes and notifications. When a token arrives,
 * checkNewToken may first resend the stored token as web request 16. It then sends the new token
 * as request 15 and stores that token only once the server accepts it. When a message arrives, its
 * "payload" JSON can trigger a status fetch for one connected pool. Its "alert" text goes to
 * sendNotification, which shows it only while the app is in the background.
 */
package fr.welmevio.connectedpool.com.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Set to the service itself in onCreate, which runs before onNewToken passes it on.
     */
    private Context mContext;

    private static String WATERAIR_NOTIFICATION = "waterair_notification";

    @Override
    public void onCreate() {
        super.onCreate();
        this.mContext = this;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        checkNewToken(token, mContext);
    }

    /**
     * Because && binds tighter than ||, the first request goes out when token is null, or when a
     * non-empty stored token differs from the new one. A null token therefore only resubmits the
     * stored value.
     */
    public static void checkNewToken(final String token, Context context) {
        final String regId = getInternalRegistrationId();
        if (null == token || !regId.equals(token) && !regId.isEmpty()) {
            // Send the internally stored token to the CMS
            WebRequest fGCMTokenRequest = WebConstants.createWebRequest(App.getInstance(), 16, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", App.getInstance().getUserToken());
            fGCMTokenRequest.addHeaders(headers);
            JSONObject params = new JSONObject();
            try {
                // This is the previously stored token read from App, not the new one passed in.
                params.put("token", App.getInstance().getFcmToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fGCMTokenRequest.addParams(params);
            App.getInstance().addToRequestQueue(fGCMTokenRequest);
        }

        // Stops here for a null token, so only the first request is sent.
        if(token == null) return;

        // Send the new token, store it internally once accepted
        WebRequest fGCMTokenRequest = WebConstants.createWebRequest(App.getInstance(), 15, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The token is recorded only on success, so a failed send keeps the old stored
                // value in place.
                storeRegistrationId(token);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        final String temp_token = token;

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        fGCMTokenRequest.addHeaders(headers);
        JSONObject params = new JSONObject();
        try {
            params.put("token", temp_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fGCMTokenRequest.addParams(params);
        App.getInstance().addToRequestQueue(fGCMTokenRequest);
    }

    public static void storeRegistrationId(String registrationId) {
        App.getInstance().setFcmToken(registrationId);
    }

    public static String getInternalRegistrationId() {
        return App.getInstance().getFcmToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map<String, String> data = message.getData();
        // Guards against a missing data map before the payload and alert lookups below.
        if (null == data) return;

        Log.e("data:", data.toString());
        // Starts as an empty object so that a missing or malformed payload makes optString return
        // "" and skips the pool refresh.
        JSONObject payload = new JSONObject();
        String payloadString = data.get("payload");
        if (null != payloadString) {
            try {
                payload = new JSONObject(payloadString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String poolIdentifier = payload.optString("poolIdentifier");
        if (!poolIdentifier.isEmpty()) {
            ConnectedPool currentPool = DataManager.getInstance().getConnectedPool(poolIdentifier);
            if (null != currentPool) {
                // Refreshes the cached pool's status from the server with no callbacks; unknown
                // identifiers are ignored.
                Networking.getConnectedPoolStatus(currentPool, null, null);
            }
        }

        String message_string = data.get("alert");
        // While the app is in the foreground, no notification is posted; the pool refresh above
        // still happens.
        if (null != message_string && !App.getInstance().isInForeground) {
            sendNotification(message_string);
        }
    }


    public static void sendNotification(String message) {
        String bodyMessage = "";
        String title = "";

        JSONArray titleLoc = new JSONArray();
        JSONArray loc = new JSONArray();
        String titleKey = "";
        String locKey = "";
        String launchImage = "";
        try {
            // A JSON alert such as {"title":"A","body":"B"} gives title A and body B. Plain text
            // like "Pool alarm" throws and falls to the catch below.
            JSONObject messageJson = new JSONObject(message.toString());
            title = messageJson.optString("title");
            bodyMessage = messageJson.optString("body");
            titleKey = messageJson.optString("title-loc-key");
            titleLoc = messageJson.optJSONArray("title-loc-args");
            locKey = messageJson.optString("loc-key");
            loc = messageJson.optJSONArray("loc-args");
            launchImage = messageJson.optString("launch-image");

        } catch (JSONException e) {
            // For a non-JSON alert, the raw text becomes the body and the app name becomes the
            // title.
            if (null != message && !message.isEmpty()) {
                title = App.getInstance().getResources().getString(R.string.app_name);
                bodyMessage = message;
            }
        }

        // A JSON alert without a "body" field yields "" here, so nothing is posted.
        if (null == bodyMessage || bodyMessage.isEmpty()) {
            return;
        }
        if (null == title || title.isEmpty()) {
            title = App.getInstance().getResources().getString(R.string.app_name);
        }
        NotificationManager mNotificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, so the notification is only built when a manager
        // exists.
        if (null != mNotificationManager) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getInstance());
            mBuilder.setSmallIcon(R.drawable.pool_picto_white);
            mBuilder.setColor(ContextCompat.getColor(App.getInstance(), R.color.primary));
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(bodyMessage);
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(App.getInstance(), MainActivity.class);

            // If MainActivity is already in the task, the activities above it are cleared instead
            // of stacking a new copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // refreshes it on every notification.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            App.getInstance(),
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
            // The LED blinks in the primary colour, on for 1000 ms and off for 5000 ms.
            mBuilder.setLights(ContextCompat.getColor(App.getInstance(), R.color.primary), 1000, 5000);
            mBuilder.setTicker(bodyMessage);
            mBuilder.setAutoCancel(true);
            mBuilder.setGroup(WATERAIR_NOTIFICATION);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(bodyMessage);
            mBuilder.setStyle(bigText);

            // Applies the system default sound, vibration and lights.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);

            // The fixed id 42 makes each new notification replace any earlier one still shown.
            mNotificationManager.notify(42, mBuilder.build());
        }
    }
}
