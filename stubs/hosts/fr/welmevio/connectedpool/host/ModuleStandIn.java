// Plain stand-in for the pool controllers on the local network (a gateway with a pump controller and
// an analyser behind it): not part of the project. The controller is a device these machines lack,
// so this serves its local HTTP API from its own state and announces it over mDNS on 127.0.0.1.
package fr.welmevio.connectedpool.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

/**
 * Pool controllers as the app reaches them on the LAN: {@code /v2/module/<SN>/<endpoint>} for a
 * module on its own, {@code /v2/module/<parent SN>/<endpoint>/<SN[len-10..len-4]>} for a module
 * behind a gateway (BaseGestionURL.donneURL). The cloud stand-in's relay of /api/module/... can
 * be pointed at baseUrl().
 *
 * <pre>
 * information    GET, POST {"name"} or {"web","url"}       -> msn, bluetoothMacAddress, wifiMacAddress,
 *                                                             vsoft, hard, mid, name, ssid, cdate, web, url
 * configuration  GET, POST {"name"?, "web"?, "url"?,       -> name, web, url, inputs {"0":{type,name,unit,
 *                 "inputs"?:{"i":{...} or {"reset":true}}}     function,interval},...} (modules with inputs)
 * inventory      GET, POST {"association":1|0,"tblmsn"}    -> radioProducts [{msn,name,dialogTimeStamp,battery}]
 * programs       GET, POST {"programs":[...]}              -> programs [{index 0..2, name, startTimes,
 *                                                             endTimes, startTimesCycles, programCharacteristics}]
 * status         GET, POST (alert acknowledgements)        -> battery, rssi, radio, dialogTimeStamp,
 *                                                             sensorState [{index,value}], relay [{index,time,origin}]
 * manual         POST {"relay":{"index","action","time"?}} -> as status
 * values         GET, POST {"inputs":[i,...]}              -> inputs [{input,current}]
 * </pre>
 *
 * Outputs (relays 0 pump, 1 projector, 2 auxiliary) follow their program windows (minutes from
 * midnight, days bit 0 = Monday, by the local clock) unless a manual command overrides them:
 * action 1 turns the output on ("manual", origin 1) for "time" or for good when no time is sent,
 * action 2 boosts it (origin 2) for "time", action 0 turns it off (until the end of the window
 * running, if any). Remaining times count down with the real clock and are sent as "HH:MM", rounded
 * up to the minute; an output in its program window is origin 0 with the window's remaining time.
 *
 * Errors are {"error": code} as the module parsers read them: 404 for an unknown module or
 * endpoint, 400 for a body that cannot be applied, 405 for another method. Their bodies also carry
 * "err": the app's request hands a 4xx JSON body to the listener, wrapped in "err" unless it
 * already has one, and "error" has to stay at the top for the parsers.
 * An offline module (setOffline) does not answer: the connection is closed without a reply. A module
 * behind a gateway that is offline gets a 504 from its gateway. Either way the app's request fails
 * and the product is marked offline; the app reads no online flag from the module itself.
 *
 * The modules with no parent are announced as "_solemwf._tcp.local." services named after the
 * module, with the TXT keys MSN, MID, MAC, IS "(Kind:<hex type> Out:<outputs>)", LEVEL
 * "(Hard:<x> Soft:<version>)" and DO, and the port of this server. The app builds its URLs on the
 * address and port it discovers.
 *
 * <pre>
 * ModuleStandIn modules = ModuleStandIn.start();   // 127.0.0.1, free port, default modules
 * ...
 * modules.stop();
 * </pre>
 */
public final class ModuleStandIn implements Closeable {

    /** Gateway (type 6) started by default. */
    public static final String GATEWAY_SN = "060000A1B2C30001";
    /** Pump controller (type 151, 3 outputs) behind the gateway. */
    public static final String PUMP_SN = "970300A1B2C40001";
    /** Analyser (type 148, 3 inputs: temperature, pH, redox) behind the gateway. */
    public static final String ANALYSER_SN = "940003A1B2C50001";

    /** mDNS service type the modules are announced with. */
    public static final String SERVICE_TYPE = "_solemwf._tcp.local.";

    /** Manual actions, as in the "manual" body. */
    public static final int ACTION_OFF = 0;
    public static final int ACTION_ON = 1;
    public static final int ACTION_BOOST = 2;

    private static final String LOCAL_PREFIX = "/v2/module/";
    private static final String WIFI_OUI = "58B961";
    private static final String BLE_OUI = "C8B961";
    private static final int MAX_WINDOWS = 8;
    private static final int NO_VALUE = Integer.MIN_VALUE;

    /** One request as received, for tests that check what the app sent. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, String> headers;

        Received(String method, String path, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** An answer: HTTP status and JSON body, or status 0 and a null body for no answer at all. */
    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private JmDNS mJmDNS;
    private final Map<String, ServiceInfo> mAnnounced = new HashMap<>();
    private final Map<String, Module> mModules = new LinkedHashMap<>();
    private final List<Received> mReceived = new ArrayList<>();

    /**
     * Starts on 127.0.0.1 and a free port with the default modules, the gateway announced over mDNS
     * (which takes about five seconds).
     */
    public static ModuleStandIn start() throws IOException {
        return start(0, true);
    }

    /**
     * Starts on 127.0.0.1 and the given port (0 for a free one) with the gateway GATEWAY_SN and,
     * behind it, PUMP_SN and ANALYSER_SN. announce = false skips mDNS.
     */
    public static ModuleStandIn start(int port, boolean announce) throws IOException {
        ModuleStandIn standIn = new ModuleStandIn(port, announce);
        standIn.addModule(GATEWAY_SN, 6, null);
        standIn.addModule(PUMP_SN, 151, GATEWAY_SN);
        standIn.addModule(ANALYSER_SN, 148, GATEWAY_SN);
        return standIn;
    }

    private ModuleStandIn(int port, boolean announce) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "module-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
        if (announce) {
            // A host name of its own: the app's JmDNS bound to 127.0.0.1 takes "localhost", and two
            // responders probing the same name never get to announce.
            mJmDNS = JmDNS.create(loopback, "module-stand-in");
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Stops the server and withdraws the mDNS services (jmdns takes a few seconds to say goodbye
     * and close).
     */
    public void stop() {
        synchronized (this) {
            if (mJmDNS != null) {
                try {
                    mJmDNS.unregisterAllServices();
                    mJmDNS.close();
                } catch (IOException ignored) {
                }
                mJmDNS = null;
                mAnnounced.clear();
            }
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    // -----------------------------------------------------------------------------------------
    // Modules
    // -----------------------------------------------------------------------------------------

    /**
     * Adds a module, or replaces the one with this SN (16 hex characters). type is 6, 148 or 151;
     * the output and input counts are read off the SN (characters 2-3 and 4-5, hex) as the app
     * does. parentSn null puts
     * it on the network on its own (and announces it), otherwise behind that gateway.
     */
    public synchronized void addModule(String sn, int type, String parentSn) {
        Module module = new Module(sn.toUpperCase(Locale.ROOT), type, parentSn == null ? null : parentSn.toUpperCase(Locale.ROOT));
        Module old = mModules.put(module.sn, module);
        if (old != null) {
            withdraw(old);
        }
        announce(module);
    }

    public synchronized void removeModule(String sn) {
        Module module = mModules.remove(sn.toUpperCase(Locale.ROOT));
        if (module != null) {
            withdraw(module);
        }
    }

    /**
     * An offline module stops answering (and its announcement is withdrawn); behind a gateway, the
     * gateway answers 504 for it.
     */
    public synchronized void setOffline(String sn, boolean offline) {
        Module module = module(sn);
        module.offline = offline;
        if (offline) {
            withdraw(module);
        } else {
            announce(module);
        }
    }

    public synchronized void setName(String sn, String name) {
        module(sn).name = name;
    }

    /** Raw value of an input, as the module measures it (e.g. 255 for 25.5 °C with "x/10"). */
    public synchronized void setInputValue(String sn, int index, int raw) {
        module(sn).inputs[index].value = raw;
    }

    /** Raw battery value sent in status and inventory; Integer.MIN_VALUE leaves it out. */
    public synchronized void setBattery(String sn, int raw) {
        module(sn).battery = raw;
    }

    /** Signal level 0..4 sent in status. */
    public synchronized void setRssi(String sn, int level) {
        module(sn).rssi = level;
    }

    /**
     * Sets one window of a program: minutes from midnight (-1, -1 for none) and days (bit 0 =
     * Monday .. bit 6 = Sunday).
     */
    public synchronized void setProgramWindow(String sn, int program, int window, int from, int to, int days) {
        Program p = module(sn).programs[program];
        p.startTimes[window] = from;
        p.endTimes[window] = to;
        p.cycles[window] = days;
    }

    /** Applies a manual command as the "manual" endpoint does; minutes 0 means no time. */
    public synchronized void setOutput(String sn, int index, int action, int minutes) {
        module(sn).command(index, action, minutes, System.currentTimeMillis());
    }

    /** What a GET of this endpoint would answer for this module (ignoring setOffline). */
    public synchronized JSONObject read(String sn, String endpoint) {
        try {
            return new JSONObject(module(sn).get(endpoint, this).body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Received> requests() {
        return Collections.unmodifiableList(new ArrayList<>(mReceived));
    }

    private Module module(String sn) {
        Module module = mModules.get(sn.toUpperCase(Locale.ROOT));
        if (module == null) {
            throw new IllegalArgumentException("no module " + sn);
        }
        return module;
    }

    private void announce(Module module) {
        if (mJmDNS == null || module.parentSn != null || module.offline || mAnnounced.containsKey(module.sn)) {
            return;
        }
        Map<String, String> txt = new HashMap<>();
        txt.put("MSN", module.sn);
        txt.put("MID", module.mid);
        txt.put("MAC", module.wifiMac());
        txt.put("IS", String.format(Locale.ROOT, "(Kind:%02X Out:%d)", module.type, module.outputs.length));
        txt.put("LEVEL", "(Hard:" + module.hard + " Soft:" + module.vsoft + ")");
        txt.put("DO", module.outputs.length > 0 ? "Lighting" : "");
        ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, module.name, port(), 0, 0, txt);
        try {
            mJmDNS.registerService(info);
            mAnnounced.put(module.sn, info);
            // registerService returns while the names are still being probed. A browser asking
            // then gets no answer, or, during the announcements, a first resolution without the
            // TXT keys (the app would list an entry with no serial number). So wait until the
            // service is announced: about five seconds.
            if (info instanceof ServiceInfoImpl) {
                ((ServiceInfoImpl) info).waitForAnnounced(10000);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void withdraw(Module module) {
        ServiceInfo info = mAnnounced.remove(module.sn);
        if (info != null && mJmDNS != null) {
            mJmDNS.unregisterService(info);
        }
    }

    // -----------------------------------------------------------------------------------------
    // HTTP
    // -----------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange.getRequestBody());
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), header.getValue().isEmpty() ? "" : header.getValue().get(0));
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                mReceived.add(new Received(exchange.getRequestMethod(), path, body, headers));
            }
            Reply reply;
            try {
                reply = answer(exchange.getRequestMethod(), path, body);
            } catch (RuntimeException e) {
                reply = error(500, "internal_error");
            }
            if (reply.body == null) {
                // no reply at all: the connection is closed without a status line
                return;
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The answer to one request on /v2/module/... */
    private synchronized Reply answer(String method, String path, String body) {
        if (!path.startsWith(LOCAL_PREFIX)) {
            return error(404, "not_found");
        }
        String rest = path.substring(LOCAL_PREFIX.length());
        List<String> parts = new ArrayList<>();
        for (String part : rest.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        if (parts.size() < 2 || parts.size() > 3) {
            return error(404, "not_found");
        }
        Module addressed = mModules.get(parts.get(0).toUpperCase(Locale.ROOT));
        if (addressed == null) {
            return error(404, "unknown_module");
        }
        if (addressed.offline) {
            return new Reply(0, null);
        }
        Module module = addressed;
        if (parts.size() == 3) {
            module = null;
            for (Module child : mModules.values()) {
                if (addressed.sn.equals(child.parentSn) && child.suffix().equalsIgnoreCase(parts.get(2))) {
                    module = child;
                    break;
                }
            }
            if (module == null) {
                return error(404, "unknown_module");
            }
            if (module.offline) {
                return error(504, "module_offline");
            }
        }
        String endpoint = parts.get(1);
        if ("GET".equals(method)) {
            if ("manual".equals(endpoint)) {
                return error(405, "method_not_allowed");
            }
            return module.get(endpoint, this);
        }
        if ("POST".equals(method)) {
            JSONObject request;
            try {
                request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return error(400, "bad_request");
            }
            return module.post(endpoint, request, this);
        }
        return error(405, "method_not_allowed");
    }

    private static Reply error(int status, String code) {
        try {
            JSONObject json = new JSONObject();
            json.put("error", status);
            json.put("err", new JSONObject().put("code", code));
            return new Reply(status, json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    /** "HH:MM" of a number of minutes, at most "99:59". */
    private static String hoursMinutes(int minutes) {
        int m = Math.max(0, Math.min(minutes, 99 * 60 + 59));
        return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
    }

    /** Minutes of "HH:MM", 0 when absent or unreadable. */
    private static int minutesOf(String time) {
        try {
            int colon = time.indexOf(':');
            return Integer.parseInt(time.substring(0, colon).trim()) * 60 + Integer.parseInt(time.substring(colon + 1).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // -----------------------------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------------------------

    private static final class Output {
        int action = -1;        // -1 program, else the manual action in force
        long until;             // end of the manual action, 0 for none
    }

    private static final class Program {
        String name = "";
        final int[] startTimes = new int[MAX_WINDOWS];
        final int[] endTimes = new int[MAX_WINDOWS];
        final int[] cycles = new int[MAX_WINDOWS];
        int programType;
        boolean automaticWithTemperature;
        int automaticWithTemperatureDurationOffset;
        int manualDuration;

        Program(int index) {
            // the pump (relay 0) is the filtering program, the others are plain relays
            programType = (index == 0) ? 4 : 2;
            for (int w = 0; w < MAX_WINDOWS; w++) {
                startTimes[w] = -1;
                endTimes[w] = -1;
            }
        }

        /** Minutes left in the window running at now, 0 when none runs. */
        int remaining(Calendar now) {
            int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;     // Monday 0 .. Sunday 6
            int yesterday = (today + 6) % 7;
            int best = 0;
            for (int w = 0; w < MAX_WINDOWS; w++) {
                int from = startTimes[w];
                int to = endTimes[w];
                if (from < 0 || to < 0) {
                    continue;
                }
                int left = 0;
                if (from < to) {
                    if ((cycles[w] & (1 << today)) != 0 && minuteOfDay >= from && minuteOfDay < to) {
                        left = to - minuteOfDay;
                    }
                } else {
                    // window across midnight (or a whole day when from == to)
                    if ((cycles[w] & (1 << today)) != 0 && minuteOfDay >= from) {
                        left = 24 * 60 - minuteOfDay + to;
                    } else if ((cycles[w] & (1 << yesterday)) != 0 && minuteOfDay < to) {
                        left = to - minuteOfDay;
                    }
                }
                // counted from the start of the current minute, so already rounded up
                best = Math.max(best, left);
            }
            return best;
        }

        JSONObject toJSON(int index) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("index", index);
            json.put("name", name);
            JSONArray starts = new JSONArray();
            JSONArray ends = new JSONArray();
            JSONArray days = new JSONArray();
            for (int w = 0; w < MAX_WINDOWS; w++) {
                starts.put(startTimes[w]);
                ends.put(endTimes[w]);
                days.put(cycles[w]);
            }
            json.put("startTimes", starts);
            json.put("endTimes", ends);
            json.put("startTimesCycles", days);
            JSONObject characteristics = new JSONObject();
            characteristics.put("programType", programType);
            if (programType == 4) {
                characteristics.put("automaticWithTemperature", automaticWithTemperature);
                characteristics.put("automaticWithTemperatureDurationOffset", automaticWithTemperatureDurationOffset);
            }
            characteristics.put("manualDuration", manualDuration);
            json.put("programCharacteristics", characteristics);
            return json;
        }

        void fromJSON(JSONObject json) {
            name = json.optString("name", name);
            JSONArray starts = json.optJSONArray("startTimes");
            JSONArray ends = json.optJSONArray("endTimes");
            JSONArray days = json.optJSONArray("startTimesCycles");
            if (starts != null && ends != null && days != null) {
                for (int w = 0; w < MAX_WINDOWS; w++) {
                    startTimes[w] = starts.optInt(w, -1);
                    endTimes[w] = ends.optInt(w, -1);
                    cycles[w] = days.optInt(w, 0);
                }
            }
            JSONObject characteristics = json.optJSONObject("programCharacteristics");
            if (characteristics != null) {
                programType = characteristics.optInt("programType", programType);
                automaticWithTemperature = characteristics.optBoolean("automaticWithTemperature", automaticWithTemperature);
                automaticWithTemperatureDurationOffset = characteristics.optInt("automaticWithTemperatureDurationOffset", automaticWithTemperatureDurationOffset);
                manualDuration = characteristics.optInt("manualDuration", manualDuration);
            }
        }
    }

    private static final class InputState {
        String name = "";
        int type;
        int unit;
        String function = "x";
        int interval = 15;
        int value;

        InputState(int type, int unit, String function, int value) {
            this.type = type;
            this.unit = unit;
            this.function = function;
            this.value = value;
        }
    }

    private static final class Module {
        final String sn;
        final int type;
        String parentSn;
        String name;
        String mid;
        String hard = "1";
        String vsoft = "6.0.0";
        String ssid = "HomeWifi";
        boolean web;
        String url = "";
        boolean offline;
        int battery = NO_VALUE;
        int rssi = 4;
        final Output[] outputs;
        final Program[] programs;
        final InputState[] inputs;

        Module(String sn, int type, String parentSn) {
            this.sn = sn;
            this.type = type;
            this.parentSn = parentSn;
            this.mid = sn;
            int nbOut = Integer.parseInt(sn.substring(2, 4), 16);
            int nbIn = Integer.parseInt(sn.substring(4, 6), 16);
            switch (type) {
                case 6:
                    name = "BOX-" + suffix();
                    break;
                case 148:
                    name = "AC1-" + suffix();
                    battery = 50;
                    break;
                case 151:
                    name = "MPC-" + suffix();
                    battery = 80;
                    break;
                default:
                    name = "-" + suffix();
                    break;
            }
            outputs = new Output[type == 151 ? Math.min(nbOut, 3) : 0];
            programs = new Program[outputs.length];
            for (int i = 0; i < outputs.length; i++) {
                outputs[i] = new Output();
                programs[i] = new Program(i);
            }
            if (programs.length > 0) {
                // filtering from 08:00 to 20:00 every day
                programs[0].startTimes[0] = 8 * 60;
                programs[0].endTimes[0] = 20 * 60;
                programs[0].cycles[0] = 127;
            }
            inputs = new InputState[type == 148 ? Math.min(nbIn, 5) : 0];
            for (int i = 0; i < inputs.length; i++) {
                switch (i) {
                    case 0:
                        inputs[i] = new InputState(5, 1, "x/10", 255);      // temperature, 25.5 °C
                        break;
                    case 1:
                        inputs[i] = new InputState(6, 0, "x/100", 720);     // pH 7.20
                        break;
                    case 2:
                        inputs[i] = new InputState(7, 2, "x", 650);         // redox, 650 mV
                        break;
                    default:
                        inputs[i] = new InputState(0, 0, "x", 0);
                        break;
                }
            }
        }

        /** The six characters that name it behind a gateway, SN[len-10..len-4]. */
        String suffix() {
            return sn.substring(sn.length() - 10, sn.length() - 4);
        }

        String wifiMac() {
            return WIFI_OUI + suffix();
        }

        Reply get(String endpoint, ModuleStandIn standIn) {
            try {
                JSONObject json;
                switch (endpoint) {
                    case "information":
                        json = information();
                        break;
                    case "configuration":
                        json = configuration();
                        break;
                    case "inventory":
                        json = inventory(standIn);
                        break;
                    case "programs":
                        json = programs();
                        break;
                    case "status":
                        json = status();
                        break;
                    case "values":
                        json = values(null);
                        break;
                    default:
                        return error(404, "unknown_endpoint");
                }
                return new Reply(200, json.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        Reply post(String endpoint, JSONObject request, ModuleStandIn standIn) {
            try {
                switch (endpoint) {
                    case "information":
                        if (request.has("name")) {
                            name = request.optString("name", name);
                        }
                        internetParams(request);
                        return new Reply(200, information().toString());
                    case "configuration":
                        if (request.has("name")) {
                            name = request.optString("name", name);
                        }
                        internetParams(request);
                        JSONObject inputsConfig = request.optJSONObject("inputs");
                        if (inputsConfig != null) {
                            for (int i = 0; i < inputs.length; i++) {
                                JSONObject in = inputsConfig.optJSONObject(String.valueOf(i));
                                if (in == null || in.optBoolean("reset", false)) {
                                    // a reset clears the module's collected data, none is kept here
                                    continue;
                                }
                                inputs[i].name = in.optString("name", inputs[i].name);
                                inputs[i].type = in.optInt("type", inputs[i].type);
                                inputs[i].unit = in.optInt("unit", inputs[i].unit);
                                inputs[i].function = in.optString("function", inputs[i].function);
                                inputs[i].interval = in.optInt("interval", inputs[i].interval);
                            }
                        }
                        return new Reply(200, configuration().toString());
                    case "inventory":
                        if (type != 6) {
                            return error(404, "unknown_endpoint");
                        }
                        JSONArray list = request.optJSONArray("tblmsn");
                        for (int i = 0; list != null && i < list.length(); i++) {
                            String childSn = list.optString(i, "").toUpperCase(Locale.ROOT);
                            if (childSn.length() < 10) {
                                continue;
                            }
                            Module child = standIn.mModules.get(childSn);
                            if (request.optInt("association", 1) == 1) {
                                if (child == null) {
                                    standIn.addModule(childSn, Integer.parseInt(childSn.substring(0, 2), 16), sn);
                                } else {
                                    standIn.withdraw(child);
                                    child.parentSn = sn;
                                }
                            } else if (child != null && sn.equals(child.parentSn)) {
                                child.parentSn = null;
                            }
                        }
                        return new Reply(200, inventory(standIn).toString());
                    case "programs":
                        JSONArray posted = request.optJSONArray("programs");
                        for (int i = 0; posted != null && i < posted.length(); i++) {
                            JSONObject program = posted.optJSONObject(i);
                            int index = (program == null) ? -1 : program.optInt("index", -1);
                            if (index >= 0 && index < programs.length) {
                                programs[index].fromJSON(program);
                            }
                        }
                        return new Reply(200, programs().toString());
                    case "status":
                        // alert acknowledgements: no alert is raised here, the status is sent back
                        return new Reply(200, status().toString());
                    case "manual":
                        JSONObject relay = request.optJSONObject("relay");
                        int index = (relay == null) ? -1 : relay.optInt("index", -1);
                        int action = (relay == null) ? -1 : relay.optInt("action", -1);
                        if (index < 0 || index >= outputs.length || action < ACTION_OFF || action > ACTION_BOOST) {
                            return error(400, "bad_request");
                        }
                        command(index, action, minutesOf(relay.optString("time", "")), System.currentTimeMillis());
                        return new Reply(200, status().toString());
                    case "values":
                        return new Reply(200, values(request.optJSONArray("inputs")).toString());
                    default:
                        return error(404, "unknown_endpoint");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void internetParams(JSONObject request) {
            if (request.has("web")) {
                String value = String.valueOf(request.opt("web"));
                web = "true".equalsIgnoreCase(value) || "1".equals(value);
            }
            if (request.has("url")) {
                url = request.optString("url", url);
            }
        }

        void command(int index, int action, int minutes, long now) {
            Output output = outputs[index];
            switch (action) {
                case ACTION_ON:
                    output.action = ACTION_ON;
                    output.until = (minutes > 0) ? now + minutes * 60000L : 0;
                    break;
                case ACTION_BOOST:
                    output.action = (minutes > 0) ? ACTION_BOOST : -1;
                    output.until = (minutes > 0) ? now + minutes * 60000L : 0;
                    break;
                default:
                    // off until the running window ends; with none running the program takes over
                    Calendar minute = calendar(now);
                    int left = programs[index].remaining(minute);
                    minute.set(Calendar.SECOND, 0);
                    minute.set(Calendar.MILLISECOND, 0);
                    output.action = (left > 0) ? ACTION_OFF : -1;
                    output.until = (left > 0) ? minute.getTimeInMillis() + left * 60000L : 0;
                    break;
            }
        }

        private static Calendar calendar(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar;
        }

        JSONObject information() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("msn", sn);
            json.put("bluetoothMacAddress", BLE_OUI + suffix());
            json.put("wifiMacAddress", wifiMac());
            json.put("vsoft", vsoft);
            json.put("hard", hard);
            json.put("mid", mid);
            json.put("name", name);
            json.put("ssid", ssid);
            json.put("cdate", timestamp(System.currentTimeMillis()));
            json.put("web", web);
            json.put("url", url);
            return json;
        }

        JSONObject configuration() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("web", web);
            json.put("url", url);
            if (inputs.length > 0) {
                JSONObject config = new JSONObject();
                for (int i = 0; i < inputs.length; i++) {
                    JSONObject in = new JSONObject();
                    in.put("type", inputs[i].type);
                    in.put("name", inputs[i].name);
                    in.put("unit", inputs[i].unit);
                    in.put("function", inputs[i].function);
                    in.put("interval", inputs[i].interval);
                    config.put(String.valueOf(i), in);
                }
                json.put("inputs", config);
            }
            return json;
        }

        JSONObject inventory(ModuleStandIn standIn) throws JSONException {
            JSONArray radioProducts = new JSONArray();
            for (Module child : standIn.mModules.values()) {
                if (sn.equals(child.parentSn)) {
                    JSONObject entry = new JSONObject();
                    entry.put("msn", child.sn);
                    entry.put("name", child.name);
                    entry.put("dialogTimeStamp", timestamp(System.currentTimeMillis()));
                    if (child.battery != NO_VALUE) {
                        entry.put("battery", child.battery);
                    }
                    radioProducts.put(entry);
                }
            }
            return new JSONObject().put("radioProducts", radioProducts);
        }

        JSONObject programs() throws JSONException {
            JSONArray list = new JSONArray();
            for (int i = 0; i < programs.length; i++) {
                list.put(programs[i].toJSON(i));
            }
            return new JSONObject().put("programs", list);
        }

        JSONObject status() throws JSONException {
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            if (battery != NO_VALUE) {
                json.put("battery", battery);
            }
            json.put("rssi", rssi);
            // reached over the radio through its gateway: the gateway is talking to it
            JSONArray radio = new JSONArray();
            if (parentSn != null) {
                radio.put(parentSn);
            }
            json.put("radio", radio);
            json.put("dialogTimeStamp", timestamp(now));
            if (inputs.length > 0) {
                JSONArray sensorState = new JSONArray();
                for (int i = 0; i < inputs.length; i++) {
                    sensorState.put(new JSONObject().put("index", i).put("value", inputs[i].value));
                }
                json.put("sensorState", sensorState);
            }
            if (outputs.length > 0) {
                Calendar calendar = calendar(now);
                JSONArray relays = new JSONArray();
                for (int i = 0; i < outputs.length; i++) {
                    Output output = outputs[i];
                    if (output.until > 0 && now >= output.until) {
                        output.action = -1;
                        output.until = 0;
                    }
                    int left = (output.until > 0) ? (int) ((output.until - now + 59999) / 60000) : 0;
                    int origin;
                    int minutes;
                    switch (output.action) {
                        case ACTION_ON:
                            origin = 1;
                            minutes = left;
                            break;
                        case ACTION_BOOST:
                            origin = 2;
                            minutes = left;
                            break;
                        case ACTION_OFF:
                            origin = 0;
                            minutes = 0;
                            break;
                        default:
                            origin = 0;
                            minutes = programs[i].remaining(calendar);
                            break;
                    }
                    relays.put(new JSONObject().put("index", i).put("time", hoursMinutes(minutes)).put("origin", origin));
                }
                json.put("relay", relays);
            }
            return json;
        }

        JSONObject values(JSONArray wanted) throws JSONException {
            JSONArray list = new JSONArray();
            for (int i = 0; i < inputs.length; i++) {
                boolean asked = (wanted == null);
                for (int j = 0; wanted != null && j < wanted.length(); j++) {
                    asked |= wanted.optInt(j, -1) == i;
                }
                if (asked) {
                    list.put(new JSONObject().put("input", i).put("current", inputs[i].value));
                }
            }
            return new JSONObject().put("inputs", list);
        }
    }
}
