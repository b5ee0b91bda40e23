// Plain stand-in for the pool controllers over Bluetooth LE (a gateway, an analyser and a pump
// controller): not part of the project. The controllers are devices these machines lack, so this
// plays them under Robolectric's Bluetooth shadows: it advertises them to the app's scan and answers
// the app's GATT link from their own state, frame by frame as FrameManager lays the protocol out.
package fr.welmevio.connectedpool.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import fr.welmevio.connectedpool.data_model.App;

/**
 * The gateway box (type 6), the water analyser (type 148) and the pump controller (type 151) as the
 * app reaches them over Bluetooth LE:
 * <ul>
 * <li>each device advertises, every ADVERTISE_PERIOD_MS of the app's clock, to the scan callbacks
 * registered with the shadow LE scanner (and to legacy startLeScan callbacks): flags, the
 * 128-bit service UUID of its type (BleUUID, for the app's client id), the complete local name
 * ending with the mode letter ('I' install, 'N' normal) and manufacturer data (company 0xFFFF,
 * then the serial number as bytes; the app does not read it);</li>
 * <li>connectGatt on its BluetoothDevice gives a GATT whose callbacks come back posted on the main
 * looper, as from a device: connection, services discovered (the service with its xxxx0002
 * write characteristic and its xxxx0003 notify characteristic and CCC descriptor), descriptor
 * write, RSSI read, write confirmations; each written frame is decoded with the layout of
 * FrameManager and answered from the device's own state as notifications on xxxx0003.</li>
 * </ul>
 * A command marked [K] in FrameManager that carries another key than the device's (when it has
 * one) gets the NACK 0x21 with the device's key; a request whose byte 2 is neither 0 nor the
 * device's major version gets the NACK 0x02 with its version; a command the device type lacks, or
 * a payload too short, gets the NACK 0x00. After a selection (0x4D) of a radio product paired with
 * it, the gateway runs the next commands on that product, LORA_FORWARD_MS later ("" or its own
 * serial number selects the gateway itself). The analyser's readings start 30 raw units above the
 * value they settle on and close in with a 4 s time constant, from its start or from a pre-feed
 * start, with a jitter of 1 (setUnstable: up to 15); a calibration stores the offset that puts the
 * settled value on the raw value sent. The bootloader command is recorded and answered, then the
 * device ends the link (status 19) and restarts in its bootloader, which DfuStandIn plays.
 * <p>
 * Use inside a Robolectric test, once the App exists and before anything uses BleManager:
 * <pre>
 *   BleStandIn ble = BleStandIn.start();      // the three devices, advertising
 *   ...                                       // BLE_Scanner.getInstance().startBLEScanDevices(), a Product call...
 *   BleStandIn.runUntil(() -&gt; done, 30000);    // runs the main looper on the app's clock
 * </pre>
 * Everything happens on the main looper at times of the app's clock (SystemClock), which only
 * moves when the test runs the looper for some time (runFor, runUntil); idling without moving
 * the clock runs nothing that is due later.
 */
public final class BleStandIn {

    /** Advertising period, and so the scan results' rhythm. */
    public static final long ADVERTISE_PERIOD_MS = 500;
    /** From connectGatt to the connected state. */
    public static final long CONNECT_MS = 150;
    /** From a GATT operation (discovery, descriptor write, RSSI, write) to its callback. */
    public static final long GATT_OPERATION_MS = 20;
    /** From a written frame to the first notification of its answer. */
    public static final long ANSWER_MS = 40;
    /** Between two notifications of one answer. */
    public static final long NOTIFICATION_GAP_MS = 10;
    /** Answers of the slow commands 0x83 (LoRa) and 0x89 (Wi-Fi). */
    public static final long SLOW_ANSWER_MS = 2000;
    /** Extra time of a command the gateway forwards over LoRa to the selected radio product. */
    public static final long LORA_FORWARD_MS = 800;

    /** Frame layout (see FrameManager). */
    private static final int FRAME_SIZE = 20;
    private static final int REQUEST_HEADER = 3;
    private static final int ANSWER_HEADER = 2;
    private static final int MORE = 0x80;

    private static final int NACK = 0xF0;
    private static final int NACK_REFUSED = 0x00;
    private static final int NACK_PROTOCOL = 0x02;
    private static final int NACK_LORA_BUSY = 0x20;
    private static final int NACK_KEY = 0x21;

    private static final int YIDWF = 0x01;
    private static final int YWRNOM = 0x0B;
    private static final int YRDSTATUT = 0x0D;
    private static final int YIDNET = 0x31;
    private static final int YWRCODE = 0x33;
    private static final int YWRHEURE = 0x35;
    private static final int YINVENTAIRE = 0x37;
    private static final int YWRINTERNET = 0x39;
    private static final int YRDRESEAU = 0x3B;
    private static final int YWRRESEAU = 0x3D;
    private static final int YRDENTREES = 0x3F;
    private static final int YRDLORA = 0x41;
    private static final int YRDRADIO = 0x43;
    private static final int YRDCAPTEUR = 0x45;
    private static final int YRAZCAPTEUR = 0x47;
    private static final int YPREALIM = 0x49;
    private static final int YCALIBRATION = 0x4B;
    private static final int YSELECTION = 0x4D;
    private static final int YLORA = 0x83;
    private static final int YWIFI = 0x89;
    private static final int YBOOTLOADER = 0xF1;
    private static final int YINST_NOM = 0xF3;
    private static final int YRD_CODE = 0xF7;
    private static final int YFININST = 0xF9;

    private static final int LORA_PAIRING = 0x01;
    private static final int LORA_UNPAIRING = 0x02;
    private static final int LORA_TEST = 0x03;
    private static final int WIFI_SCAN = 0x01;
    private static final int WIFI_CONFIG = 0x02;

    /** Raw value of an input without reading. */
    public static final int NO_READING = Integer.MAX_VALUE;

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** GATT statuses of a link lost: supervision timeout, and the device ending it. */
    private static final int STATUS_LINK_LOST = 8;
    private static final int STATUS_PEER_ENDED = 19;

    private static BleStandIn sRunning;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Device> mDevices = new ArrayList<>();
    private final List<Link> mLinks = new ArrayList<>();
    private final Object mUuids;
    private boolean mStopped = false;
    private boolean mTrace = false;
    private int mNextSerial = 0;

    private final Runnable mAdvertiser = new Runnable() {
        @Override
        public void run() {
            if (!mStopped) {
                advertise();
                mHandler.postDelayed(this, ADVERTISE_PERIOD_MS);
            }
        }
    };

    /** A gateway, an analyser and a pump controller, advertising. */
    public static BleStandIn start() {
        return start(6, 148, 151);
    }

    /**
     * One device of each type given, in that order (none: no device yet, see add). Turns the
     * host's Bluetooth LE on. Another stand-in still running is stopped first.
     */
    public static BleStandIn start(int... types) {
        if (sRunning != null)
            sRunning.stop();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleStandIn standIn = new BleStandIn();
        for (int type : types)
            standIn.add(type);
        sRunning = standIn;
        standIn.mHandler.post(standIn.mAdvertiser);
        return standIn;
    }

    private BleStandIn() {
        try {
            Class<?> cls = Class.forName("fr.welmevio.connectedpool.com.ble.BleUUID");
            Constructor<?> c = cls.getDeclaredConstructor(int.class);
            c.setAccessible(true);
            mUuids = c.newInstance(App.getInstance().getClientID());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints every frame written and every notification sent to System.out. */
    public void setTrace(boolean trace) {
        mTrace = trace;
    }

    private void trace(String direction, Device device, byte[] bytes) {
        if (mTrace) {
            StringBuilder text = new StringBuilder(direction).append(' ').append(device.mAddress).append(" :");
            for (byte b : bytes)
                text.append(String.format(" %02X", b));
            System.out.println(text);
        }
    }

    /** Ends advertising and every link; posted answers are dropped. */
    public void stop() {
        mStopped = true;
        mHandler.removeCallbacksAndMessages(null);
        for (Link link : mLinks)
            link.mDropped = true;
        if (sRunning == this)
            sRunning = null;
    }

    /**
     * A new device of the given type (6, 148 or 151) with a serial number of its own, advertising
     * in install mode with no key. Its address is C8:B9:61 followed by characters 6 to 11 of the
     * serial number, as the app derives it.
     */
    public Device add(int type) {
        String prefix;
        switch (type) {
            case 6:
                prefix = "060000";
                break;
            case 148:
                prefix = "940005";
                break;
            case 151:
                prefix = "970300";
                break;
            default:
                throw new IllegalArgumentException("type " + type);
        }
        String serial = prefix + String.format("%06X", 0xA1B2C3 + mNextSerial++) + "0000";
        return add(type, serial);
    }

    /** A new device of the given type and serial number (16 hex characters). */
    public Device add(int type, String serialNumber) {
        String mid = serialNumber.substring(serialNumber.length() - 10, serialNumber.length() - 4);
        String address = "C8:B9:61:" + mid.substring(0, 2) + ":" + mid.substring(2, 4) + ":" + mid.substring(4, 6);
        Device device = new Device(type, serialNumber, address.toUpperCase());
        mDevices.add(device);
        return device;
    }

    /** The devices, in the order added. */
    public List<Device> devices() {
        return Collections.unmodifiableList(mDevices);
    }

    /** The first gateway (type 6), or null. */
    public Device gateway() {
        return first(6);
    }

    /** The first analyser (type 148), or null. */
    public Device analyser() {
        return first(148);
    }

    /** The first pump controller (type 151), or null. */
    public Device pumpController() {
        return first(151);
    }

    private Device first(int type) {
        for (Device device : mDevices)
            if (device.mType == type)
                return device;
        return null;
    }

    /** The device of that address (with or without colons), or null. */
    public Device device(String address) {
        for (Device device : mDevices)
            if (device.mAddress.replace(":", "").equalsIgnoreCase(address.replace(":", "")))
                return device;
        return null;
    }

    private Device deviceWithSerial(String serialNumber) {
        for (Device device : mDevices)
            if (device.mSerialNumber.equalsIgnoreCase(serialNumber))
                return device;
        return null;
    }

    /**
     * Out of reach, a device neither advertises nor connects: connectGatt never brings the link
     * up (BleManager's 30 s connect timeout, event 4904, is what the app sees) and a link up is
     * lost (status 8). Back in reach, it advertises again and the app's latest connectGatt still
     * open connects.
     */
    public void setOutOfReach(String address, boolean outOfReach) {
        Device device = device(address);
        if (device == null)
            throw new IllegalArgumentException("no device " + address);
        device.mOutOfReach = outOfReach;
        Link attempt = null;
        for (Link link : new ArrayList<>(mLinks)) {
            if (link.mDevice == device && link.alive()) {
                if (outOfReach && link.mUp)
                    link.lose(STATUS_LINK_LOST);
                else if (!outOfReach && !link.mUp && link.mApp != null)
                    attempt = link;
            }
        }
        // the latest attempt still open connects when the device is heard again
        if (attempt != null)
            attempt.connectLater();
    }

    /** Records that the gateway and the radio product are paired, on both sides. */
    public void pair(Device gateway, Device radioProduct) {
        gateway.addRadioProduct(radioProduct.mSerialNumber);
        radioProduct.mParentSerialNumber = gateway.mSerialNumber;
    }

    /////////////////////////////////
    // Running the app's clock

    /** Runs the main looper for that time of the app's clock, in steps of 50 ms. */
    public static void runFor(long millis) {
        runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        }, millis);
    }

    /**
     * Runs the main looper in steps of 50 ms of the app's clock until the condition holds or
     * maxMillis of that clock have passed. Each step also leaves a little real time to the app's
     * background threads (the BLE scan runs on one). Returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 50) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            main.idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    /////////////////////////////////
    // Advertising

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            return;
        List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                // the scan thread of the app adds and removes its scans meanwhile
                scans.addAll(((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getActiveScans());
            } catch (RuntimeException e) {
                return;
            }
        }
        List<BluetoothAdapter.LeScanCallback> legacy = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        for (Device device : new ArrayList<>(mDevices)) {
            if (!device.mAdvertising || device.mOutOfReach)
                continue;
            byte[] record = device.advertisement();
            ScanResult result = new ScanResult(device.bluetoothDevice(), parseScanRecord(record), device.mRssi,
                    SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result))
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            for (BluetoothAdapter.LeScanCallback callback : legacy)
                callback.onLeScan(device.bluetoothDevice(), device.mRssi, record);
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty())
            return true;
        for (ScanFilter filter : filters)
            if (filter == null || filter.matches(result))
                return true;
        return false;
    }

    /** ScanRecord.parseFromBytes is hidden from apps, so it is reached by reflection. */
    private static ScanRecord parseScanRecord(byte[] bytes) {
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            return (ScanRecord) parse.invoke(null, (Object) bytes);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private UUID uuid(String getter) {
        try {
            Method method = mUuids.getClass().getDeclaredMethod(getter);
            method.setAccessible(true);
            return (UUID) method.invoke(mUuids);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private UUID serviceUuid(int type) {
        return uuid(getterBase(type));
    }

    private static String getterBase(int type) {
        switch (type) {
            case 6:
                return "getUUID_BST_COMPACT_EU";
            case 148:
                return "getUUID_LR_MAS_EU";
            default:
                return "getUUID_LR_MPC_EU";
        }
    }

    /////////////////////////////////
    // GATT

    /** connectGatt on a device's BluetoothDevice: the app's callback is served by a new link. */
    private void onNewGatt(Device device, BluetoothGatt gatt) {
        if (mStopped)
            return;
        DfuStandIn bootloader = DfuStandIn.running(device);
        if (bootloader != null) {
            bootloader.onNewGatt(gatt);
            return;
        }
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        final Link link = new Link(device, gatt, shadow, appCallback);
        mLinks.add(link);
        shadow.setGattCallback(link.mFromShadow);
        shadow.addDiscoverableService(link.mService);
        shadow.allowCharacteristicNotification(link.mNotify);
        shadow.setRssi(device.mRssi);
        if (!device.mOutOfReach && appCallback != null)
            link.connectLater();
    }

    /**
     * One GATT connection of the app to a device. The shadow GATT reports the app's operations to
     * mFromShadow at once; the link runs them on the device's side and posts the callbacks.
     */
    private final class Link {
        final Device mDevice;
        final BluetoothGatt mGatt;
        final ShadowBluetoothGatt mShadow;
        final BluetoothGattCallback mApp;
        final BluetoothGattService mService;
        final BluetoothGattCharacteristic mWrite;
        final BluetoothGattCharacteristic mNotify;
        boolean mDropped = false;
        boolean mUp = false;
        boolean mNotificationsOn = false;
        /** Serial number selected by 0x4D, null for the connected device itself. */
        String mSelected = null;
        int mAssemblyCode = -1;
        final ByteArrayOutputStream mAssembly = new ByteArrayOutputStream();
        /** Time before which no answer is posted, so the answers keep the order of the requests. */
        long mBusyUntil = 0;

        final BluetoothGattCallback mFromShadow = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
                later(GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onConnectionStateChange(mGatt, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
                later(GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onServicesDiscovered(mGatt, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                if (CCC.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == mNotify)
                    mNotificationsOn = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                later(GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onDescriptorWrite(mGatt, descriptor, status);
                    }
                });
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
                later(GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onReadRemoteRssi(mGatt, rssi, status);
                    }
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                             final byte[] value, final int status) {
                later(GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onCharacteristicRead(mGatt, characteristic, value, status);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                byte[] frame = characteristic.getValue() != null ? characteristic.getValue().clone() : new byte[0];
                later(GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onCharacteristicWrite(mGatt, characteristic, status);
                    }
                });
                if (characteristic == mWrite)
                    receive(frame);
            }
        };

        Link(Device device, BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            mDevice = device;
            mGatt = gatt;
            mShadow = shadow;
            mApp = app;
            String base = getterBase(device.mType);
            mService = new BluetoothGattService(uuid(base), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mWrite = new BluetoothGattCharacteristic(uuid(base + "_READ"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            mNotify = new BluetoothGattCharacteristic(uuid(base + "_WRITE"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            mNotify.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            mService.addCharacteristic(mWrite);
            mService.addCharacteristic(mNotify);
        }

        boolean alive() {
            return !mDropped && !mShadow.isClosed();
        }

        /** The link comes up CONNECT_MS later, if the device is still in reach then. */
        void connectLater() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (alive() && !mUp && !mDevice.mOutOfReach) {
                        mUp = true;
                        mShadow.notifyConnection(mDevice.mAddress);
                    }
                }
            }, CONNECT_MS);
        }

        /** Posts a callback to the app, dropped if the link has ended by then. */
        void later(long delay, final Runnable callback) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (alive())
                        callback.run();
                }
            }, delay);
        }

        /** The device ends the link (status 8: lost, 19: the device ended it). */
        void lose(final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (alive()) {
                        mDropped = true;
                        mApp.onConnectionStateChange(mGatt, status, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            });
        }

        /** A written frame: gathered with the other fragments of its request, then run. */
        void receive(byte[] frame) {
            trace("app ->", mDevice, frame);
            if (frame.length < REQUEST_HEADER)
                return;
            int code = frame[0] & 0xFF;
            boolean more = (frame[1] & MORE) != 0;
            int index = frame[1] & 0x7F;
            if (index == 0 || code != mAssemblyCode) {
                mAssembly.reset();
                mAssemblyCode = code;
            }
            mAssembly.write(frame, REQUEST_HEADER, frame.length - REQUEST_HEADER);
            if (more)
                return;
            byte[] payload = mAssembly.toByteArray();
            mAssembly.reset();
            mAssemblyCode = -1;
            Device target = mDevice;
            boolean forwarded = false;
            if (code != YSELECTION && code != YRDRADIO && mSelected != null) {
                target = forwardTarget(mSelected);
                forwarded = true;
            }
            Answer answer = target == null ? Answer.nack(code, NACK_REFUSED)
                    : target.run(this, code, frame[2] & 0xFF, payload);
            long delay = ANSWER_MS + (code == YLORA || code == YWIFI ? SLOW_ANSWER_MS : 0) + (forwarded ? LORA_FORWARD_MS : 0);
            long at = Math.max(SystemClock.uptimeMillis() + delay, mBusyUntil);
            for (final byte[] notification : answer.notifications()) {
                final long when = at;
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        if (alive() && mNotificationsOn) {
                            trace("<- dev", mDevice, notification);
                            mNotify.setValue(notification);
                            mApp.onCharacteristicChanged(mGatt, mNotify, notification.clone());
                        }
                    }
                }, when);
                at += NOTIFICATION_GAP_MS;
            }
            mBusyUntil = at;
            if (answer.mThenRestart) {
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        lose(STATUS_PEER_ENDED);
                    }
                }, at + 100);
            }
        }

        /** The radio product a gateway forwards to: paired with it and in reach, else null. */
        Device forwardTarget(String serialNumber) {
            Device radio = deviceWithSerial(serialNumber);
            if (radio == null || radio.mOutOfReach || !mDevice.mRadioProducts.contains(radio.mSerialNumber)
                    || !mDevice.mSerialNumber.equals(radio.mParentSerialNumber))
                return null;
            return radio;
        }
    }

    /** The notifications of one answer. */
    private static final class Answer {
        final byte[] mPayload;
        final int mCode;
        boolean mThenRestart = false;

        Answer(int code, byte[] payload) {
            mCode = code;
            mPayload = payload;
        }

        static Answer of(int requestCode, Payload payload) {
            return new Answer((requestCode + 1) & 0xFF, payload.bytes());
        }

        static Answer ack(int requestCode) {
            return of(requestCode, new Payload());
        }

        static Answer nack(int requestCode, int reason) {
            return nack(requestCode, reason, new Payload());
        }

        static Answer nack(int requestCode, int reason, Payload data) {
            Payload payload = new Payload().u8(requestCode).u8(reason);
            payload.mOut.write(data.bytes(), 0, data.bytes().length);
            return new Answer(NACK, payload.bytes());
        }

        /** At most 18 payload bytes a notification; an empty answer is one 2-byte notification. */
        List<byte[]> notifications() {
            List<byte[]> out = new ArrayList<>();
            int chunk = FRAME_SIZE - ANSWER_HEADER;
            int offset = 0;
            int index = 0;
            do {
                int length = Math.min(chunk, mPayload.length - offset);
                byte[] notification = new byte[ANSWER_HEADER + length];
                notification[0] = (byte) mCode;
                notification[1] = (byte) ((index & 0x7F) | (offset + length < mPayload.length ? MORE : 0));
                System.arraycopy(mPayload, offset, notification, ANSWER_HEADER, length);
                out.add(notification);
                offset += length;
                index++;
            } while (offset < mPayload.length);
            return out;
        }
    }

    /////////////////////////////////
    // Devices

    /** A Wi-Fi network the gateway sees. */
    public static final class WifiNetwork {
        public final String ssid;
        public final String bssid;
        public final int rssi;
        public final int channel;
        public final String security;

        public WifiNetwork(String ssid, String bssid, int rssi, int channel, String security) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.rssi = rssi;
            this.channel = channel;
            this.security = security;
        }
    }

    /** One input of the analyser. Raw values are those the app converts with the function. */
    public static final class SensorInput {
        public int type;
        public int unit;
        public int interval;
        public double lowThreshold;
        public double highThreshold;
        public String function;
        public String name = "";
        /** The value the probe settles on, before calibration; NO_READING = no probe. */
        public int value;
        /** Added by the calibration. */
        int mOffset = 0;
        boolean mCalibrated = false;
        int mResets = 0;
        boolean mPreFeed = false;
        long mSettleFrom;

        SensorInput(int type, int unit, int interval, double low, double high, String function, int value) {
            this.type = type;
            this.unit = unit;
            this.interval = interval;
            this.lowThreshold = low;
            this.highThreshold = high;
            this.function = function;
            this.value = value;
            mSettleFrom = SystemClock.uptimeMillis();
        }

        public boolean isCalibrated() {
            return mCalibrated;
        }

        public int getCalibrationOffset() {
            return mOffset;
        }

        public int getResetCount() {
            return mResets;
        }

        public boolean isPreFeedRunning() {
            return mPreFeed;
        }
    }

    /**
     * One controller: its identity, the state its commands read and write, and how it answers.
     * Getters let a test check what the app wrote; setters prepare what the app will read.
     */
    public final class Device {
        final int mType;
        final String mAddress;
        String mSerialNumber;
        String mName;
        boolean mInstallMode = true;
        int mKey = 0;
        int mMajor;
        int mMinor;
        int mBuild;
        int mHardware = 1;
        String mUuid = "";
        int mRssi;
        int mBattery;
        boolean mAdvertising = true;
        boolean mOutOfReach = false;
        int mLoraBusy = 0;
        int mBootloaderRequests = 0;
        final List<Integer> mCommands = new ArrayList<>();
        /** Device clock: seconds at mClockAt (uptime), 0 = never set. */
        long mClockSeconds = 0;
        long mClockAt = 0;
        int mZoneMinutes = 0;
        // gateway
        String mWifiAddress;
        String mWifiSsid = "";
        String mWifiPassword = "";
        String mWifiSecurity = "";
        final List<WifiNetwork> mNetworks = new ArrayList<>();
        int mWebSrv = 0;
        String mWebUrl = "";
        String mWebSite = "";
        String mWebGid = "";
        boolean mIpAutomatic = true;
        boolean mDnsAutomatic = true;
        String mIpAddress = "192.168.1.40";
        String mSubnetMask = "255.255.255.0";
        String mRouterAddress = "192.168.1.1";
        String mDnsServer1 = "192.168.1.1";
        String mDnsServer2 = "0.0.0.0";
        final List<String> mRadioProducts = new ArrayList<>();
        // radio products
        String mParentSerialNumber = "";
        // analyser
        final List<SensorInput> mInputs = new ArrayList<>();
        boolean mProbeUnplugged = false;
        boolean mUnstable = false;
        int mPreFeedDelay = 5;
        int mReadings = 0;
        BluetoothDevice mBluetoothDevice;

        Device(int type, String serialNumber, String address) {
            mType = type;
            mSerialNumber = serialNumber;
            mAddress = address;
            String mid = serialNumber.substring(serialNumber.length() - 10, serialNumber.length() - 4);
            switch (type) {
                case 6:
                    mName = "BOX-" + mid;
                    setSoftware("6.2.0");
                    mRssi = -58;
                    mBattery = 100;
                    mWifiAddress = "58:B9:61:" + address.substring(9);
                    mNetworks.add(new WifiNetwork("PoolHouse", "58:10:8C:20:31:42", -52, 6, "WPA2"));
                    mNetworks.add(new WifiNetwork("Garden-AP", "7A:10:8C:20:31:43", -71, 11, "WPA2"));
                    mNetworks.add(new WifiNetwork("Guest", "7A:10:8C:20:31:44", -80, 1, ""));
                    break;
                case 148:
                    mName = "AC1-" + mid;
                    setSoftware("6.2.21");
                    mRssi = -66;
                    mBattery = 48;
                    mInputs.add(new SensorInput(5, 1, 15, 10.0, 35.0, "x/100", 2650));
                    mInputs.add(new SensorInput(6, 0, 15, 6.8, 7.8, "x/100", 730));
                    mInputs.add(new SensorInput(7, 2, 15, 650, 800, "x", 700));
                    mInputs.add(new SensorInput(0, 0, 0, 0, 0, "x", NO_READING));
                    mInputs.add(new SensorInput(0, 0, 0, 0, 0, "x", NO_READING));
                    break;
                default:
                    mName = "MPC-" + mid;
                    setSoftware("6.2.2");
                    mRssi = -70;
                    mBattery = 100;
                    break;
            }
        }

        BluetoothDevice bluetoothDevice() {
            if (mBluetoothDevice == null) {
                mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
                ShadowBluetoothDevice shadow = Shadow.extract(mBluetoothDevice);
                shadow.setName(advertisedName());
                shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
                    @Override
                    public void onNewGattConnection(BluetoothGatt gatt) {
                        onNewGatt(Device.this, gatt);
                    }
                });
            }
            return mBluetoothDevice;
        }

        /** The local name as advertised: name, then the mode letter, at most 15 characters. */
        String advertisedName() {
            String name = mName.length() > 14 ? mName.substring(0, 14) : mName;
            return name + (mInstallMode ? "I" : "N");
        }

        /** Flags, 128-bit service UUID, then (scan response) local name and manufacturer data. */
        byte[] advertisement() {
            DfuStandIn bootloader = DfuStandIn.running(this);
            if (bootloader != null)
                return bootloader.advertisement();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
            UUID service = serviceUuid(mType);
            out.write(17);
            out.write(0x07);
            long[] halves = {service.getLeastSignificantBits(), service.getMostSignificantBits()};
            for (long half : halves)
                for (int i = 0; i < 8; i++)
                    out.write((int) (half >>> (8 * i)) & 0xFF);
            byte[] name = advertisedName().getBytes(StandardCharsets.UTF_8);
            out.write(name.length + 1);
            out.write(0x09);
            out.write(name, 0, name.length);
            byte[] serial = hex(mSerialNumber);
            out.write(serial.length + 3);
            out.write(0xFF);
            out.write(0xFF);
            out.write(0xFF);
            out.write(serial, 0, serial.length);
            return out.toByteArray();
        }

        // --- state a test sets

        public Device setSerialNumber(String serialNumber) {
            mSerialNumber = serialNumber;
            return this;
        }

        public Device setName(String name) {
            mName = name;
            return this;
        }

        /** 0 = no key. */
        public Device setKey(int key) {
            mKey = key;
            return this;
        }

        public Device setInstallMode(boolean installMode) {
            mInstallMode = installMode;
            return this;
        }

        /** "major.minor.build". */
        public Device setSoftware(String version) {
            String[] parts = version.split("\\.");
            mMajor = Integer.parseInt(parts[0]);
            mMinor = Integer.parseInt(parts[1]);
            mBuild = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            return this;
        }

        public Device setHardware(int hardware) {
            mHardware = hardware;
            return this;
        }

        public Device setUuid(String uuid) {
            mUuid = uuid;
            return this;
        }

        /** dBm, as scanned and as read on the link. */
        public Device setRssi(int rssi) {
            mRssi = rssi;
            return this;
        }

        /** Raw battery value of the status answer. */
        public Device setBattery(int battery) {
            mBattery = battery;
            return this;
        }

        public Device setAdvertising(boolean advertising) {
            mAdvertising = advertising;
            return this;
        }

        /** The next count LoRa commands (0x83) are refused with the "LoRa busy" NACK. */
        public Device setLoraBusy(int count) {
            mLoraBusy = count;
            return this;
        }

        public Device setWifiNetworks(List<WifiNetwork> networks) {
            mNetworks.clear();
            mNetworks.addAll(networks);
            return this;
        }

        /** Adds a radio product serial number to the gateway's inventory. */
        public Device addRadioProduct(String serialNumber) {
            if (!mRadioProducts.contains(serialNumber))
                mRadioProducts.add(serialNumber);
            return this;
        }

        /** No probe on any input: readings are NO_READING. */
        public Device setProbeUnplugged(boolean unplugged) {
            mProbeUnplugged = unplugged;
            return this;
        }

        /** Readings keep jumping by up to 0.15 (x/100 inputs), so they never settle. */
        public Device setUnstable(boolean unstable) {
            mUnstable = unstable;
            return this;
        }

        /** Raw value input index settles on (NO_READING: no probe on it). */
        public Device setInputValue(int index, int raw) {
            mInputs.get(index).value = raw;
            return this;
        }

        /** Seconds the pre-feed asks the app to wait before its first reading. */
        public Device setPreFeedDelay(int seconds) {
            mPreFeedDelay = seconds;
            return this;
        }

        // --- state a test reads

        public int getType() {
            return mType;
        }

        public String getAddress() {
            return mAddress;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }

        public String getName() {
            return mName;
        }

        public int getKey() {
            return mKey;
        }

        public boolean isInstallMode() {
            return mInstallMode;
        }

        public String getSoftware() {
            return mMajor + "." + mMinor + "." + mBuild;
        }

        public boolean isClockSet() {
            return mClockSeconds != 0;
        }

        /** The device's clock now, in UTC seconds; 0 when never set. */
        public long getClockSeconds() {
            return clock();
        }

        /** Offset of the phone's zone written with the clock, in minutes. */
        public int getZoneMinutes() {
            return mZoneMinutes;
        }

        public boolean isIpAutomatic() {
            return mIpAutomatic;
        }

        public String getIpAddress() {
            return mIpAddress;
        }

        public String getSubnetMask() {
            return mSubnetMask;
        }

        public String getRouterAddress() {
            return mRouterAddress;
        }

        public boolean isDnsAutomatic() {
            return mDnsAutomatic;
        }

        public String getDnsServer1() {
            return mDnsServer1;
        }

        public String getDnsServer2() {
            return mDnsServer2;
        }

        public int getWebSrv() {
            return mWebSrv;
        }

        public String getWebUrl() {
            return mWebUrl;
        }

        public String getWebSite() {
            return mWebSite;
        }

        public String getWebGid() {
            return mWebGid;
        }

        public String getWifiSsid() {
            return mWifiSsid;
        }

        public String getWifiPassword() {
            return mWifiPassword;
        }

        public String getWifiSecurity() {
            return mWifiSecurity;
        }

        /** Serial numbers of the radio products paired with the gateway. */
        public List<String> getPairedSerialNumbers() {
            return Collections.unmodifiableList(mRadioProducts);
        }

        /** Gateway a radio product is paired with, "" for none. */
        public String getParentSerialNumber() {
            return mParentSerialNumber;
        }

        public List<SensorInput> getInputs() {
            return Collections.unmodifiableList(mInputs);
        }

        public boolean isCalibrated(int index) {
            return mInputs.get(index).mCalibrated;
        }

        public int getBootloaderRequests() {
            return mBootloaderRequests;
        }

        /** Codes of the commands the device ran, in order (sub-commands of 0x83/0x89 not listed). */
        public List<Integer> getCommands() {
            return Collections.unmodifiableList(mCommands);
        }

        /** The raw value the app would read on that input now. */
        public int reading(int index) {
            SensorInput input = mInputs.get(index);
            if (mProbeUnplugged || input.value == NO_READING)
                return NO_READING;
            long age = SystemClock.uptimeMillis() - input.mSettleFrom;
            // approaches its value from above, as a probe coming into the water
            int drift = (int) Math.round(30 * Math.exp(-age / 4000.0));
            int[] jitter = mUnstable ? new int[]{15, -12, 4, -15, 9} : new int[]{0, 1, 0, -1};
            int noise = jitter[mReadings++ % jitter.length];
            return input.value + input.mOffset + drift + noise;
        }

        long clock() {
            if (mClockSeconds == 0)
                return 0;
            return mClockSeconds + (SystemClock.uptimeMillis() - mClockAt) / 1000;
        }

        boolean supports(int code) {
            switch (code) {
                case YIDWF:
                case YWRNOM:
                case YRDSTATUT:
                case YWRCODE:
                case YWRHEURE:
                case YBOOTLOADER:
                case YINST_NOM:
                case YRD_CODE:
                case YFININST:
                case YLORA:
                case YSELECTION:
                    return true;
                case YIDNET:
                case YINVENTAIRE:
                case YWRINTERNET:
                case YRDRESEAU:
                case YWRRESEAU:
                case YRDRADIO:
                case YWIFI:
                    return mType == 6;
                case YRDENTREES:
                case YRDCAPTEUR:
                case YRAZCAPTEUR:
                case YPREALIM:
                case YCALIBRATION:
                    return mType == 148;
                case YRDLORA:
                    return mType != 6;
                default:
                    return false;
            }
        }

        /** Runs one complete request on this device and gives its answer. */
        Answer run(Link link, int code, int version, byte[] data) {
            mCommands.add(code);
            if (!supports(code))
                return Answer.nack(code, NACK_REFUSED);
            if (version != 0 && version != mMajor)
                return Answer.nack(code, NACK_PROTOCOL, new Payload().u8(mMajor).u8(mMinor).u8(mBuild));
            Reader in = new Reader(data);
            try {
                switch (code) {
                    case YIDWF:
                        return Answer.of(code, new Payload().u8(mMajor).u8(mMinor).u8(mBuild).u8(mHardware)
                                .str(mSerialNumber).str(mName).mac(mAddress).str("").str(mUuid));
                    case YIDNET:
                        return Answer.of(code, new Payload().u8(mMajor).u8(mMinor).u8(mBuild).u8(mHardware)
                                .str(mSerialNumber).str(mName).mac(mAddress).mac(mWifiAddress).str(mWifiSsid)
                                .str(mUuid).u8(mWebSrv).str(mWebUrl));
                    case YRD_CODE:
                        return Answer.of(code, new Payload().u24(mKey));
                    case YWRCODE: {
                        if (!keyOk(in.u24()))
                            return keyRefused(code);
                        mKey = in.u24();
                        return Answer.ack(code);
                    }
                    case YWRNOM: {
                        if (!keyOk(in.u24()))
                            return keyRefused(code);
                        mName = in.str();
                        return Answer.ack(code);
                    }
                    case YINST_NOM:
                        mName = in.str();
                        return Answer.ack(code);
                    case YFININST:
                        mKey = in.u24();
                        mInstallMode = false;
                        return Answer.ack(code);
                    case YWRHEURE:
                        mClockSeconds = in.u32();
                        mClockAt = SystemClock.uptimeMillis();
                        mZoneMinutes = (short) in.u16();
                        return Answer.ack(code);
                    case YINVENTAIRE: {
                        Payload out = new Payload().u8(mRadioProducts.size());
                        for (String serial : mRadioProducts) {
                            Device radio = deviceWithSerial(serial);
                            boolean heard = radio != null && !radio.mOutOfReach;
                            out.str(serial).str(radio != null ? radio.mName : "")
                                    .u32(heard && clock() != 0 ? clock() - 30 : 0)
                                    .u8(radio != null ? radio.mBattery : 0);
                        }
                        return Answer.of(code, out);
                    }
                    case YWRINTERNET: {
                        if (!keyOk(in.u24()))
                            return keyRefused(code);
                        mWebSrv = in.u8();
                        mWebUrl = in.str();
                        mWebSite = in.str();
                        mWebGid = in.str();
                        return Answer.ack(code);
                    }
                    case YRDRESEAU:
                        return Answer.of(code, new Payload().u8((mIpAutomatic ? 1 : 0) | (mDnsAutomatic ? 2 : 0))
                                .ip(mIpAddress).ip(mSubnetMask).ip(mRouterAddress).ip(mDnsServer1).ip(mDnsServer2));
                    case YWRRESEAU: {
                        if (!keyOk(in.u24()))
                            return keyRefused(code);
                        int flags = in.u8();
                        String ip = in.ip();
                        String mask = in.ip();
                        String router = in.ip();
                        String dns1 = in.ip();
                        String dns2 = in.ip();
                        // automatic: the device keeps the values its DHCP lease gave
                        mIpAutomatic = (flags & 1) != 0;
                        mDnsAutomatic = (flags & 2) != 0;
                        if (!mIpAutomatic) {
                            mIpAddress = ip;
                            mSubnetMask = mask;
                            mRouterAddress = router;
                        }
                        if (!mDnsAutomatic) {
                            mDnsServer1 = dns1;
                            mDnsServer2 = dns2;
                        }
                        return Answer.ack(code);
                    }
                    case YRDENTREES: {
                        Payload out = new Payload().u8(mInputs.size());
                        for (SensorInput input : mInputs)
                            out.u8(input.type).u8(input.unit).u16(input.interval)
                                    .s32((int) Math.round(input.lowThreshold * 100))
                                    .s32((int) Math.round(input.highThreshold * 100))
                                    .str(input.function).str(input.name);
                        return Answer.of(code, out);
                    }
                    case YRDSTATUT: {
                        boolean paired = !mParentSerialNumber.isEmpty();
                        Payload out = new Payload().u8(isClockSet() ? 0 : 1).u8(mBattery)
                                .u8(mType != 6 && paired ? -72 : 0).str(mParentSerialNumber).u8(mInputs.size());
                        for (int i = 0; i < mInputs.size(); i++)
                            out.s32(reading(i));
                        return Answer.of(code, out);
                    }
                    case YRDLORA: {
                        boolean communicating = parentHeard();
                        return Answer.of(code, new Payload().u8(communicating ? 1 : 0)
                                .u32(communicating && clock() != 0 ? clock() - 10 : 0));
                    }
                    case YRDRADIO: {
                        Device radio = link.mSelected != null ? link.forwardTarget(link.mSelected) : null;
                        return Answer.of(code, new Payload().u8(radio != null ? 1 : 0)
                                .u32(radio != null ? clock() : 0));
                    }
                    case YRDCAPTEUR: {
                        int index = in.u8();
                        if (index >= mInputs.size())
                            return Answer.nack(code, NACK_REFUSED);
                        return Answer.of(code, new Payload().u8(index).s32(reading(index)));
                    }
                    case YRAZCAPTEUR: {
                        if (!keyOk(in.u24()))
                            return keyRefused(code);
                        int index = in.u8();
                        if (index >= mInputs.size())
                            return Answer.nack(code, NACK_REFUSED);
                        mInputs.get(index).mResets++;
                        return Answer.ack(code);
                    }
                    case YPREALIM: {
                        if (!keyOk(in.u24()))
                            return keyRefused(code);
                        int index = in.u8();
                        boolean start = in.u8() != 0;
                        if (index >= mInputs.size())
                            return Answer.nack(code, NACK_REFUSED);
                        SensorInput input = mInputs.get(index);
                        input.mPreFeed = start;
                        if (start)
                            input.mSettleFrom = SystemClock.uptimeMillis();
                        return Answer.of(code, new Payload().u8(index).u8(start ? 1 : 0).u16(start ? mPreFeedDelay : 0));
                    }
                    case YCALIBRATION: {
                        if (!keyOk(in.u24()))
                            return keyRefused(code);
                        int index = in.u8();
                        int raw = in.s32();
                        if (index >= mInputs.size() || reading(index) == NO_READING)
                            return Answer.nack(code, NACK_REFUSED);
                        SensorInput input = mInputs.get(index);
                        input.mOffset = raw - input.value;
                        input.mCalibrated = true;
                        return Answer.ack(code);
                    }
                    case YSELECTION: {
                        String serial = in.str();
                        // "" is what the app sends for a product it has not identified yet
                        if (serial.isEmpty() || serial.equalsIgnoreCase(mSerialNumber)) {
                            link.mSelected = null;
                            return Answer.ack(code);
                        }
                        if (mType == 6 && mRadioProducts.contains(serial)) {
                            link.mSelected = serial;
                            return Answer.ack(code);
                        }
                        return Answer.nack(code, NACK_REFUSED);
                    }
                    case YBOOTLOADER: {
                        // the device answers, ends the link and restarts in its bootloader (DfuStandIn)
                        mBootloaderRequests++;
                        DfuStandIn.restartInBootloader(this);
                        Answer answer = Answer.ack(code);
                        answer.mThenRestart = true;
                        return answer;
                    }
                    case YLORA:
                        return lora(code, in);
                    case YWIFI:
                        return wifi(code, in);
                    default:
                        return Answer.nack(code, NACK_REFUSED);
                }
            } catch (IndexOutOfBoundsException e) {
                // request too short for its command
                return Answer.nack(code, NACK_REFUSED);
            }
        }

        private Answer lora(int code, Reader in) {
            if (mLoraBusy > 0) {
                mLoraBusy--;
                return Answer.nack(code, NACK_LORA_BUSY);
            }
            int sub = in.u8();
            switch (sub) {
                case LORA_PAIRING: {
                    if (!keyOk(in.u24()))
                        return keyRefused(code);
                    String serial = in.str();
                    if (serial.isEmpty())
                        return Answer.of(code, new Payload().u8(sub).u8(0).u8(0));
                    if (mType == 6) {
                        addRadioProduct(serial);
                        Device radio = deviceWithSerial(serial);
                        if (radio != null)
                            radio.mParentSerialNumber = mSerialNumber;
                        Payload out = new Payload().u8(sub).u8(1).u8(mRadioProducts.size());
                        for (String paired : mRadioProducts)
                            out.str(paired);
                        return Answer.of(code, out);
                    }
                    mParentSerialNumber = serial;
                    Device gateway = deviceWithSerial(serial);
                    if (gateway != null)
                        gateway.addRadioProduct(mSerialNumber);
                    return Answer.of(code, new Payload().u8(sub).u8(1).u8(1).str(serial));
                }
                case LORA_UNPAIRING: {
                    if (!keyOk(in.u24()))
                        return keyRefused(code);
                    boolean forced = in.u8() != 0;
                    if (mType == 6) {
                        // the frame names no radio product: the gateway cannot tell which one
                        return Answer.of(code, new Payload().u8(sub).u8(0));
                    }
                    boolean paired = !mParentSerialNumber.isEmpty();
                    Device gateway = paired ? deviceWithSerial(mParentSerialNumber) : null;
                    if (gateway != null)
                        gateway.mRadioProducts.remove(mSerialNumber);
                    mParentSerialNumber = "";
                    return Answer.of(code, new Payload().u8(sub).u8(paired || forced ? 1 : 0));
                }
                case LORA_TEST:
                    return Answer.of(code, new Payload().u8(sub).u8(mType == 6 ? (mRadioProducts.isEmpty() ? 0 : 1) : (parentHeard() ? 1 : 0)));
                default:
                    return Answer.nack(code, NACK_REFUSED);
            }
        }

        private Answer wifi(int code, Reader in) {
            int sub = in.u8();
            switch (sub) {
                case WIFI_SCAN: {
                    Payload out = new Payload().u8(sub).u8(mNetworks.size());
                    for (WifiNetwork network : mNetworks)
                        out.str(network.ssid).mac(network.bssid).u8(network.rssi).u8(network.channel).str(network.security);
                    return Answer.of(code, out);
                }
                case WIFI_CONFIG: {
                    if (!keyOk(in.u24()))
                        return keyRefused(code);
                    mWifiSsid = in.str();
                    mWifiPassword = in.str();
                    mWifiSecurity = in.str();
                    return Answer.of(code, new Payload().u8(sub));
                }
                default:
                    return Answer.nack(code, NACK_REFUSED);
            }
        }

        /** Paired with a gateway that hears it: a stand-in gateway in reach, or another one. */
        private boolean parentHeard() {
            if (mParentSerialNumber.isEmpty())
                return false;
            Device gateway = deviceWithSerial(mParentSerialNumber);
            return gateway == null || !gateway.mOutOfReach;
        }

        private boolean keyOk(int key) {
            return mKey == 0 || key == mKey;
        }

        private Answer keyRefused(int code) {
            return Answer.nack(code, NACK_KEY, new Payload().u24(mKey));
        }
    }

    /////////////////////////////////
    // Payloads

    /** Builds an answer payload with the field types of FrameManager's layout. */
    private static final class Payload {
        final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        Payload u8(int value) {
            mOut.write(value & 0xFF);
            return this;
        }

        Payload u16(int value) {
            return u8(value >> 8).u8(value);
        }

        Payload u24(int value) {
            return u8(value >> 16).u16(value);
        }

        Payload u32(long value) {
            return u16((int) (value >> 16)).u16((int) value);
        }

        Payload s32(int value) {
            return u16(value >> 16).u16(value);
        }

        Payload str(String value) {
            byte[] bytes = (value != null ? value : "").getBytes(StandardCharsets.UTF_8);
            int length = Math.min(bytes.length, 255);
            u8(length);
            mOut.write(bytes, 0, length);
            return this;
        }

        /** "AA:BB:CC:DD:EE:FF"; null or anything else is sent as zeros (unknown). */
        Payload mac(String address) {
            byte[] bytes = new byte[6];
            if (address != null && address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
                String[] parts = address.split(":");
                for (int i = 0; i < 6; i++)
                    bytes[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            mOut.write(bytes, 0, 6);
            return this;
        }

        Payload ip(String address) {
            String[] parts = address != null ? address.split("\\.") : new String[0];
            for (int i = 0; i < 4; i++) {
                int part = 0;
                try {
                    part = parts.length == 4 ? Integer.parseInt(parts[i]) : 0;
                } catch (NumberFormatException e) {
                    part = 0;
                }
                u8(part);
            }
            return this;
        }

        byte[] bytes() {
            return mOut.toByteArray();
        }
    }

    /** Reads a request payload; reading past its end throws IndexOutOfBoundsException. */
    private static final class Reader {
        private final byte[] mData;
        private int mPos = 0;

        Reader(byte[] data) {
            mData = data;
        }

        int u8() {
            if (mPos >= mData.length)
                throw new IndexOutOfBoundsException();
            return mData[mPos++] & 0xFF;
        }

        int u16() {
            return (u8() << 8) | u8();
        }

        int u24() {
            return (u8() << 16) | u16();
        }

        long u32() {
            return ((long) u16() << 16) | u16();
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

        String ip() {
            return u8() + "." + u8() + "." + u8() + "." + u8();
        }
    }

    private static byte[] hex(String text) {
        int n = text.length() / 2;
        byte[] bytes = new byte[n];
        try {
            for (int i = 0; i < n; i++)
                bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        } catch (NumberFormatException e) {
            return text.getBytes(StandardCharsets.US_ASCII);
        }
        return bytes;
    }
}
