/*
 * Runs an in-memory HTTP server whose single context sends every request to handle. handle passes
 * /api/module/ paths to relay; for all other paths it checks the version and parses the
 * parameters, then calls route while holding the instance lock. route finds the caller's account
 * from the bearer token and dispatches on the "METHOD path" string to the account, module, history
 * and pool helpers, each of which builds a Reply that send writes out. The maps, lists and id
 * counter are guarded by this, so the synchronized test-side methods and the HTTP threads share
 * one state. Pool protocols are a state machine held in the Pool fields, and evaluate runs before
 * status, next-step and cancel so that ended postponements, finished waits and new issues count as
 * of now. relay reads the module host under the lock but makes its outgoing call outside it.
 */
package fr.welmevio.connectedpool.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's cloud server, which these machines lack: a small working replacement
 * that keeps its state in memory. It is an HTTP server on 127.0.0.1 (free port) serving every
 * method and path of the table in WebConstants, plus the module relay
 * /api/module/&lt;SN&gt;/&lt;endpoint&gt;[/&lt;sub&gt;] that hands calls on to a controller stand-in,
 * and the avatar of WebConstants.getAvatarUrl, /api/users/&lt;user id&gt;/avatar (a small PNG, no
 * token needed, as Volley's ImageLoader sends none; 404 for an unknown user).
 * Point the app at it with App.getInstance().setServerUrl(cloud.baseUrl()).
 *
 * Wire rules (those WebRequest expects): params come as a JSON body, or as the query string for
 * GET and DELETE (non-string values as JSON text); replies are JSON objects, arrays for 32 and 33,
 * text/csv for 39; errors are {"err":{"code","message"}} with a 4xx status, except a wrong login
 * at the token endpoint (HTTP 500, read by the app as "wrong password"). An unknown or expired
 * token gets 401. A request whose X-App-Version is below setMinimumAppVersion gets 426 with
 * err.code "deprecated_application_version".
 *
 * Modules: a new serial number gets an id, input ids and empty realyUpdatedAt/sentAt (the app
 * then sees it as just created); a full update (22) stamps realyUpdatedAt, "data sent" (30)
 * stamps sentAt. "isOnline" is true while a module host is set (setModuleHost), unless a test
 * says otherwise (setModuleOnline); the relay forwards to &lt;module host&gt;/v2/module/... and
 * answers 404 without one.
 *
 * Water chemistry: the pool's temperature, pH and chlorine are the latest readings that its
 * analyser module (manufacturer type "94") or the pool itself got through setReading/addReading.
 * Ranges: pH 7.0 to 7.4, free chlorine 1.0 to 3.0 mg/L. A value out of range opens a treatment
 * protocol (pH first, since chlorine only works well at the right pH): a question step (object
 * answers "yes"/"no"), a dose step (array answers "done"/"later"), an optional waiting step
 * (setTreatmentWaitHours), then a "test again" step whose OK closes the protocol when the values
 * are back in range, or goes back to the dose step. Cancelling keeps the protocol closed, and the
 * water state shows the issue, until that value is back in range; "problem solved" (47) hides the
 * water state the same way. Postponing (46) opens nothing until the date.
 */
public final class CloudStandIn {

    public static final double PH_MIN = 7.0;
    public static final double PH_MAX = 7.4;
    public static final double CHLORINE_MIN = 1.0;
    public static final double CHLORINE_MAX = 3.0;

    /** Basic client credentials of the token endpoint (the app's codeUtf8_prod string). */
    public static final String DEFAULT_CLIENT_CREDENTIALS = "connectedpool-app:local-secret";

    /** The avatar every account gets: a 4 x 4 blue PNG. */
    public static final byte[] AVATAR_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mOQ63gKRwzEcQB1whixaofVswAAAABJRU5ErkJggg==");

    private static final long HOUR = 60L * 60L * 1000L;
    // pH target of the dose step, and doses: 10 g per m3 moves the pH by 0.1; 1.5 g of shock
    // chlorine (65 %) per m3 raises the free chlorine by 1 mg/L
    private static final double PH_TARGET = 7.2;
    private static final double CHLORINE_TARGET = 2.0;
    private static final double DEFAULT_VOLUME = 50;

    private static final String ASK = "ask";
    private static final String DOSE = "dose";
    private static final String WAIT = "wait";
    private static final String CHECK = "check";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static final Set<String> APP_ROUTES = new HashSet<>(Arrays.asList(
            "POST /oauth/token", "POST /api/customers", "POST /api/users/password-reset"));
    private static final Set<String> USER_ROUTES = new HashSet<>(Arrays.asList(
            "GET /api/users/me", "PUT /api/users/me", "POST /api/users/me/push-tokens",
            "DELETE /api/users/me/push-tokens", "POST /api/modules", "PUT /api/modules",
            "POST /api/backups", "POST /api/modules/data-sent", "POST /api/modules/unlink",
            "GET /api/modules/sensor-history", "GET /api/inputs/export", "PUT /api/pools",
            "POST /api/pools", "GET /api/customers/lookup", "GET /api/pools/status",
            "POST /api/pools/protocol/next-step", "POST /api/pools/protocol/postpone",
            "POST /api/pools/water-state/reset", "POST /api/pools/protocol/resume",
            "POST /api/pools/protocol/cancel", "POST /api/pools/modules",
            "POST /api/inputs/calibrations"));

    private final HttpServer server;
    private final ExecutorService executor;

    // state, guarded by this
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();           // access_token -> account id, "" = app
    private final Map<String, JSONObject> modules = new LinkedHashMap<>();
    private final Map<String, String> moduleOwners = new HashMap<>();     // module id -> account id
    private final Map<String, Boolean> moduleOnline = new HashMap<>();
    private final Map<String, Pool> pools = new LinkedHashMap<>();
    private final Map<String, List<Reading>> readings = new HashMap<>();  // module or pool id
    private final Map<String, JSONObject> customers = new LinkedHashMap<>();
    private final List<JSONObject> backups = new ArrayList<>();
    private final List<String> resetEmails = new ArrayList<>();
    private int lastId;
    private String clientCredentials = DEFAULT_CLIENT_CREDENTIALS;
    private String minimumAppVersion;
    private String moduleHost;
    private int treatmentWaitHours;

    private CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static CloudStandIn start() {
        try {
            return new CloudStandIn();
        } catch (IOException e) {
            throw new IllegalStateException("cloud stand-in not started", e);
        }
    }

    /** "http://127.0.0.1:port", the value for the app's server URL setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /********** Test side **********/

    /** Every token issued so far is refused from now on (401). */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** Controller stand-in the module relay forwards to; null: relay calls get 404. */
    public synchronized void setModuleHost(String baseUrl) {
        moduleHost = baseUrl == null ? null : baseUrl.replaceAll("/+$", "");
    }

    /** Requests with a lower X-App-Version get err.code "deprecated_application_version". */
    public synchronized void setMinimumAppVersion(String version) {
        minimumAppVersion = version;
    }

    public synchronized void setClientCredentials(String credentials) {
        clientCredentials = credentials;
    }

    /** Hours of the waiting step after a dose; 0 (default) goes straight to "test again". */
    public synchronized void setTreatmentWaitHours(int hours) {
        treatmentWaitHours = hours;
    }

    /** Module "isOnline": by default true while a module host is set. */
    public synchronized void setModuleOnline(String moduleIdOrSn, boolean online) {
        moduleOnline.put(requireModule(moduleIdOrSn).optString("id"), online);
    }

    /** Creates an account as sign-up would; returns its user JSON. */
    public synchronized JSONObject addAccount(String email, String password) {
        Account a = newAccount(email, password, new JSONObject());
        return copy(a.user);
    }

    /** The user JSON of the account, or null. */
    public synchronized JSONObject findAccount(String email) {
        Account a = accountByEmail(email);
        return a == null ? null : copy(a.user);
    }

    /** Registers a module for the account as POST /api/modules would; returns the module JSON. */
    public synchronized JSONObject addModule(String email, JSONObject module) {
        return moduleJson(saveNewModule(requireAccount(email), copy(module)));
    }

    /** Creates a pool for the account as POST /api/pools would ("modules": ids); returns it. */
    public synchronized JSONObject addPool(String email, JSONObject pool) {
        Account a = requireAccount(email);
        return poolJson(savePool(a, new Pool(nextId("pool"), a.id), copy(pool)));
    }

    public synchronized List<JSONObject> poolsOf(String email) {
        List<JSONObject> out = new ArrayList<>();
        for (Pool pool : poolsOf(requireAccount(email))) {
            out.add(poolJson(pool));
        }
        return out;
    }

    public synchronized List<JSONObject> modulesOf(String email) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : modulesOf(requireAccount(email))) {
            out.add(moduleJson(m));
        }
        return out;
    }

    /** A module by id or serial number, or null. */
    public synchronized JSONObject findModule(String idOrSn) {
        JSONObject m = module(idOrSn);
        return m == null ? null : moduleJson(m);
    }

    public synchronized List<String> pushTokens(String email) {
        return new ArrayList<>(requireAccount(email).pushTokens);
    }

    /** E-mails of the password reset requests, in order. */
    public synchronized List<String> passwordResetEmails() {
        return new ArrayList<>(resetEmails);
    }

    public synchronized List<JSONObject> backups() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : backups) {
            out.add(copy(b));
        }
        return out;
    }

    /** Customer record for the lookup (43) and the sign-up check; pool in the pool JSON form. */
    public synchronized void addCustomer(String customerId, String email, JSONObject pool) {
        JSONObject c = new JSONObject();
        put(c, "id", customerId);
        put(c, "email", email == null ? "" : email.trim().toLowerCase(Locale.ROOT));
        put(c, "pool", pool == null ? new JSONObject() : copy(pool));
        customers.put(customerId, c);
    }

    /**
     * A reading taken now. target: pool id (goes to its analyser, or to the pool without one),
     * module id or serial number; type: "temperature", "ph" or "chlorine".
     */
    public void setReading(String target, String type, double value) {
        addReading(target, type, value, System.currentTimeMillis());
    }

    public synchronized void addReading(String target, String type, double value, long atMillis) {
        Pool pool = pools.get(target);
        JSONObject m = pool != null ? analyserOf(pool) : requireModule(target);
        record(m != null ? m.optString("id") : pool.id, inputIndex(m, type), value, atMillis);
    }

    /** A reading of any input (0-based index) of a module, for the history. */
    public synchronized void addReading(String moduleIdOrSn, int inputIndex, double value, long atMillis) {
        record(requireModule(moduleIdOrSn).optString("id"), inputIndex, value, atMillis);
    }

    private void record(String key, int inputIndex, double value, long atMillis) {
        if (!readings.containsKey(key)) {
            readings.put(key, new ArrayList<Reading>());
        }
        readings.get(key).add(new Reading(atMillis, inputIndex, value));
    }

    /**
     * Forecast of the pool, in the weather service form the app reads: a daily entry
     * (Temperature.Minimum/Maximum.Value) and an hourly one (IconPhrase, WeatherIcon, UVIndex,
     * Temperature.Value, Wind.Speed.Value/Unit, Wind.Direction.Localized). null: none.
     */
    public synchronized void setWeather(String poolId, JSONObject dailyForecast, JSONObject hourlyForecast) {
        Pool pool = requirePool(poolId);
        pool.daily = dailyForecast == null ? null : copy(dailyForecast);
        pool.hourly = hourlyForecast == null ? null : copy(hourlyForecast);
    }

    /** The reply of the status request (44) for this pool, state worked out as now. */
    public synchronized JSONObject poolStatus(String poolId) {
        return status(requirePool(poolId), System.currentTimeMillis());
    }

    /********** HTTP **********/

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            auth = auth == null ? "" : auth.trim();
            if (path.startsWith("/api/module/")) {
                send(ex, relay(ex, method, body, auth));
                return;
            }
            Reply reply;
            String version = ex.getRequestHeaders().getFirst("X-App-Version");
            synchronized (this) {
                if (version != null && minimumAppVersion != null && compareVersions(version, minimumAppVersion) < 0) {
                    reply = error(426, "deprecated_application_version", "application version " + version + " is no longer supported");
                } else {
                    boolean query = method.equals("GET") || method.equals("DELETE");
                    JSONObject params = query ? parseForm(ex.getRequestURI().getRawQuery()) : parseBody(body);
                    reply = route(method + " " + path.replaceAll("(.)/+$", "$1"), params, auth);
                }
            }
            send(ex, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, error(500, "internal_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private Reply route(String route, JSONObject p, String auth) throws JSONException {
        if (route.startsWith("GET /api/users/") && route.endsWith("/avatar")) {
            String userId = route.substring("GET /api/users/".length(), route.length() - "/avatar".length());
            return accounts.containsKey(userId) ? new Reply(200, "image/png", AVATAR_PNG.clone())
                    : error(404, "user_not_found", "unknown user");
        }
        if (APP_ROUTES.contains(route)) {
            if (route.equals("POST /oauth/token")) {
                return token(p, auth);
            }
            if (!tokens.containsKey(bearer(auth))) {
                return error(401, "invalid_token", "unknown or expired token");
            }
            if (route.equals("POST /api/customers")) {
                return signUp(p.optJSONObject("customer"));
            }
            resetEmails.add(p.optString("email").trim().toLowerCase(Locale.ROOT));
            return json(new JSONObject());
        }
        if (!USER_ROUTES.contains(route)) {
            return error(404, "not_found", "no route " + route);
        }
        Account a = accounts.get(tokens.get(bearer(auth)));
        if (a == null) {
            return error(401, "invalid_token", "unknown or expired token");
        }
        long now = System.currentTimeMillis();
        switch (route) {
            case "GET /api/users/me":
                return json(me(a, contains(p.optJSONArray("attributesToPopulate"), "pools")));
            case "PUT /api/users/me":
                return updateUser(a, p.optJSONObject("user"));
            case "POST /api/users/me/push-tokens":
                if (p.optString("token").isEmpty()) {
                    return error(400, "model_validation_error", "token missing");
                }
                a.pushTokens.add(p.optString("token"));
                return json(new JSONObject());
            case "DELETE /api/users/me/push-tokens":
                a.pushTokens.remove(p.optString("token"));
                return json(new JSONObject());
            case "POST /api/modules":
                return addModule(a, p.optJSONObject("module"));
            case "PUT /api/modules":
                return updateModule(a, p.optJSONObject("module"), now);
            case "POST /api/modules/data-sent": {
                JSONObject m = owned(a, p.optString("module"));
                if (m == null) {
                    return error(404, "module_not_found", "unknown module");
                }
                m.put("sentAt", iso(Math.max(now, parseIso(m.optString("realyUpdatedAt")) + 1)));
                return json(moduleJson(m));
            }
            case "POST /api/modules/unlink":
                return unlink(a, p.optJSONArray("modules"));
            case "GET /api/modules/sensor-history":
                return sensorHistory(a, p);
            case "GET /api/inputs/export":
                return export(a, p);
            case "POST /api/inputs/calibrations": {
                JSONObject input = findInput(a, p.optString("input"));
                if (input == null) {
                    return error(404, "input_not_found", "unknown input");
                }
                input.put("lastCalibratedAt", iso(now));
                return json(copy(input));
            }
            case "POST /api/backups": {
                if (owned(a, p.optString("module")) == null) {
                    return error(404, "module_not_found", "unknown module");
                }
                JSONObject b = new JSONObject().put("id", nextId("backup")).put("module", p.optString("module"))
                        .put("createdAt", iso(now));
                if (p.has("name")) {
                    b.put("name", p.optString("name"));
                }
                backups.add(b);
                return json(copy(b));
            }
            case "POST /api/pools": {
                JSONObject in = p.optJSONObject("pool");
                if (in == null) {
                    return error(400, "model_validation_error", "pool missing");
                }
                return json(poolJson(savePool(a, new Pool(nextId("pool"), a.id), in)));
            }
            case "GET /api/customers/lookup":
                return customerLookup(p.optString("id"), p.optString("customerEmail"));
        }
        // the pool routes
        Pool pool = pools.get(p.optString("id", p.optString("pool")));
        if (pool == null || !pool.owner.equals(a.id)) {
            return error(404, "pool_not_found", "unknown pool");
        }
        switch (route) {
            case "PUT /api/pools":
                return json(poolJson(savePool(a, pool, p)));
            case "POST /api/pools/modules": {
                JSONObject m = owned(a, p.optString("module"));
                if (m == null) {
                    return error(404, "module_not_found", "unknown module");
                }
                for (Pool other : pools.values()) {
                    other.modules.remove(m.optString("id"));
                }
                pool.modules.add(m.optString("id"));
                return json(poolJson(pool));
            }
            case "GET /api/pools/status":
                return json(status(pool, now));
            case "POST /api/pools/protocol/next-step":
                evaluate(pool, now);
                nextStep(pool, p.optString("humanResponseToQuestion"), now);
                return json(new JSONObject());
            case "POST /api/pools/protocol/postpone": {
                long until = p.isNull("date") ? -1 : parseIso(p.optString("date"));
                if (until <= 0) {
                    return error(400, "model_validation_error", "date missing or not an ISO date");
                }
                pool.preventUntil = until;
                pool.kind = null;
                return json(new JSONObject());
            }
            case "POST /api/pools/protocol/resume":
                pool.preventUntil = 0;
                pool.quietIssue = null;
                return json(new JSONObject());
            case "POST /api/pools/protocol/cancel":
                evaluate(pool, now);
                cancel(pool);
                return json(new JSONObject());
            default: // POST /api/pools/water-state/reset
                pool.dismissedIssue = issue(pool);
                return json(new JSONObject());
        }
    }

    /********** Accounts **********/

    private Reply token(JSONObject p, String auth) throws JSONException {
        String credentials = "";
        if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                credentials = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), "UTF-8");
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                credentials = "";
            }
        }
        if (!credentials.equals(clientCredentials)) {
            return error(401, "invalid_client", "bad client credentials");
        }
        String accountId;
        String grant = p.optString("grant_type");
        if (grant.equals("client_credentials")) {
            accountId = "";
        } else if (grant.equals("password")) {
            Account a = accountByEmail(p.optString("username"));
            if (a == null || !a.password.equals(p.optString("password"))) {
                // the app reads a 500 from this endpoint as a wrong e-mail/password pair
                return error(500, "invalid_grant", "wrong e-mail or password");
            }
            accountId = a.id;
        } else {
            return error(400, "unsupported_grant_type", "grant_type " + grant);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, accountId);
        return json(new JSONObject().put("token_type", "Bearer").put("access_token", token).put("expires_in", 3600));
    }

    private Reply signUp(JSONObject c) throws JSONException {
        if (c == null || c.optString("firstName").trim().isEmpty() || c.optString("lastName").trim().isEmpty()
                || c.optString("email").trim().isEmpty() || c.optString("password").length() < 6) {
            return error(400, "model_validation_error", "firstName, lastName, email and password (6+) are required");
        }
        String email = c.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) {
            return error(400, "waterair_invalid_email", "invalid e-mail " + email);
        }
        JSONObject customerRef = c.optJSONObject("waterair");
        String customerId = customerRef == null ? "" : customerRef.optString("id");
        for (Account other : accounts.values()) {
            JSONObject ref = other.user.optJSONObject("waterair");
            if (other.email.equals(email) || (!customerId.isEmpty() && ref != null && customerId.equals(ref.optString("id")))) {
                return error(409, "waterair_email_or_customer_id_already_exists", "e-mail or customer number already used");
            }
        }
        JSONObject customer = customers.get(customerId);
        if (customer != null && !customer.optString("email").equals(email)) {
            return error(400, "waterair_email_customer_id_pair_does_not_exist", "e-mail and customer number do not match");
        }
        Account a = newAccount(email, c.optString("password"), c);
        return json(copy(a.user));
    }

    private Account newAccount(String email, String password, JSONObject fields) {
        Account a = new Account(nextId("user"), email.trim().toLowerCase(Locale.ROOT), password);
        mergeUser(a, fields);
        put(a.user, "id", a.id);
        put(a.user, "email", a.email);
        if (!a.user.has("status")) {
            put(a.user, "status", "undefined");
        }
        accounts.put(a.id, a);
        return a;
    }

    private void mergeUser(Account a, JSONObject fields) {
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("id") && !key.equals("email") && !key.equals("password")) {
                put(a.user, key, fields.opt(key));
            }
        }
    }

    private Reply updateUser(Account a, JSONObject fields) {
        if (fields == null) {
            return error(400, "model_validation_error", "user missing");
        }
        String password = fields.optString("password");
        if (!password.isEmpty()) {
            if (password.length() < 6) {
                return error(400, "model_validation_error", "password too short");
            }
            a.password = password;
        }
        mergeUser(a, fields);
        return json(copy(a.user));
    }

    private JSONObject me(Account a, boolean withPools) throws JSONException {
        JSONObject user = copy(a.user);
        JSONArray list = new JSONArray();
        for (JSONObject m : modulesOf(a)) {
            list.put(moduleJson(m));
        }
        user.put("modules", list);
        if (withPools) {
            JSONArray poolList = new JSONArray();
            for (Pool pool : poolsOf(a)) {
                poolList.put(poolJson(pool));
            }
            user.put("pools", poolList);
        }
        return user;
    }

    private Reply customerLookup(String customerId, String email) throws JSONException {
        email = email.trim().toLowerCase(Locale.ROOT);
        JSONObject found = customers.get(customerId);
        if (found != null && !email.isEmpty() && !found.optString("email").equals(email)) {
            return error(400, "waterair_email_customer_id_pair_does_not_exist", "e-mail and customer number do not match");
        }
        if (found == null && customerId.isEmpty()) {
            for (JSONObject c : customers.values()) {
                if (!email.isEmpty() && c.optString("email").equals(email)) {
                    found = c;
                }
            }
        }
        if (found == null) {
            return error(404, "customer_not_found", "no customer record");
        }
        JSONObject customer = copy(found);
        customer.optJSONObject("pool").remove("id");
        customer.optJSONObject("pool").remove("modules");
        return json(new JSONObject().put("waterairCustomer", customer));
    }

    /********** Modules **********/

    private Reply addModule(Account a, JSONObject in) {
        if (in == null || in.optString("serialNumber").isEmpty() || in.optString("manufacturerType").isEmpty()) {
            return error(400, "model_validation_error", "serialNumber and manufacturerType are required");
        }
        return json(moduleJson(saveNewModule(a, in)));
    }

    /** A serial number already known keeps its record (id, timestamps) and moves to this user. */
    private JSONObject saveNewModule(Account a, JSONObject in) {
        JSONObject m = module(in.optString("serialNumber"));
        if (m == null) {
            m = new JSONObject();
            put(m, "id", nextId("module"));
            put(m, "realyUpdatedAt", "");
            put(m, "sentAt", "");
            modules.put(m.optString("id"), m);
        }
        in.remove("id");
        in.remove("programs");
        in.remove("realyUpdatedAt");
        in.remove("sentAt");
        merge(m, in);
        moduleOwners.put(m.optString("id"), a.id);
        return m;
    }

    private Reply updateModule(Account a, JSONObject in, long now) {
        JSONObject m = in == null ? null : owned(a, in.optString("id"));
        if (m == null) {
            return error(404, "module_not_found", "unknown module");
        }
        in.remove("programs");
        merge(m, in);
        // a full module (not only location, thresholds or radio levels) is a real update
        if (in.has("serialNumber")) {
            put(m, "realyUpdatedAt", iso(now));
        }
        return json(moduleJson(m));
    }

    /** Copies the fields; inputs are merged by their 1-based index and always get an id. */
    private void merge(JSONObject m, JSONObject in) {
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("id")) {
                continue;
            }
            JSONArray incoming = in.optJSONArray(key);
            if (!key.equals("inputs") || incoming == null) {
                put(m, key, in.opt(key));
                continue;
            }
            JSONArray inputs = m.optJSONArray("inputs");
            if (inputs == null) {
                inputs = new JSONArray();
                put(m, "inputs", inputs);
            }
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject src = incoming.optJSONObject(i);
                if (src == null) {
                    continue;
                }
                int index = src.optInt("index", i + 1);
                JSONObject dest = null;
                for (int j = 0; j < inputs.length(); j++) {
                    if (inputs.optJSONObject(j).optInt("index") == index) {
                        dest = inputs.optJSONObject(j);
                    }
                }
                if (dest == null) {
                    dest = new JSONObject();
                    put(dest, "id", nextId("input"));
                    inputs.put(dest);
                }
                for (Iterator<String> keys = src.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    if (!k.equals("id") || !src.optString("id").isEmpty()) {
                        put(dest, k, src.opt(k));
                    }
                }
                put(dest, "index", index);
            }
        }
    }

    private Reply unlink(Account a, JSONArray ids) throws JSONException {
        JSONArray done = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject m = owned(a, ids.optString(i));
            if (m != null) {
                moduleOwners.remove(m.optString("id"));
                for (Pool pool : pools.values()) {
                    pool.modules.remove(m.optString("id"));
                }
                done.put(new JSONObject().put("id", m.optString("id")));
            }
        }
        return new Reply(200, "application/json; charset=utf-8", bytes(done.toString()));
    }

    private JSONObject moduleJson(JSONObject m) {
        JSONObject out = copy(m);
        Boolean online = moduleOnline.get(m.optString("id"));
        put(out, "isOnline", online != null ? online : moduleHost != null);
        return out;
    }

    private JSONObject module(String idOrSn) {
        JSONObject m = modules.get(idOrSn);
        if (m == null) {
            for (JSONObject candidate : modules.values()) {
                if (candidate.optString("serialNumber").equalsIgnoreCase(idOrSn)) {
                    m = candidate;
                }
            }
        }
        return m;
    }

    private JSONObject owned(Account a, String moduleId) {
        return a.id.equals(moduleOwners.get(moduleId)) ? modules.get(moduleId) : null;
    }

    private List<JSONObject> modulesOf(Account a) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : modules.values()) {
            if (a.id.equals(moduleOwners.get(m.optString("id")))) {
                out.add(m);
            }
        }
        return out;
    }

    private JSONObject findInput(Account a, String inputId) {
        for (JSONObject m : modulesOf(a)) {
            JSONArray inputs = m.optJSONArray("inputs");
            for (int i = 0; inputs != null && i < inputs.length(); i++) {
                if (!inputId.isEmpty() && inputId.equals(inputs.optJSONObject(i).optString("id"))) {
                    return inputs.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /** 0-based input of a reading type: the module's input of that type, else 0/1/2. */
    private static int inputIndex(JSONObject module, String type) {
        int code;
        int fallback;
        if ("temperature".equals(type)) {
            code = 5;
            fallback = 0;
        } else if ("ph".equals(type)) {
            code = 6;
            fallback = 1;
        } else if ("chlorine".equals(type)) {
            code = 7;
            fallback = 2;
        } else {
            throw new IllegalArgumentException("reading type " + type);
        }
        JSONArray inputs = module == null ? null : module.optJSONArray("inputs");
        for (int i = 0; inputs != null && i < inputs.length(); i++) {
            if (inputs.optJSONObject(i).optInt("type") == code) {
                return inputs.optJSONObject(i).optInt("index", i + 1) - 1;
            }
        }
        return fallback;
    }

    /********** History **********/

    private Reply sensorHistory(Account a, JSONObject p) throws JSONException {
        JSONObject m = owned(a, p.optString("moduleId"));
        long start = parseIso(p.optString("startDate"));
        long end = parseIso(p.optString("endDate"));
        int bars = p.optInt("numberOfBar", 0);
        if (m == null) {
            return error(404, "module_not_found", "unknown module");
        }
        if (start <= 0 || end <= start || bars <= 0) {
            return error(400, "model_validation_error", "startDate, endDate and numberOfBar are required");
        }
        List<Reading> held = readings.get(m.optString("id"));
        JSONArray inputs = m.optJSONArray("inputs");
        JSONArray out = new JSONArray();
        for (int i = 0; inputs != null && i < inputs.length(); i++) {
            JSONObject entry = copy(inputs.optJSONObject(i));
            int index = entry.optInt("index", i + 1) - 1;
            List<Reading> all = new ArrayList<>();
            for (Reading r : held == null ? new ArrayList<Reading>() : held) {
                if (r.input == index) {
                    all.add(r);
                }
            }
            entry.put("computedSensorData", bars(all, start, end, bars));
            out.put(entry);
        }
        return new Reply(200, "application/json; charset=utf-8", bytes(out.toString()));
    }

    /**
     * One mean value per bar; a bar without reading repeats the value before it (or the first
     * one of the range). No reading in the range: empty.
     */
    private static JSONArray bars(List<Reading> all, long start, long end, int count) throws JSONException {
        JSONArray out = new JSONArray();
        Double last = null;
        Double first = null;
        long lastAt = Long.MIN_VALUE;
        for (Reading r : all) {
            if (r.at < start && r.at > lastAt) {
                last = r.value;
                lastAt = r.at;
            }
        }
        double[] sums = new double[count];
        int[] counts = new int[count];
        long firstAt = Long.MAX_VALUE;
        for (Reading r : all) {
            if (r.at >= start && r.at <= end) {
                int bar = (int) Math.min(count - 1, (r.at - start) * count / (end - start));
                sums[bar] += r.value;
                counts[bar]++;
                if (r.at < firstAt) {
                    firstAt = r.at;
                    first = r.value;
                }
            }
        }
        if (first == null) {
            return out;
        }
        if (last == null) {
            last = first;
        }
        for (int bar = 0; bar < count; bar++) {
            if (counts[bar] > 0) {
                last = sums[bar] / counts[bar];
            }
            out.put(new JSONObject().put("value", String.valueOf((float) last.doubleValue())));
        }
        return out;
    }

    private Reply export(Account a, JSONObject p) {
        String inputId = p.optString("inputId");
        long start = parseIso(p.optString("startDate"));
        long end = parseIso(p.optString("endDate"));
        for (JSONObject m : modulesOf(a)) {
            JSONArray inputs = m.optJSONArray("inputs");
            for (int i = 0; inputs != null && i < inputs.length(); i++) {
                JSONObject input = inputs.optJSONObject(i);
                if (inputId.isEmpty() || !inputId.equals(input.optString("id"))) {
                    continue;
                }
                StringBuilder csv = new StringBuilder("date;value\n");
                List<Reading> held = readings.get(m.optString("id"));
                for (Reading r : held == null ? new ArrayList<Reading>() : held) {
                    if (r.input == input.optInt("index", i + 1) - 1 && (start <= 0 || r.at >= start) && (end <= 0 || r.at <= end)) {
                        csv.append(iso(r.at)).append(';').append(String.format(Locale.ROOT, "%.2f", r.value)).append('\n');
                    }
                }
                return new Reply(200, "text/csv; charset=utf-8", bytes(csv.toString()));
            }
        }
        return error(404, "input_not_found", "unknown input");
    }

    /********** Pools **********/

    /** Applies the pool fields; "modules" (ids, or objects with an id) replaces the list. */
    private Pool savePool(Account a, Pool pool, JSONObject in) {
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("id") && !key.equals("modules") && !key.equals("chlorineRate")) {
                put(pool.fields, key, in.opt(key));
            }
        }
        JSONArray list = in.optJSONArray("modules");
        if (list != null) {
            pool.modules.clear();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                String id = o != null ? o.optString("id") : list.optString(i);
                if (owned(a, id) != null && !pool.modules.contains(id)) {
                    pool.modules.add(id);
                }
            }
        }
        pools.put(pool.id, pool);
        return pool;
    }

    private List<Pool> poolsOf(Account a) {
        List<Pool> out = new ArrayList<>();
        for (Pool pool : pools.values()) {
            if (pool.owner.equals(a.id)) {
                out.add(pool);
            }
        }
        return out;
    }

    /** Pool JSON as ConnectedPool.jsonIJCDecode reads it: modules as objects, chlorineRate. */
    private JSONObject poolJson(Pool pool) {
        JSONObject out = copy(pool.fields);
        put(out, "id", pool.id);
        JSONArray list = new JSONArray();
        for (String id : pool.modules) {
            if (modules.containsKey(id)) {
                list.put(moduleJson(modules.get(id)));
            }
        }
        put(out, "modules", list);
        Double chlorine = latest(pool, "chlorine");
        if (chlorine != null) {
            put(out, "chlorineRate", chlorine);
        }
        return out;
    }

    private JSONObject analyserOf(Pool pool) {
        for (String id : pool.modules) {
            JSONObject m = modules.get(id);
            if (m != null && m.optString("manufacturerType").equalsIgnoreCase("94")) {
                return m;
            }
        }
        return null;
    }

    /** Latest value of a type, from the pool's analyser or the pool itself; null if none. */
    private Double latest(Pool pool, String type) {
        JSONObject analyser = analyserOf(pool);
        Reading best = null;
        String[] keys = {analyser == null ? null : analyser.optString("id"), pool.id};
        for (String key : keys) {
            List<Reading> list = key == null ? null : readings.get(key);
            int index = inputIndex(key == null || key.equals(pool.id) ? null : analyser, type);
            for (Reading r : list == null ? new ArrayList<Reading>() : list) {
                if (r.input == index && (best == null || r.at >= best.at)) {
                    best = r;
                }
            }
        }
        return best == null ? null : best.value;
    }

    private String issue(Pool pool) {
        Double ph = latest(pool, "ph");
        Double chlorine = latest(pool, "chlorine");
        if (ph != null && ph > PH_MAX) {
            return "ph_too_high";
        }
        if (ph != null && ph < PH_MIN) {
            return "ph_too_low";
        }
        if (chlorine != null && chlorine < CHLORINE_MIN) {
            return "chlorine_too_low";
        }
        if (chlorine != null && chlorine > CHLORINE_MAX) {
            return "chlorine_too_high";
        }
        return null;
    }

    /** Moves the pool's state on to now: ends the postponement and the waiting, opens a protocol. */
    private void evaluate(Pool pool, long now) {
        if (pool.preventUntil > 0 && pool.preventUntil <= now) {
            pool.preventUntil = 0;
        }
        String issue = issue(pool);
        if (issue == null || !issue.equals(pool.quietIssue)) {
            pool.quietIssue = null;
        }
        if (issue == null || !issue.equals(pool.dismissedIssue)) {
            pool.dismissedIssue = null;
        }
        // nothing done yet: the question goes away with its reason
        if (pool.kind != null && pool.step.equals(ASK) && !pool.kind.equals(issue)) {
            pool.kind = null;
        }
        if (pool.kind != null && pool.step.equals(WAIT) && now >= pool.stepStart + pool.stepDelayHours * HOUR) {
            setStep(pool, CHECK, now);
        }
        if (pool.kind == null && issue != null && pool.preventUntil == 0 && pool.quietIssue == null) {
            pool.kind = issue;
            pool.protocolId = nextId("protocol");
            setStep(pool, ASK, now);
        }
    }

    private void nextStep(Pool pool, String answer, long now) {
        if (pool.kind == null) {
            return;
        }
        if (pool.step.equals(ASK)) {
            if (answer.equals("no")) {
                cancel(pool);
            } else {
                setStep(pool, DOSE, now);
            }
        } else if (pool.step.equals(DOSE)) {
            if (answer.equals("later")) {
                cancel(pool);
            } else {
                setStep(pool, treatmentWaitHours > 0 ? WAIT : CHECK, now);
            }
        } else if (pool.step.equals(WAIT)) {
            setStep(pool, CHECK, now);
        } else {
            String issue = issue(pool);
            if (issue == null) {
                pool.kind = null;
            } else if (issue.equals(pool.kind)) {
                setStep(pool, DOSE, now);
            } else {
                pool.kind = issue;
                setStep(pool, ASK, now);
            }
        }
    }

    private void cancel(Pool pool) {
        if (pool.kind != null) {
            pool.quietIssue = issue(pool);
        }
        pool.kind = null;
    }

    private void setStep(Pool pool, String step, long now) {
        pool.step = step;
        pool.stepStart = now;
        pool.stepDelayHours = treatmentWaitHours;
    }

    private JSONObject status(Pool pool, long now) {
        evaluate(pool, now);
        JSONObject out = poolJson(pool);
        Double temperature = latest(pool, "temperature");
        Double ph = latest(pool, "ph");
        if (temperature != null) {
            put(out, "temperature", temperature);
        }
        if (ph != null) {
            put(out, "ph", ph);
        }
        String issue = issue(pool);
        if (pool.kind != null) {
            put(out, "waterChemistryCorrectionProtocol", protocolJson(pool));
        } else if (issue != null && pool.dismissedIssue == null) {
            JSONObject state = new JSONObject();
            put(state, "code", issue);
            put(state, "message", object("value", describe(pool, issue) + "."));
            put(out, "waterState", state);
        }
        if (pool.daily != null) {
            put(out, "daylyWeatherForecast", object("DailyForecasts", new JSONArray().put(copy(pool.daily))));
        }
        if (pool.hourly != null) {
            put(out, "hourlyWeatherForecast", new JSONArray().put(copy(pool.hourly)));
        }
        if (pool.preventUntil > now) {
            put(out, "preventWaterChemistryCorrectionProtocolTriggering", iso(pool.preventUntil));
        }
        return out;
    }

    private String describe(Pool pool, String issue) {
        if (issue.startsWith("ph")) {
            return String.format(Locale.FRANCE, "Le pH de l'eau est trop %s (%.1f)",
                    issue.endsWith("high") ? "élevé" : "bas", latest(pool, "ph"));
        }
        return String.format(Locale.FRANCE, "Le taux de chlore est trop %s (%.1f mg/L)",
                issue.endsWith("high") ? "élevé" : "bas", latest(pool, "chlorine"));
    }

    private JSONObject protocolJson(Pool pool) {
        JSONObject p = new JSONObject();
        put(p, "id", pool.protocolId);
        put(p, "type", pool.kind);
        put(p, "date", iso(pool.stepStart));
        JSONObject message = new JSONObject();
        if (pool.step.equals(ASK)) {
            put(p, "stepIndex", pool.kind.equals("ph_too_high") ? "#ask_user_if_correction_protocol_to_reduce_ph_should_be_done"
                    : pool.kind.equals("ph_too_low") ? "#ask_user_if_correction_protocol_to_increase_ph_should_be_done"
                    : "#ask_user_if_correction_should_be_done");
            put(message, "value", describe(pool, pool.kind) + ".<br>Voulez-vous lancer le traitement ?");
            JSONObject answers = new JSONObject();
            put(answers, "yes", "Oui");
            put(answers, "no", "Non");
            put(message, "possibleResponses", answers);
        } else if (pool.step.equals(DOSE)) {
            put(p, "stepIndex", "#apply_treatment");
            put(message, "value", doseText(pool));
            JSONArray answers = new JSONArray();
            answers.put(answer("done", "answer", "C'est fait", "#FFFFFF", "#1E88E5"));
            answers.put(answer("later", "cancel", "Plus tard", "#FFFFFF", "#9E9E9E"));
            put(message, "possibleResponsesV2", answers);
        } else if (pool.step.equals(WAIT)) {
            put(p, "stepIndex", "#wait_for_filtration");
            put(p, "stepDelay", pool.stepDelayHours);
            put(p, "stepDelayMessage", "Traitement en cours, laissez tourner la filtration.<br><br>"
                    + "Nouvelle mesure dans {{ remainingTimeBeforeContinuation }}");
            return p;
        } else {
            put(p, "stepIndex", "#test_again");
            put(message, "value", "Faites une nouvelle mesure de l'eau, puis appuyez sur OK pour voir le résultat du traitement.");
        }
        put(p, "actionMessage", message);
        return p;
    }

    private String doseText(Pool pool) {
        double volume = pool.fields.optDouble("volume", 0);
        String volumeText = volume > 0 ? String.format(Locale.FRANCE, "%.0f m³", volume)
                : String.format(Locale.FRANCE, "%.0f m³ (volume non renseigné)", DEFAULT_VOLUME);
        volume = volume > 0 ? volume : DEFAULT_VOLUME;
        Double ph = latest(pool, "ph");
        Double chlorine = latest(pool, "chlorine");
        if (pool.kind.equals("chlorine_too_high")) {
            return "Arrêtez la chloration et laissez la piscine découverte, filtration en marche.";
        }
        String product;
        double grams;
        if (pool.kind.startsWith("ph")) {
            product = pool.kind.equals("ph_too_high") ? "pH moins" : "pH plus";
            grams = volume * 100 * Math.abs((ph == null ? PH_TARGET : ph) - PH_TARGET);
        } else {
            product = "chlore choc";
            grams = volume * 1.5 * Math.max(0, CHLORINE_TARGET - (chlorine == null ? CHLORINE_TARGET : chlorine));
        }
        return String.format(Locale.FRANCE, "Ajoutez %d g de %s pour %s, dans le skimmer, filtration en marche.",
                Math.max(10, Math.round(grams / 10) * 10), product, volumeText);
    }

    private static JSONObject answer(String id, String type, String text, String color, String background) {
        JSONObject a = new JSONObject();
        put(a, "id", id);
        put(a, "type", type);
        put(a, "text", text);
        put(a, "color", color);
        put(a, "backgroundColor", background);
        return a;
    }

    /********** Module relay **********/

    private Reply relay(HttpExchange ex, String method, byte[] body, String auth) {
        String host;
        synchronized (this) {
            if (!accounts.containsKey(tokens.get(bearer(auth)))) {
                return error(401, "invalid_token", "unknown or expired token");
            }
            host = moduleHost;
        }
        if (host == null) {
            return error(404, "module_not_found", "no module reachable");
        }
        String rest = ex.getRequestURI().getRawPath().substring("/api/module/".length());
        String query = ex.getRequestURI().getRawQuery();
        try {
            URL url = new URL(host + "/v2/module/" + rest + (query == null ? "" : "?" + query));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            for (String header : new String[]{"Content-Type", "Accept", "Date"}) {
                String value = ex.getRequestHeaders().getFirst(header);
                if (value != null) {
                    c.setRequestProperty(header, value);
                }
            }
            if (body.length > 0 && (method.equals("POST") || method.equals("PUT"))) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            String type = c.getContentType();
            c.disconnect();
            return new Reply(status, type == null ? "application/json; charset=utf-8" : type, reply);
        } catch (IOException e) {
            return error(502, "module_unreachable", String.valueOf(e));
        }
    }

    /********** Helpers **********/

    private static final class Account {
        final String id;
        final String email;
        String password;
        final JSONObject user = new JSONObject();
        final Set<String> pushTokens = new LinkedHashSet<>();

        Account(String id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    private static final class Pool {
        final String id;
        final String owner;
        final JSONObject fields = new JSONObject();
        final List<String> modules = new ArrayList<>();
        // open protocol: its issue (null = none), step and when the step began
        String kind;
        String step;
        String protocolId;
        long stepStart;
        int stepDelayHours;
        long preventUntil;
        // issue whose protocol was cancelled / whose water state was dismissed
        String quietIssue;
        String dismissedIssue;
        JSONObject daily;
        JSONObject hourly;

        Pool(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    private static final class Reading {
        final long at;
        final int input;
        final double value;

        Reading(long at, int input, double value) {
            this.at = at;
            this.input = input;
            this.value = value;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private String nextId(String kind) {
        return kind + "-" + (++lastId);
    }

    private Account accountByEmail(String email) {
        String key = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        for (Account a : accounts.values()) {
            if (a.email.equals(key)) {
                return a;
            }
        }
        return null;
    }

    private Account requireAccount(String email) {
        Account a = accountByEmail(email);
        if (a == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        return a;
    }

    private JSONObject requireModule(String idOrSn) {
        JSONObject m = module(idOrSn);
        if (m == null) {
            throw new IllegalArgumentException("no module or pool " + idOrSn);
        }
        return m;
    }

    private Pool requirePool(String poolId) {
        Pool pool = pools.get(poolId);
        if (pool == null) {
            throw new IllegalArgumentException("no pool " + poolId);
        }
        return pool;
    }

    /** The token of an Authorization value: "Bearer abc" or "abc". */
    private static String bearer(String auth) {
        int space = auth.indexOf(' ');
        return space < 0 ? auth : auth.substring(space + 1).trim();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static Reply json(JSONObject body) {
        return new Reply(200, "application/json; charset=utf-8", bytes(body.toString()));
    }

    private static Reply error(int status, String code, String message) {
        JSONObject err = new JSONObject();
        put(err, "code", code);
        put(err, "message", message);
        return new Reply(status, "application/json; charset=utf-8", bytes(object("err", err).toString()));
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            ex.getResponseBody().write(reply.body);
        }
    }

    private static JSONObject parseBody(byte[] body) throws JSONException, UnsupportedEncodingException {
        String text = new String(body, "UTF-8").trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        return text.startsWith("{") ? new JSONObject(text) : parseForm(text);
    }

    /** Query string or form body; JSON text values (arrays, objects) are parsed. */
    private static JSONObject parseForm(String raw) throws UnsupportedEncodingException {
        JSONObject params = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            Object parsed = value;
            try {
                if (value.startsWith("[")) {
                    parsed = new JSONArray(value);
                } else if (value.startsWith("{")) {
                    parsed = new JSONObject(value);
                }
            } catch (JSONException e) {
                parsed = value;
            }
            put(params, key, parsed);
        }
        return params;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    /** Millis of a "yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'" date, 0 when it is not one. */
    private static long parseIso(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        return 0;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject object(String key, Object value) {
        JSONObject o = new JSONObject();
        put(o, key, value);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
