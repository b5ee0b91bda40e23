package fr.welmevio.connectedpool.com.web;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import fr.welmevio.connectedpool.data_model.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Table des requêtes du serveur distant : chaque numéro de requête donne une méthode HTTP et un
 * chemin sous l'URL de base du cloud.
 *
 * The base URL is a setting (App.getServerUrl(), "https://" + CtesWFBL.URL_SERVEUR by default).
 * URLs are always built as "https://" + getDomain(ctx) + path, like the module relay URLs of
 * BaseGestionURL; CustomHurlStack then maps that prefix onto the setting's scheme and authority,
 * so an "http://127.0.0.1:8123" setting sends every cloud call there.
 *
 * <pre>
 * id  method  path                              body sent (addParams)                       reply read
 * --  ------  --------------------------------  ------------------------------------------  ----------------------------
 *  1  POST    /oauth/token                      grant_type password / client_credentials    token_type, access_token
 *  3  POST    /api/customers                    {customer:{...}}                            err.code on failure
 *  6  GET     /api/users/me                     ?attributesToPopulate=["pools"]             pools[]
 *  9  GET     /api/users/me                     -                                           user + modules[] (always populated)
 * 10  POST    /api/modules                      {module:{...}}                              module (id, isOnline, ...)
 * 15  POST    /api/users/me/push-tokens         {token}                                     -
 * 16  DELETE  /api/users/me/push-tokens         ?token=                                     -
 * 20  PUT     /api/users/me                     {user:{...}}                                user
 * 22  PUT     /api/modules                      {module:{id, ...}}                          module (realyUpdatedAt)
 * 23  POST    /api/users/password-reset         {email}                                     -
 * 25  POST    /api/backups                      {name?, module}                             -
 * 30  POST    /api/modules/data-sent            {module}                                    module (sentAt)
 * 32  POST    /api/modules/unlink               {modules:[ids], user}                       [{id}] (array -> values)
 * 33  GET     /api/modules/sensor-history       ?moduleId&startDate&endDate&numberOfBar&    [inputs] (array -> values)
 *                                               locale
 * 39  GET     /api/inputs/export                ?inputId&startDate&endDate                  CSV text (text -> value)
 * 41  PUT     /api/pools                        pool object (id included)                   pool
 * 42  POST    /api/pools                        {pool:{...}}                                pool (new id)
 * 43  GET     /api/customers/lookup             ?customerEmail&id                           {waterairCustomer:{pool}}
 * 44  GET     /api/pools/status                 ?id&attributesToPopulate=["modules"]        pool + status extras
 * 45  POST    /api/pools/protocol/next-step     {id, humanResponseToQuestion?}              -
 * 46  POST    /api/pools/protocol/postpone      {id, date}                                  -
 * 47  POST    /api/pools/water-state/reset      {id}                                        -
 * 48  POST    /api/pools/protocol/resume        {id}                                        -
 * 49  POST    /api/pools/protocol/cancel        {id}                                        -
 * 50  POST    /api/pools/modules                {module, pool}                              -
 * 52  POST    /api/inputs/calibrations          {input}                                     input (lastCalibratedAt)
 * 51  -       terms and privacy page (getUrl only, outside the API)
 * 100 GET     full URL given by the caller (BaseGestionURL: module relay or module on the LAN)
 * 101 POST    full URL given by the caller
 * </pre>
 * For GET and DELETE, WebRequest puts the params in the query string (strings as they are, other
 * values as JSON text); for the other methods they are the JSON body.
 *
 * Requests are not tagged: BaseActivity.onPause cancels the "default" tag, and cancelling the
 * Networking calls in flight on every pause would drop their listeners (token saving, module and
 * pool merges) halfway through a screen change.
 */
public class WebConstants {

    // requête GET sur une URL complète (appels module de BaseGestionURL)
    public static final int REQUEST_URL_GET = 100;
    // requête POST sur une URL complète
    public static final int REQUEST_URL_POST = 101;
    // page des conditions d'utilisation / politique de confidentialité
    public static final int URL_TERMS = 51;

    // the app sends its version on every API call; an out-of-date version is answered with
    // err.code "deprecated_application_version" (see WebRequest)
    public static final String APP_VERSION_HEADER = "X-App-Version";

    private static final String TERMS_URL = "https://legal.example/fr/cgu-app.html";

    // used when the package has no versionName
    private static final String DEFAULT_APP_VERSION = "1.0";

    // API calls get one attempt: a retried POST could create a module or a pool twice
    private static final int API_TIMEOUT_MS = 30000;

    private static final Route[] ROUTES = {
            //        id  method                 path
            new Route(1,  Request.Method.POST,   "/oauth/token"),
            new Route(3,  Request.Method.POST,   "/api/customers"),
            new Route(6,  Request.Method.GET,    "/api/users/me"),
            new Route(9,  Request.Method.GET,    "/api/users/me"),
            new Route(10, Request.Method.POST,   "/api/modules"),
            new Route(15, Request.Method.POST,   "/api/users/me/push-tokens"),
            new Route(16, Request.Method.DELETE, "/api/users/me/push-tokens"),
            new Route(20, Request.Method.PUT,    "/api/users/me"),
            new Route(22, Request.Method.PUT,    "/api/modules"),
            new Route(23, Request.Method.POST,   "/api/users/password-reset"),
            new Route(25, Request.Method.POST,   "/api/backups"),
            new Route(30, Request.Method.POST,   "/api/modules/data-sent"),
            new Route(32, Request.Method.POST,   "/api/modules/unlink"),
            new Route(33, Request.Method.GET,    "/api/modules/sensor-history"),
            new Route(39, Request.Method.GET,    "/api/inputs/export"),
            new Route(41, Request.Method.PUT,    "/api/pools"),
            new Route(42, Request.Method.POST,   "/api/pools"),
            new Route(43, Request.Method.GET,    "/api/customers/lookup"),
            new Route(44, Request.Method.GET,    "/api/pools/status"),
            new Route(45, Request.Method.POST,   "/api/pools/protocol/next-step"),
            new Route(46, Request.Method.POST,   "/api/pools/protocol/postpone"),
            new Route(47, Request.Method.POST,   "/api/pools/water-state/reset"),
            new Route(48, Request.Method.POST,   "/api/pools/protocol/resume"),
            new Route(49, Request.Method.POST,   "/api/pools/protocol/cancel"),
            new Route(50, Request.Method.POST,   "/api/pools/modules"),
            new Route(52, Request.Method.POST,   "/api/inputs/calibrations"),
    };

    private static String appVersion;

    /**
     * Requête de l'API du serveur distant. The caller adds Authorization and the params; the app
     * version header is added here.
     *
     * @throws IllegalArgumentException for an id that is not in the table
     */
    public static WebRequest createWebRequest(Context ctx, int requestId,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        Route route = findRoute(requestId);
        if (route == null) {
            throw new IllegalArgumentException("Unknown web request id " + requestId);
        }
        WebRequest request = new WebRequest(route.method, "https://" + getDomain(ctx) + route.path,
                listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(API_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        HashMap<String, String> headers = new HashMap<>();
        headers.put(APP_VERSION_HEADER, getAppVersion(ctx));
        request.addHeaders(headers);
        return request;
    }

    /**
     * Requête sur une URL complète : 100 = GET, 101 = POST. Nothing is added: BaseGestionURL sets
     * its own headers and retry policy.
     *
     * @throws IllegalArgumentException for any other id
     */
    public static WebRequest createWebRequest(int requestId, String url,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        int method;
        if (requestId == REQUEST_URL_GET) {
            method = Request.Method.GET;
        } else if (requestId == REQUEST_URL_POST) {
            method = Request.Method.POST;
        } else {
            throw new IllegalArgumentException("Unknown web request id " + requestId);
        }
        return new WebRequest(method, url, listener, errorListener);
    }

    /**
     * Domaine du serveur distant, sans schéma : host[:port] of the server URL setting (read
     * through App whatever the Context). Callers prepend "https://"; it is also written into the
     * gateway as its web URL.
     */
    public static String getDomain(Context ctx) {
        String baseUrl = getBaseUrl();
        String domain = baseUrl.substring(baseUrl.indexOf("://") + 3);
        for (int i = 0; i < domain.length(); i++) {
            char c = domain.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return domain.substring(0, i);
            }
        }
        return domain;
    }

    /**
     * URL complète d'une requête : 51 is the terms and privacy page, an id of the table gives
     * its API URL; null for any other id.
     */
    public static String getUrl(int id) {
        if (id == URL_TERMS) {
            return TERMS_URL;
        }
        Route route = findRoute(id);
        if (route == null) {
            return null;
        }
        return "https://" + getDomain(App.getInstance()) + route.path;
    }

    /**
     * Image de profil de l'utilisateur. Only depends on the setting and the id, since the URL is
     * also the image cache key.
     */
    public static String getAvatarUrl(Context ctx, String userId) {
        String encodedId;
        try {
            encodedId = URLEncoder.encode(userId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedId = userId;
        }
        return "https://" + getDomain(ctx) + "/api/users/" + encodedId + "/avatar";
    }

    /**
     * Server URL setting, normalised: a scheme ("https://" if none) and no trailing "/". A path
     * in the setting is kept: CustomHurlStack puts the request paths under it.
     */
    static String getBaseUrl() {
        String baseUrl = App.getInstance().getServerUrl().trim();
        if (!baseUrl.contains("://")) {
            baseUrl = "https://" + baseUrl;
        }
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    private static Route findRoute(int id) {
        for (Route route : ROUTES) {
            if (route.id == id) {
                return route;
            }
        }
        return null;
    }

    private static String getAppVersion(Context ctx) {
        if (appVersion == null) {
            String version = null;
            try {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (Exception e) {
            }
            appVersion = (version == null || version.isEmpty()) ? DEFAULT_APP_VERSION : version;
        }
        return appVersion;
    }

    private static class Route {
        final int id;
        final int method;
        final String path;

        Route(int id, int method, String path) {
            this.id = id;
            this.method = method;
            this.path = path;
        }
    }
}
