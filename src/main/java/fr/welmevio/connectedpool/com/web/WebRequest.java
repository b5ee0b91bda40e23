package fr.welmevio.connectedpool.com.web;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.data_model.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requête Volley dont la réponse est toujours un JSONObject.
 *
 * Reply shapes: an empty body gives {}, a JSON object is passed as is, a JSON array is wrapped as
 * {"values": array} and any other text as {"value": text}.
 *
 * Errors: listeners test response.opt("err"), so a 4xx reply with a JSON body is delivered to the
 * listener as {"err": ...} (the body itself when it already has "err"). 5xx replies, 4xx replies
 * without a JSON body and transport failures go to the ErrorListener (getUserToken reads a
 * ServerError 500 as wrong credentials). A 401 on a request that carried the user token goes to
 * the ErrorListener too and posts UserEvent("session_expired") if that token is still the stored
 * one; a reply whose err.code is
 * "deprecated_application_version" posts UserEvent("deprecated_application_version") and is
 * delivered as an err.
 */
public class WebRequest extends Request<JSONObject> {

    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

    private static final String DEPRECATED_VERSION_CODE = "deprecated_application_version";

    private final Response.Listener<JSONObject> mListener;

    // headers ajoutés par WebConstants et par l'appelant
    private final Map<String, String> mHeaders = new HashMap<>();

    // paramètres : corps JSON, ou query string pour GET et DELETE
    private JSONObject mParams;

    public WebRequest(int method, String url, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        // replies depend on the token sent, they must never come back from the disk cache
        setShouldCache(false);
    }

    /**
     * Adds (or replaces) headers. Line breaks are removed from the values: the Basic credentials
     * are encoded with Base64.DEFAULT, which ends with "\n", and HttpURLConnection refuses it.
     */
    public void addHeaders(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                mHeaders.put(header.getKey(), header.getValue().replace("\r", "").replace("\n", ""));
            }
        }
    }

    /**
     * Sets the request params: the JSON body, or the query string for GET and DELETE.
     */
    public void addParams(JSONObject params) {
        mParams = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return new HashMap<>(mHeaders);
    }

    /**
     * URL with the params as query string for the methods without body. Volley opens the
     * connection (and builds the cache key) from getUrl().
     */
    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (hasBody() || mParams == null || mParams.length() == 0) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = mParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = mParams.opt(key);
            // a null param is left out
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(key)).append('=').append(encode(value.toString()));
        }
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        if (!hasBody() || mParams == null) {
            return null;
        }
        try {
            return mParams.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return Response.success(toJSONObject(decode(response)), HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Runs on the network thread. 4xx replies with a JSON body become an ErrorReply, which
     * deliverError hands to the listener.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        if (response == null || response.statusCode < 400 || response.statusCode >= 500) {
            return volleyError;
        }
        JSONObject errorReply = toErrorReply(decode(response));
        if (errorReply == null) {
            return volleyError;
        }
        // a refused user token stays an error (session expired), unless the server says the
        // version is out of date
        if (response.statusCode == 401 && carriesUserToken() && !isDeprecatedVersion(errorReply)) {
            return volleyError;
        }
        return new ErrorReply(response, errorReply);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (isDeprecatedVersion(response)) {
            EventBus.getDefault().post(new UserEvent(DEPRECATED_VERSION_CODE));
        }
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null && response.statusCode == 401) {
            String authorization = getAuthorization();
            if (!authorization.isEmpty() && authorization.equals(App.getInstance().getAppToken())) {
                // app token refused: forget it, so the next createCustomer or requestNewPassword
                // asks for a new one
                App.getInstance().setAppToken("");
            }
        }
        if (error instanceof ErrorReply) {
            deliverResponse(((ErrorReply) error).reply);
            return;
        }
        // only when the refused token is still the stored one: after a logout (the logout call
        // itself carries the old token) or a new login there is nothing to expire
        if (response != null && response.statusCode == 401 && carriesUserToken()
                && getAuthorization().equals(App.getInstance().getUserToken().trim())) {
            EventBus.getDefault().post(new UserEvent("session_expired"));
        }
        super.deliverError(error);
    }

    private boolean hasBody() {
        int method = getMethod();
        return method == Method.POST || method == Method.PUT || method == Method.PATCH
                || method == Method.DEPRECATED_GET_OR_POST;
    }

    private String getAuthorization() {
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            if ("Authorization".equalsIgnoreCase(header.getKey())) {
                return header.getValue().trim();
            }
        }
        return "";
    }

    /**
     * True when the request was sent with the user's token: an Authorization that is neither
     * empty, nor Basic client credentials (id 1), nor the app token (ids 3 and 23).
     */
    private boolean carriesUserToken() {
        String authorization = getAuthorization();
        return !authorization.isEmpty()
                && !authorization.regionMatches(true, 0, "Basic", 0, 5)
                && !authorization.equals(App.getInstance().getAppToken());
    }

    private static boolean isDeprecatedVersion(JSONObject response) {
        Object err = response.opt("err");
        if (err instanceof JSONObject) {
            return DEPRECATED_VERSION_CODE.equals(((JSONObject) err).optString("code"));
        }
        return DEPRECATED_VERSION_CODE.equals(err);
    }

    /**
     * Body text, decoded with the charset of the reply (UTF-8 when none is given).
     */
    private static String decode(NetworkResponse response) {
        if (response.data == null) {
            return "";
        }
        String charset = PROTOCOL_CHARSET;
        if (response.headers != null) {
            charset = HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET);
        }
        try {
            return new String(response.data, charset);
        } catch (UnsupportedEncodingException e) {
            try {
                return new String(response.data, PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException ignored) {
                return "";
            }
        }
    }

    private static String stripBom(String text) {
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static JSONObject toJSONObject(String text) {
        String trimmed = stripBom(text).trim();
        JSONObject result = new JSONObject();
        try {
            if (trimmed.isEmpty()) {
                return result;
            }
            if (trimmed.startsWith("{")) {
                try {
                    return new JSONObject(trimmed);
                } catch (JSONException e) {
                    // not JSON after all, kept as text below
                }
            } else if (trimmed.startsWith("[")) {
                try {
                    result.put("values", new JSONArray(trimmed));
                    return result;
                } catch (JSONException e) {
                    // not JSON after all, kept as text below
                }
            }
            result.put("value", text);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * {"err": ...} built from a 4xx body, or null when the body is not JSON.
     */
    private static JSONObject toErrorReply(String text) {
        String trimmed = stripBom(text).trim();
        try {
            Object body;
            if (trimmed.startsWith("{")) {
                body = new JSONObject(trimmed);
                if (((JSONObject) body).has("err")) {
                    return (JSONObject) body;
                }
            } else if (trimmed.startsWith("[")) {
                // err stays an object, createCustomer reads err.code
                body = new JSONObject().put("values", new JSONArray(trimmed));
            } else {
                return null;
            }
            return new JSONObject().put("err", body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * 4xx reply carried from parseNetworkError to deliverError, then given to the listener.
     */
    private static class ErrorReply extends VolleyError {
        final JSONObject reply;

        ErrorReply(NetworkResponse response, JSONObject reply) {
            super(response);
            this.reply = reply;
        }
    }
}
