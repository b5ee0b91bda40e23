package fr.welmevio.connectedpool.com.ble;

import android.os.Bundle;

import fr.welmevio.connectedpool.com.http.Hotspot;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Codec of the V5/V6 BLE protocol spoken by the controllers (LR-BST-COMPACT 6, LR-MAS 148,
 * LR-MPC 151). Each Product owns one FrameManager: the builders return the request frames of one
 * command, BleManager sends them one at a time, and the readers below tell BleManager when an
 * answer is complete and turn all the answers of a batch into the result Bundle read by
 * BluetoothRequester and BLDFU.
 *
 * <h3>Transport</h3>
 * The app writes each request frame (write with response) to the xxxx0002 characteristic of the
 * product's service (BleUUID "READ"), and the device answers through notifications on the
 * xxxx0003 characteristic (BleUUID "WRITE"). No frame or notification exceeds
 * CtesBLEWFV4.ITLLTRAME = 20 bytes, so a long request or answer is cut into fragments.
 * Multi-byte numbers are big-endian.
 *
 * <h3>Request frame (app to device)</h3>
 * <pre>
 *   byte 0   command code (odd, see below)
 *   byte 1   bit 7: 1 = more fragments of this request follow; bits 0..6: fragment index 0, 1, ...
 *   byte 2   protocol version expected by the app: the major number of the product's software
 *            version, 0 = any. Identification (0x01, 0x31), selection (0x4D) and radio status
 *            (0x43) always carry 0.
 *   byte 3.. up to 17 payload bytes
 * </pre>
 * The device appends the payloads of the fragments of one code (index 0 restarts the assembly)
 * and runs the command when a fragment without the bit 7 arrives. A fragment with bit 7 set gets
 * no answer; the last one gets exactly one answer. A command without payload is one 3-byte frame.
 *
 * <h3>Answer notifications (device to app)</h3>
 * <pre>
 *   byte 0   answer code = command code + 1, or YNACK 0xF0
 *   byte 1   bit 7: 1 = more notifications of this answer follow; bits 0..6: index 0, 1, ...
 *   byte 2.. up to 18 payload bytes
 * </pre>
 * An answer with an empty payload is one 2-byte notification. The app joins the payloads of the
 * notifications up to the one without bit 7.
 *
 * <h3>Field types in payloads</h3>
 * <pre>
 *   u8 u16 u24 u32   unsigned, big-endian        s8 s32   signed, two's complement
 *   str              u8 length n, then n bytes of UTF-8 (no terminator); in the answers of
 *                    0x01 and 0x31, "" = unknown (key omitted)
 *   mac              6 bytes, read as "AA:BB:CC:DD:EE:FF"; all zero = unknown (key omitted)
 *   ip               4 bytes, read as "a.b.c.d"
 *   time             u32 seconds since 1970-01-01 UTC; 0 = unknown (key omitted)
 *   key              u24 Bluetooth security key of the product (0 = none, at most 9999999)
 *   vers             3 x u8 major, minor, build, read as "major.minor.build"
 *   value            s32 raw input value; 0x7FFFFFFF (Integer.MAX_VALUE) = no reading
 *   x100             s32 value multiplied by 100
 * </pre>
 *
 * <h3>Security key</h3>
 * The commands marked [K] start their payload (after the sub-command, for 0x83 and 0x89) with
 * the key the app has stored for the product (GeneralData.getBluetoothKey()). When the product
 * has a key (not 0) and the key sent differs, the device refuses the command with a NACK of
 * reason 0x21 carrying its key: the app then asks the user for it (the user must type the same
 * value) and sends the command again.
 *
 * <h3>Commands: request payload, then answer payload (answer code in brackets)</h3>
 * Answer field names are the keys they get in the result Bundle, under "informations" unless
 * getResultBundle says otherwise: batterie and rssi go to "statut" (rssi as a level 0..4, see
 * GeneralData.RssiRawToLevel); input fields and values fill the Input of that number in
 * "inputs"; alarm bit 0 gives alarme = "heure".
 * <pre>
 * 0x01 YIDWF        identificationV6: -
 *      [0x02]       vers software | u8 hardware | str numeroserie | str nom | mac adressemac
 *                   | str ssid | str uuid
 * 0x31 YIDNET       identificationWithNetworkingInformation (gateway): -
 *      [0x32]       vers software | u8 hardware | str numeroserie | str nom | mac adressemacBle
 *                   | mac adressemacWifi | str wifiSSID | str uuid | u8 webSrv (0/1) | str webURL
 * 0xF7 YRD_CODE     installCode: -
 *      [0xF8]       key bluetoothkey
 * 0x33 YWRCODE      writeCodeV5 [K]: key new key                                   [0x34] -
 * 0x0B YWRNOM       writeNameV6 [K]: str name (at most 31 bytes)                   [0x0C] -
 * 0xF3 YINST_NOM    installNameV6: str name (at most 31 bytes)                     [0xF4] -
 * 0xF9 YFININST     installEndV5: key key to keep; the product leaves install mode [0xFA] -
 * 0x35 YWRHEURE     setTimeV6: u32 UTC seconds | s16 offset of the phone's zone in minutes
 *                                                                                  [0x36] -
 * 0x37 YINVENTAIRE  getInventory: -
 *      [0x38]       u8 n, then n x (str numeroserie | str nom | time dialogTime | u8 batterie)
 * 0x39 YWRINTERNET  writeInternetParams [K]: u8 webSrv | str webURL | str webSite | str webGID
 *                                                                                  [0x3A] -
 * 0x3B YRDRESEAU    readNetworkConfiguration: -
 *      [0x3C]       u8 flags (bit 0 isIPAutomatic, bit 1 isDNSAutomatic) | ip ipAddress
 *                   | ip subnetMask | ip routerAddress | ip dnsServer1 | ip dnsServer2
 * 0x3D YWRRESEAU    writeNetworkConfiguration [K]: same fields as the 0x3C answer  [0x3E] -
 * 0x3F YRDENTREES   readInputsConfiguration: -
 *      [0x40]       u8 n, then n x (u8 type | u8 unit | u16 interval | x100 lowThreshold
 *                   | x100 highThreshold | str function | str name), input i at position i
 * 0x0D YRDSTATUT    statusV5: -
 *      [0x0E]       u8 alarms (bit 0 clock alarm) | u8 batterie (raw) | s8 rssi of the radio
 *                   link in dBm (0 = none) | str parentSN ("" = none) | u8 n | n x value
 * 0x41 YRDLORA      getLoraStatus: -
 *      [0x42]       u8 radio (0 = not communicating, else communicating) | time dialogTime
 * 0x43 YRDRADIO     getRadio: -                                       [0x44] same as 0x42
 *                   answered by the connected device itself, about the selected radio product
 * 0x45 YRDCAPTEUR   readSensorValue: u8 input
 *      [0x46]       u8 input | value
 * 0x47 YRAZCAPTEUR  resetSensorData [K]: u8 input                                  [0x48] -
 * 0x49 YPREALIM     sensorPreFeed [K]: u8 input | u8 start (1 start, 0 stop)
 *      [0x4A]       u8 input | u8 started (1 = pre-feed running) | u16 delay in seconds before
 *                   the first reading
 * 0x4B YCALIBRATION calibrateSensor [K]: u8 input | value raw value matching pH 7.0 [0x4C] -
 * 0x4D YSELECTION   selectDevice: str numeroserie. The connected device runs the next commands
 *                   itself if it is its own SN, or forwards them over LoRa to that radio
 *                   product, until the next selection or the end of the link.      [0x4E] -
 *                   "" (the SN of a product not identified yet) selects the connected device.
 * 0xF1 YBOOTLOADER  bootloaderV5: -; the product answers, then restarts in DFU mode [0xF2] -
 * 0x83 YLORA        slow LoRa commands (BleManager waits 60 s instead of 20 s for 0x83 and 0x89)
 *                   the payload starts with a sub-command, repeated first in the answer [0x84]:
 *      0x01 loraPairing [K]: str numeroserie of the product to pair
 *           [0x84]  0x01 | u8 paired | u8 n | n x str numeroserie of the paired products
 *      0x02 loraUnpairing [K]: u8 forced
 *           [0x84]  0x02 | u8 unpaired
 *      0x03 testLora: -
 *           [0x84]  0x03 | u8 ping (1 = the parent answered)
 * 0x89 YWIFI        slow Wi-Fi commands, same sub-command scheme [0x8A]:
 *      0x01 getHotspots: -
 *           [0x8A]  0x01 | u8 n | n x (str ssid | mac bssid | s8 rssi dBm | u8 channel
 *                   | str security)
 *      0x02 writeWiFiConfig [K]: str ssid (at most 32 bytes) | str password (at most 63)
 *                   | str security ("" = unknown)
 *           [0x8A]  0x02
 * </pre>
 *
 * <h3>Refusals</h3>
 * <pre>
 * [0xF0] YNACK      u8 refused command code | u8 reason | data
 *      0x00         refused or failed: the batch goes on, and its result carries "erreurs"
 *      0x02         protocol changed (byte 2 of the request does not match): | vers software.
 *                   Event 5002: the app stores the version and sends the command again.
 *      0x20         LoRa link busy. Event 5020: the command is sent again.
 *      0x21         key required or wrong: | key key of the product. Event 5021.
 * </pre>
 * After a refusal of reason 0x02, 0x20 or 0x21 BleManager sends nothing more of the batch.
 */
public class FrameManager {

    /**
     * Codes added by the V5/V6 protocol. The others come from CtesBLEWFV4. Every request code is
     * odd and its answer is code + 1.
     */
    public static final byte YIDNET = 0x31;
    public static final byte YWRCODE = 0x33;
    public static final byte YWRHEURE = 0x35;
    public static final byte YINVENTAIRE = 0x37;
    public static final byte YWRINTERNET = 0x39;
    public static final byte YRDRESEAU = 0x3B;
    public static final byte YWRRESEAU = 0x3D;
    public static final byte YRDENTREES = 0x3F;
    public static final byte YRDLORA = 0x41;
    public static final byte YRDRADIO = 0x43;
    public static final byte YRDCAPTEUR = 0x45;
    public static final byte YRAZCAPTEUR = 0x47;
    public static final byte YPREALIM = 0x49;
    public static final byte YCALIBRATION = 0x4B;
    public static final byte YSELECTION = 0x4D;
    /**
     * The two codes BleManager gives the long timeout to.
     */
    public static final byte YLORA = (byte) 0x83;
    public static final byte YWIFI = (byte) 0x89;

    /* sous-commandes de YLORA et YWIFI */
    public static final int LORA_APPAIRAGE = 0x01;
    public static final int LORA_DESAPPAIRAGE = 0x02;
    public static final int LORA_TEST = 0x03;
    public static final int WIFI_SCAN = 0x01;
    public static final int WIFI_CONFIG = 0x02;

    /* raisons d'un YNACK */
    public static final int NACK_REFUS = 0x00;
    public static final int NACK_PROTOCOLE = 0x02;
    public static final int NACK_LORA_OCCUPE = 0x20;
    public static final int NACK_CLE = 0x21;

    /* codes d'évènement rendus par checkAlert */
    public static final int ALERT_NONE = 5001;
    public static final int ALERT_PROTOCOL = 5002;
    public static final int ALERT_LORA_BUSY = 5020;
    public static final int ALERT_KEY = 5021;

    public static final int FLAG_SUITE = 0x80;
    public static final int REQUEST_HEADER = 3;
    public static final int ANSWER_HEADER = 2;

    /* tailles maximales des chaines, en octets */
    private static final int MAX_SSID = 32;
    private static final int MAX_PASSWORD = 63;
    private static final int MAX_STRING = 255;

    private final Product mProduct;

    public FrameManager(Product product) {
        mProduct = product;
    }

    /////////////////////////////////
    // Requêtes

    public ArrayList<byte[]> identificationV6() {
        return request(CtesBLEWFV4.YIDWF, false, null);
    }

    public ArrayList<byte[]> identificationWithNetworkingInformation() {
        return request(YIDNET, false, null);
    }

    public ArrayList<byte[]> installCode() {
        return request(CtesBLEWFV4.YRD_CODE, true, null);
    }

    public ArrayList<byte[]> writeCodeV5(int newCode) {
        return request(YWRCODE, true, keyed().u24(newCode));
    }

    public ArrayList<byte[]> writeNameV6(String name) {
        return request(CtesBLEWFV4.YWRNOM, true, keyed().str(name, CtesWFBL.TAILLE_NOMPRODUITV6));
    }

    public ArrayList<byte[]> installNameV6(String name) {
        return request(CtesBLEWFV4.YINST_NOM, true, new FrameWriter().str(name, CtesWFBL.TAILLE_NOMPRODUITV6));
    }

    public ArrayList<byte[]> installEndV5(int code) {
        return request(CtesBLEWFV4.YFININST, true, new FrameWriter().u24(code));
    }

    public ArrayList<byte[]> setTimeV6() {
        long now = System.currentTimeMillis();
        int offsetMinutes = TimeZone.getDefault().getOffset(now) / 60000;
        return request(YWRHEURE, true, new FrameWriter().u32(now / 1000).u16(offsetMinutes));
    }

    public ArrayList<byte[]> getInventory() {
        return request(YINVENTAIRE, true, null);
    }

    public ArrayList<byte[]> writeInternetParams(GeneralData internetParams) {
        FrameWriter writer = keyed()
                .u8(internetParams.getWebSrv())
                .str(internetParams.getWebURL(), MAX_STRING)
                .str(internetParams.getWebSite(), MAX_STRING)
                .str(internetParams.getWebGID(), MAX_STRING);
        return request(YWRINTERNET, true, writer);
    }

    public ArrayList<byte[]> writeWiFiConfig(String ssid, Hotspot hotspot, String password) {
        FrameWriter writer = new FrameWriter().u8(WIFI_CONFIG)
                .u24(mProduct.generalData.getBluetoothKey())
                .str(ssid, MAX_SSID)
                .str(password, MAX_PASSWORD)
                .str(hotspot != null ? hotspot.mSecurite : "", MAX_STRING);
        return request(YWIFI, true, writer);
    }

    public ArrayList<byte[]> getHotspots() {
        return request(YWIFI, true, new FrameWriter().u8(WIFI_SCAN));
    }

    public ArrayList<byte[]> readNetworkConfiguration() {
        return request(YRDRESEAU, true, null);
    }

    public ArrayList<byte[]> writeNetworkConfiguration(CommunicationData communicationData) {
        int flags = (communicationData.isIpAutomatic() ? 0x01 : 0) | (communicationData.isDNSAutomatic() ? 0x02 : 0);
        FrameWriter writer = keyed()
                .u8(flags)
                .ip(communicationData.getIPAddress())
                .ip(communicationData.getSubnetMask())
                .ip(communicationData.getRouterIpAddress())
                .ip(communicationData.getDnsServer1())
                .ip(communicationData.getDnsServer2());
        return request(YWRRESEAU, true, writer);
    }

    public ArrayList<byte[]> readInputsConfiguration() {
        return request(YRDENTREES, true, null);
    }

    public ArrayList<byte[]> statusV5() {
        return request(CtesBLEWFV4.YRDSTATUT, true, null);
    }

    public ArrayList<byte[]> getLoraStatus() {
        return request(YRDLORA, true, null);
    }

    public ArrayList<byte[]> readSensorValue(int input) {
        return request(YRDCAPTEUR, true, new FrameWriter().u8(input));
    }

    public ArrayList<byte[]> resetSensorData(int input) {
        return request(YRAZCAPTEUR, true, keyed().u8(input));
    }

    public ArrayList<byte[]> testLora() {
        return request(YLORA, true, new FrameWriter().u8(LORA_TEST));
    }

    public ArrayList<byte[]> loraPairing(String sn) {
        FrameWriter writer = new FrameWriter().u8(LORA_APPAIRAGE)
                .u24(mProduct.generalData.getBluetoothKey())
                .str(sn, MAX_STRING);
        return request(YLORA, true, writer);
    }

    public ArrayList<byte[]> loraUnpairing(boolean forced) {
        FrameWriter writer = new FrameWriter().u8(LORA_DESAPPAIRAGE)
                .u24(mProduct.generalData.getBluetoothKey())
                .u8(forced ? 1 : 0);
        return request(YLORA, true, writer);
    }

    public ArrayList<byte[]> sensorPreFeed(int inputIndex, boolean start) {
        return request(YPREALIM, true, keyed().u8(inputIndex).u8(start ? 1 : 0));
    }

    public ArrayList<byte[]> calibrateSensor(int input, int rawValue) {
        return request(YCALIBRATION, true, keyed().u8(input).s32(rawValue));
    }

    /**
     * Addressed to the connected device (the gateway itself or the parent), so no version is
     * checked.
     */
    public ArrayList<byte[]> selectDevice(Product product) {
        return request(YSELECTION, false, new FrameWriter().str(product.manufacturerData.getSN(), MAX_STRING));
    }

    public ArrayList<byte[]> getRadio() {
        return request(YRDRADIO, false, null);
    }

    public ArrayList<byte[]> bootloaderV5() {
        return request(CtesBLEWFV4.YBOOTLOADER, true, null);
    }

    /**
     * Payload starting with the key stored for the product (commands marked [K]).
     */
    private FrameWriter keyed() {
        return new FrameWriter().u24(mProduct.generalData.getBluetoothKey());
    }

    /**
     * Cuts the payload into frames of at most ITLLTRAME bytes. Always at least one frame, and only
     * the last one has the "more" bit clear.
     */
    private ArrayList<byte[]> request(byte code, boolean checkVersion, FrameWriter payloadWriter) {
        byte[] payload = payloadWriter != null ? payloadWriter.toByteArray() : new byte[0];
        int version = checkVersion ? mProduct.manufacturerData.getMajorVSoft() & 0xFF : 0;
        int chunk = CtesBLEWFV4.ITLLTRAME - REQUEST_HEADER;
        ArrayList<byte[]> frames = new ArrayList<>();
        int offset = 0;
        int index = 0;
        do {
            int length = Math.min(chunk, payload.length - offset);
            byte[] frame = new byte[REQUEST_HEADER + length];
            frame[0] = code;
            frame[1] = (byte) ((index & 0x7F) | (offset + length < payload.length ? FLAG_SUITE : 0));
            frame[2] = (byte) version;
            System.arraycopy(payload, offset, frame, REQUEST_HEADER, length);
            frames.add(frame);
            offset += length;
            index++;
        } while (offset < payload.length);
        return frames;
    }

    /////////////////////////////////
    // Réponses

    /**
     * False only for a fragment followed by others of the same request; the last frame of every
     * request expects its answer.
     */
    public boolean isResponseExpected(byte[] request) {
        return request == null || request.length < 2 || (request[1] & FLAG_SUITE) == 0;
    }

    /**
     * A notification too short to hold a header also ends the answer, so a malformed one cannot
     * leave BleManager waiting until its timeout.
     */
    public boolean isLastAnswerForCommand(byte[] notification) {
        return notification == null || notification.length < ANSWER_HEADER || (notification[1] & FLAG_SUITE) == 0;
    }

    /**
     * Receives the notifications of one answer. Returns the event of a NACK of reason 0x02, 0x20
     * or 0x21, and ALERT_NONE for anything else.
     */
    public int checkAlert(ArrayList<byte[]> answers) {
        if (answers == null || answers.isEmpty() || answers.get(0) == null || answers.get(0).length < 1
                || answers.get(0)[0] != CtesBLEWFV4.YNACK)
            return ALERT_NONE;
        byte[] payload = joinPayloads(answers, 0, answers.size());
        if (payload.length < 2)
            return ALERT_NONE;
        switch (WFBLUtils.ByteValue(payload[1])) {
            case NACK_PROTOCOLE:
                return ALERT_PROTOCOL;
            case NACK_LORA_OCCUPE:
                return ALERT_LORA_BUSY;
            case NACK_CLE:
                return ALERT_KEY;
            default:
                return ALERT_NONE;
        }
    }

    /**
     * Decodes every answer of the batch into one Bundle: "informations" (Bundle), "statut"
     * (Bundle: batterie int, rssi String level 0..4), "inputs" (ArrayList&lt;Input&gt;, entry i =
     * input i), "devices" (ArrayList&lt;Bundle&gt;), "hotspots" (ArrayList&lt;Hotspot&gt;), "associes"
     * (ArrayList&lt;Bundle&gt;) and, on any refusal or unreadable answer, "erreurs"
     * (ArrayList&lt;String&gt;). Keys with nothing to carry are left out, so an empty list gives an
     * empty Bundle.
     */
    public Bundle getResultBundle(ArrayList<byte[]> answers) {
        Result result = new Result();
        if (answers != null) {
            int first = 0;
            for (int i = 0; i < answers.size(); i++) {
                if (isLastAnswerForCommand(answers.get(i))) {
                    byte[] head = answers.get(first);
                    if (head == null || head.length < 1)
                        result.erreurs.add("empty answer");
                    else
                        decodeAnswer(WFBLUtils.ByteValue(head[0]), joinPayloads(answers, first, i + 1), result);
                    first = i + 1;
                }
            }
        }
        return result.toBundle();
    }

    private static byte[] joinPayloads(ArrayList<byte[]> notifications, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            byte[] notification = notifications.get(i);
            if (notification != null && notification.length > ANSWER_HEADER)
                out.write(notification, ANSWER_HEADER, notification.length - ANSWER_HEADER);
        }
        return out.toByteArray();
    }

    private void decodeAnswer(int code, byte[] payload, Result result) {
        AnswerReader reader = new AnswerReader(payload);
        Bundle infos = result.informations;
        try {
            switch (code) {
                case (CtesBLEWFV4.YIDWF + 1) & 0xFF:
                    infos.putString("software", reader.vers());
                    infos.putString("hardware", String.valueOf(reader.u8()));
                    putIfKnown(infos, "numeroserie", reader.str());
                    putIfKnown(infos, "nom", reader.str());
                    putIfKnown(infos, "adressemac", reader.mac());
                    putIfKnown(infos, "ssid", reader.str());
                    putIfKnown(infos, "uuid", reader.str());
                    break;

                case (YIDNET + 1) & 0xFF:
                    infos.putString("software", reader.vers());
                    infos.putString("hardware", String.valueOf(reader.u8()));
                    putIfKnown(infos, "numeroserie", reader.str());
                    putIfKnown(infos, "nom", reader.str());
                    putIfKnown(infos, "adressemacBle", reader.mac());
                    putIfKnown(infos, "adressemacWifi", reader.mac());
                    putIfKnown(infos, "wifiSSID", reader.str());
                    putIfKnown(infos, "uuid", reader.str());
                    infos.putString("webSrv", String.valueOf(reader.u8()));
                    putIfKnown(infos, "webURL", reader.str());
                    break;

                case (CtesBLEWFV4.YRD_CODE + 1) & 0xFF:
                    infos.putInt("bluetoothkey", reader.u24());
                    break;

                case (YINVENTAIRE + 1) & 0xFF: {
                    ArrayList<Bundle> devices = new ArrayList<>();
                    int n = reader.u8();
                    for (int i = 0; i < n; i++) {
                        Bundle device = new Bundle();
                        // sans S/N, BluetoothRequester écarte l'entrée
                        putIfKnown(device, "numeroserie", reader.str());
                        device.putString("nom", reader.str());
                        putIfKnown(device, "dialogTime", reader.time());
                        device.putInt("batterie", reader.u8());
                        devices.add(device);
                    }
                    result.devices = devices;
                    break;
                }

                case (YRDRESEAU + 1) & 0xFF: {
                    int flags = reader.u8();
                    infos.putBoolean("isIPAutomatic", (flags & 0x01) != 0);
                    infos.putBoolean("isDNSAutomatic", (flags & 0x02) != 0);
                    infos.putString("ipAddress", reader.ip());
                    infos.putString("subnetMask", reader.ip());
                    infos.putString("routerAddress", reader.ip());
                    infos.putString("dnsServer1", reader.ip());
                    infos.putString("dnsServer2", reader.ip());
                    break;
                }

                case (YRDENTREES + 1) & 0xFF: {
                    int n = reader.u8();
                    for (int i = 0; i < n; i++) {
                        Input input = result.input(i);
                        input.setType(reader.u8());
                        input.setUnitType(reader.u8());
                        input.setInterval(reader.u16());
                        input.setLowThreshold(reader.s32() / 100.0);
                        input.setHighThreshold(reader.s32() / 100.0);
                        input.setFunction(reader.str());
                        input.setName(reader.str());
                    }
                    break;
                }

                case (CtesBLEWFV4.YRDSTATUT + 1) & 0xFF: {
                    int alarms = reader.u8();
                    infos.putString("alarme", (alarms & 0x01) != 0 ? "heure" : "");
                    result.statut.putInt("batterie", reader.u8());
                    int rssi = reader.s8();
                    if (rssi != 0)
                        result.statut.putString("rssi", String.valueOf(GeneralData.RssiRawToLevel(rssi)));
                    putIfKnown(infos, "parentSN", reader.str());
                    int n = reader.u8();
                    for (int i = 0; i < n; i++)
                        result.input(i).setCurrentValue(reader.s32());
                    break;
                }

                case (YRDLORA + 1) & 0xFF:
                case (YRDRADIO + 1) & 0xFF:
                    infos.putInt("radio", reader.u8());
                    putIfKnown(infos, "dialogTime", reader.time());
                    break;

                case (YRDCAPTEUR + 1) & 0xFF: {
                    int index = reader.u8();
                    result.input(index).setCurrentValue(reader.s32());
                    break;
                }

                case (YPREALIM + 1) & 0xFF:
                    reader.u8();    // entrée
                    infos.putBoolean("sensorPreFeedStarted", reader.u8() != 0);
                    infos.putInt("sensorPreFeedDelay", reader.u16());
                    break;

                case (YLORA + 1) & 0xFF:
                    switch (reader.u8()) {
                        case LORA_APPAIRAGE: {
                            infos.putBoolean("paired", reader.u8() != 0);
                            int n = reader.u8();
                            if (n > 0) {
                                ArrayList<Bundle> associes = new ArrayList<>();
                                for (int i = 0; i < n; i++) {
                                    Bundle associe = new Bundle();
                                    associe.putString("numeroserie", reader.str());
                                    associes.add(associe);
                                }
                                result.associes = associes;
                            }
                            break;
                        }
                        case LORA_DESAPPAIRAGE:
                            infos.putBoolean("unpaired", reader.u8() != 0);
                            break;
                        case LORA_TEST:
                            infos.putBoolean("ping", reader.u8() != 0);
                            break;
                        default:
                            result.erreurs.add("unknown LoRa answer");
                            break;
                    }
                    break;

                case (YWIFI + 1) & 0xFF:
                    switch (reader.u8()) {
                        case WIFI_SCAN: {
                            ArrayList<Hotspot> hotspots = new ArrayList<>();
                            int n = reader.u8();
                            for (int i = 0; i < n; i++) {
                                Hotspot hotspot = new Hotspot();
                                hotspot.mSSID = reader.str();
                                String mac = reader.mac();
                                hotspot.mAdresseMAC = mac != null ? mac : "";
                                hotspot.mRSSI = reader.s8();
                                hotspot.mCanal = reader.u8();
                                hotspot.mSecurite = reader.str();
                                hotspots.add(hotspot);
                            }
                            result.hotspots = hotspots;
                            break;
                        }
                        case WIFI_CONFIG:
                            break;
                        default:
                            result.erreurs.add("unknown Wi-Fi answer");
                            break;
                    }
                    break;

                // simples acquittements
                case (YWRCODE + 1) & 0xFF:
                case (CtesBLEWFV4.YWRNOM + 1) & 0xFF:
                case (CtesBLEWFV4.YINST_NOM + 1) & 0xFF:
                case (CtesBLEWFV4.YFININST + 1) & 0xFF:
                case (YWRHEURE + 1) & 0xFF:
                case (YWRINTERNET + 1) & 0xFF:
                case (YWRRESEAU + 1) & 0xFF:
                case (YRAZCAPTEUR + 1) & 0xFF:
                case (YCALIBRATION + 1) & 0xFF:
                case (YSELECTION + 1) & 0xFF:
                case (CtesBLEWFV4.YBOOTLOADER + 1) & 0xFF:
                    break;

                case CtesBLEWFV4.YNACK & 0xFF: {
                    int refused = reader.u8();
                    int reason = reader.u8();
                    switch (reason) {
                        case NACK_PROTOCOLE:
                            infos.putString("software", reader.vers());
                            break;
                        case NACK_LORA_OCCUPE:
                            break;
                        case NACK_CLE:
                            infos.putInt("bluetoothkey", reader.u24());
                            break;
                        default:
                            result.erreurs.add(String.format("NACK %02X reason %02X", refused, reason));
                            break;
                    }
                    break;
                }

                default:
                    result.erreurs.add(String.format("unexpected answer %02X", code));
                    break;
            }
        }
        catch (IndexOutOfBoundsException e) {
            // réponse tronquée
            result.erreurs.add(String.format("truncated answer %02X", code));
        }
    }

    /**
     * Null and "" mean unknown: the key is left out, so the reader keeps its stored value.
     */
    private static void putIfKnown(Bundle bundle, String key, String value) {
        if (value != null && !value.isEmpty())
            bundle.putString(key, value);
    }

    /**
     * Collects the decoded answers of one batch.
     */
    private static class Result {
        final Bundle informations = new Bundle();
        final Bundle statut = new Bundle();
        final ArrayList<Input> inputs = new ArrayList<>();
        final ArrayList<String> erreurs = new ArrayList<>();
        ArrayList<Bundle> devices = null;
        ArrayList<Hotspot> hotspots = null;
        ArrayList<Bundle> associes = null;

        /**
         * Input of the given number, shared by all the answers of the batch. The list grows up to
         * it; inputs no answer speaks of hold no reading.
         */
        Input input(int index) {
            while (inputs.size() <= index) {
                Input input = new Input();
                input.setCurrentValue(Integer.MAX_VALUE);
                inputs.add(input);
            }
            return inputs.get(index);
        }

        Bundle toBundle() {
            Bundle bundle = new Bundle();
            if (!informations.isEmpty())
                bundle.putBundle("informations", informations);
            if (!statut.isEmpty())
                bundle.putBundle("statut", statut);
            if (!inputs.isEmpty())
                bundle.putParcelableArrayList("inputs", inputs);
            if (devices != null)
                bundle.putParcelableArrayList("devices", devices);
            if (hotspots != null)
                bundle.putParcelableArrayList("hotspots", hotspots);
            if (associes != null)
                bundle.putParcelableArrayList("associes", associes);
            if (!erreurs.isEmpty())
                bundle.putStringArrayList("erreurs", erreurs);
            return bundle;
        }
    }

    /**
     * Builds a request payload with the field types of the layout above.
     */
    private static class FrameWriter {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        FrameWriter u8(int value) {
            mOut.write(value & 0xFF);
            return this;
        }

        FrameWriter u16(int value) {
            return u8(value >> 8).u8(value);
        }

        FrameWriter u24(int value) {
            return u8(value >> 16).u16(value);
        }

        FrameWriter u32(long value) {
            return u16((int) (value >> 16)).u16((int) value);
        }

        FrameWriter s32(int value) {
            return u16(value >> 16).u16(value);
        }

        /**
         * A null string is sent empty. A string longer than maxBytes once encoded loses its last
         * characters, never half of a character.
         */
        FrameWriter str(String value, int maxBytes) {
            String text = value != null ? value : "";
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            while (bytes.length > Math.min(maxBytes, MAX_STRING)) {
                text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
                bytes = text.getBytes(StandardCharsets.UTF_8);
            }
            u8(bytes.length);
            mOut.write(bytes, 0, bytes.length);
            return this;
        }

        /**
         * "a.b.c.d"; anything else, null included, is sent as 0.0.0.0.
         */
        FrameWriter ip(String address) {
            int[] parts = new int[4];
            if (address != null) {
                String[] split = address.trim().split("\\.");
                if (split.length == 4) {
                    try {
                        for (int i = 0; i < 4; i++) {
                            parts[i] = Integer.parseInt(split[i]);
                            if (parts[i] < 0 || parts[i] > 255)
                                throw new NumberFormatException();
                        }
                    }
                    catch (NumberFormatException e) {
                        parts = new int[4];
                    }
                }
            }
            for (int part : parts)
                u8(part);
            return this;
        }

        byte[] toByteArray() {
            return mOut.toByteArray();
        }
    }

    /**
     * Reads an answer payload. Reading past its end throws an IndexOutOfBoundsException.
     */
    private static class AnswerReader {
        private final byte[] mData;
        private int mPos = 0;

        AnswerReader(byte[] data) {
            mData = data;
        }

        int u8() {
            return WFBLUtils.ByteValue(mData[mPos++]);
        }

        int s8() {
            return mData[mPos++];
        }

        int u16() {
            int value = WFBLUtils.bytesToInt(mData[mPos], mData[mPos + 1]);
            mPos += 2;
            return value;
        }

        int u24() {
            int high = u8();
            return (high << 16) | u16();
        }

        long u32() {
            long high = u16();
            return (high << 16) | u16();
        }

        int s32() {
            return (int) u32();
        }

        String str() {
            int length = u8();
            if (mPos + length > mData.length)
                throw new IndexOutOfBoundsException();
            String value = new String(mData, mPos, length, StandardCharsets.UTF_8);
            mPos += length;
            return value;
        }

        String vers() {
            int major = u8();
            int minor = u8();
            int build = u8();
            return major + "." + minor + "." + build;
        }

        /**
         * Null when all six bytes are zero.
         */
        String mac() {
            StringBuilder builder = new StringBuilder();
            boolean known = false;
            for (int i = 0; i < 6; i++) {
                int b = u8();
                known |= b != 0;
                if (i > 0)
                    builder.append(':');
                builder.append(String.format("%02X", b));
            }
            return known ? builder.toString() : null;
        }

        String ip() {
            return u8() + "." + u8() + "." + u8() + "." + u8();
        }

        /**
         * WFBLUtils time representation, or null for 0.
         */
        String time() {
            long seconds = u32();
            return seconds != 0 ? WFBLUtils.getTimeRepresentation(seconds * 1000L) : null;
        }
    }
}
