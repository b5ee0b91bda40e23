// Plain stand-in for the DFU bootloader of the analyser and the pump controller (legacy Nordic DFU):
// not part of the project. The controllers are devices these machines lack, so once BleStandIn's
// device is switched to its bootloader, this plays it under Robolectric's Bluetooth shadows: it
// advertises in DFU mode and answers the Nordic DFU library's legacy DFU service.
package fr.welmevio.connectedpool.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.internal.ArchiveInputStream;

/**
 * The bootloader of one BleStandIn device (analyser, type 148, or pump controller, type 151), as the
 * app and the DFU library reach it:
 * <ul>
 * <li>the bootloader command (0xF1) restarts the device in it, RESTART_MS after the command;
 * from then on it advertises, at the same address, flags, the 128-bit DFU service UUID
 * 00001530-1212-EFDE-1523-785FEABCD123 and the complete local name "DFU-MAS" or "DFU-MPC";</li>
 * <li>connectGatt gives a GATT with the legacy DFU service: control point 00001531 (write, notify,
 * CCC descriptor) and packet 00001532 (write without response), no DFU version characteristic;
 * callbacks come back posted on the main looper, as BleStandIn's do;</li>
 * <li>it answers the legacy DFU protocol on the control point as the library drives it: start
 * (0x01, upload mode, then the SD/BL/app sizes on the packet characteristic), init packet (0x02
 * 0x00, data, 0x02 0x01), packet receipt notification request (0x08, count), receive firmware
 * image (0x03, then the image on the packet characteristic, with a receipt notification 0x11 and
 * the bytes received every count packets), validate (0x04) and activate and reset (0x05); each
 * is answered with 0x10, the request's op code and status 1 (success), 2 (invalid state) out of
 * order, or 3 (not supported) for a soft device or bootloader update;</li>
 * <li>activate and reset ends the link (status 19) and the device runs its application again,
 * with the image received, advertising as before; reset (0x06) ends the link and the device stays
 * in its bootloader.</li>
 * </ul>
 * Out of reach (BleStandIn.setOutOfReach), it neither advertises nor connects.
 * <p>
 * The DFU library runs on the app's DFU service thread and waits for its GATT callbacks in real
 * time; use runUntil here while it runs: the main looper's clock then moves with real time and the
 * services the app starts are started (AppHost.startServices). The library reads the package's
 * ZIP entry names against the working directory, which is "/" on the device: a test that runs it
 * declares {@code @Config(instrumentedPackages = "no.nordicsemi.android.dfu.internal", shadows =
 * DfuStandIn.DeviceWorkingDirectory.class)}.
 */
public final class DfuStandIn {

    /** From the bootloader command to the bootloader's first advertisement. */
    public static final long RESTART_MS = 1500;

    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    private static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static final int OP_START = 0x01;
    private static final int OP_INIT = 0x02;
    private static final int OP_RECEIVE_IMAGE = 0x03;
    private static final int OP_VALIDATE = 0x04;
    private static final int OP_ACTIVATE_AND_RESET = 0x05;
    private static final int OP_RESET = 0x06;
    private static final int OP_PRN_REQUEST = 0x08;
    private static final int OP_RESPONSE = 0x10;
    private static final int OP_PRN = 0x11;
    private static final int SUCCESS = 1;
    private static final int INVALID_STATE = 2;
    private static final int NOT_SUPPORTED = 3;
    private static final int TYPE_APPLICATION = 4;
    private static final int STATUS_PEER_ENDED = 19;

    /** What the packet characteristic receives next. */
    private enum Expect { NOTHING, SIZES, INIT, IMAGE }

    private static final Map<BleStandIn.Device, DfuStandIn> sBootloaders = new WeakHashMap<>();

    private final BleStandIn.Device mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning = false;
    private Link mLink;
    private byte[] mFlashed;
    private int mUpdates = 0;

    private DfuStandIn(BleStandIn.Device device) {
        mDevice = device;
    }

    /** The device's bootloader (whether it runs or not). */
    public static synchronized DfuStandIn of(BleStandIn.Device device) {
        DfuStandIn bootloader = sBootloaders.get(device);
        if (bootloader == null) {
            bootloader = new DfuStandIn(device);
            sBootloaders.put(device, bootloader);
        }
        return bootloader;
    }

    /** The device's bootloader when it is running, else null (BleStandIn's hook). */
    static synchronized DfuStandIn running(BleStandIn.Device device) {
        DfuStandIn bootloader = sBootloaders.get(device);
        return bootloader != null && bootloader.mRunning ? bootloader : null;
    }

    /** The bootloader command: the device restarts in its bootloader RESTART_MS later (BleStandIn's hook). */
    static void restartInBootloader(BleStandIn.Device device) {
        final DfuStandIn bootloader = of(device);
        bootloader.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bootloader.mRunning = true;
            }
        }, RESTART_MS);
    }

    /** The device is in its bootloader from now on, as one left there by an update that stopped. */
    public DfuStandIn start() {
        mRunning = true;
        return this;
    }

    /** Updates activated so far. */
    public int getUpdateCount() {
        return mUpdates;
    }

    /** The application image of the latest update activated, or null. */
    public byte[] getFlashedImage() {
        return mFlashed == null ? null : mFlashed.clone();
    }

    /** Flags, the 128-bit DFU service UUID, the local name. */
    byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        long[] halves = {DFU_SERVICE.getLeastSignificantBits(), DFU_SERVICE.getMostSignificantBits()};
        for (long half : halves)
            for (int i = 0; i < 8; i++)
                out.write((int) (half >>> (8 * i)) & 0xFF);
        byte[] name = (mDevice.getType() == 148 ? "DFU-MAS" : "DFU-MPC").getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** connectGatt on the device while its bootloader runs (BleStandIn's hook). */
    void onNewGatt(BluetoothGatt gatt) {
        final Link link = new Link(gatt);
        mLink = link;
        if (link.mApp != null && !mDevice.mOutOfReach) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (link.alive() && !mDevice.mOutOfReach)
                        link.mShadow.notifyConnection(mDevice.getAddress());
                }
            }, BleStandIn.CONNECT_MS);
        }
    }

    /**
     * Runs the main looper until the condition holds or maxMillis of real time have passed, its
     * clock moving along with real time, and starts the services the app asks for meanwhile.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long last = System.currentTimeMillis();
        AppHost.startServices();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            AppHost.startServices();
        }
        return condition.getAsBoolean();
    }

    /** One GATT connection of the DFU library to the bootloader. */
    private final class Link {
        final BluetoothGatt mGatt;
        final ShadowBluetoothGatt mShadow;
        final BluetoothGattCallback mApp;
        final BluetoothGattService mService = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic mControlPoint = new BluetoothGattCharacteristic(DFU_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic mPacket = new BluetoothGattCharacteristic(DFU_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        volatile boolean mDropped = false;
        boolean mNotificationsOn = false;
        Expect mExpect = Expect.NOTHING;
        final ByteArrayOutputStream mSizes = new ByteArrayOutputStream();
        final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
        int mImageSize;
        int mPacketsPerReceipt = 0;
        int mPacketsSinceReceipt = 0;
        boolean mReceived = false;
        boolean mValid = false;

        final BluetoothGattCallback mFromShadow = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
                // the app's disconnect ends the link at once
                if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    mDropped = true;
                later(BleStandIn.GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onConnectionStateChange(mGatt, status, newState);
                    }
                }, newState == BluetoothProfile.STATE_DISCONNECTED);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
                later(BleStandIn.GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onServicesDiscovered(mGatt, status);
                    }
                }, false);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                if (CCC.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == mControlPoint)
                    mNotificationsOn = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                later(BleStandIn.GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onDescriptorWrite(mGatt, descriptor, status);
                    }
                }, false);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // the library writes from its own thread too: the device runs on the main looper
                final byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : new byte[0];
                later(0, new Runnable() {
                    @Override
                    public void run() {
                        if (characteristic == mControlPoint)
                            onControlPoint(value);
                        else if (characteristic == mPacket)
                            onPacket(value);
                    }
                }, false);
                later(BleStandIn.GATT_OPERATION_MS, new Runnable() {
                    @Override
                    public void run() {
                        mApp.onCharacteristicWrite(mGatt, characteristic, status);
                    }
                }, false);
            }
        };

        Link(BluetoothGatt gatt) {
            mGatt = gatt;
            mShadow = Shadow.extract(gatt);
            mApp = mShadow.getGattCallback();
            mControlPoint.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            mService.addCharacteristic(mControlPoint);
            mService.addCharacteristic(mPacket);
            mShadow.setGattCallback(mFromShadow);
            mShadow.addDiscoverableService(mService);
            mShadow.allowCharacteristicNotification(mControlPoint);
        }

        boolean alive() {
            return !mDropped && !mShadow.isClosed() && mLink == this;
        }

        /** Posts a callback to the library, dropped if the link has ended by then (unless it tells of the end). */
        void later(long delay, final Runnable callback, final boolean evenIfEnded) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (evenIfEnded || alive())
                        callback.run();
                }
            }, delay);
        }

        void notifyApp(final byte... value) {
            later(2 * BleStandIn.GATT_OPERATION_MS, new Runnable() {
                @Override
                public void run() {
                    if (mNotificationsOn) {
                        mControlPoint.setValue(value);
                        mApp.onCharacteristicChanged(mGatt, mControlPoint);
                    }
                }
            }, false);
        }

        void respond(int opCode, int status) {
            notifyApp((byte) OP_RESPONSE, (byte) opCode, (byte) status);
        }

        /** The device ends the link (status 19); activated, it runs its application again. */
        void end(final boolean activated) {
            later(4 * BleStandIn.GATT_OPERATION_MS, new Runnable() {
                @Override
                public void run() {
                    mDropped = true;
                    mApp.onConnectionStateChange(mGatt, STATUS_PEER_ENDED, BluetoothProfile.STATE_DISCONNECTED);
                    if (activated) {
                        mRunning = false;
                        mFlashed = mImage.toByteArray();
                        mUpdates++;
                    }
                }
            }, false);
        }

        void onControlPoint(byte[] value) {
            if (value.length == 0)
                return;
            int op = value[0] & 0xFF;
            switch (op) {
                case OP_START:
                    if (value.length < 2 || value[1] != TYPE_APPLICATION) {
                        respond(op, NOT_SUPPORTED);
                        return;
                    }
                    mSizes.reset();
                    mImage.reset();
                    mImageSize = 0;
                    mReceived = false;
                    mValid = false;
                    mExpect = Expect.SIZES;
                    break;
                case OP_INIT:
                    if (value.length > 1 && value[1] == 0x00) {
                        mExpect = Expect.INIT;
                    } else {
                        mExpect = Expect.NOTHING;
                        respond(op, mImageSize > 0 ? SUCCESS : INVALID_STATE);
                    }
                    break;
                case OP_PRN_REQUEST:
                    mPacketsPerReceipt = value.length > 2 ? (value[1] & 0xFF) | ((value[2] & 0xFF) << 8) : 0;
                    break;
                case OP_RECEIVE_IMAGE:
                    if (mImageSize <= 0) {
                        respond(op, INVALID_STATE);
                        return;
                    }
                    mPacketsSinceReceipt = 0;
                    mExpect = Expect.IMAGE;
                    break;
                case OP_VALIDATE:
                    mValid = mReceived;
                    respond(op, mValid ? SUCCESS : INVALID_STATE);
                    break;
                case OP_ACTIVATE_AND_RESET:
                    end(mValid);
                    break;
                case OP_RESET:
                    end(false);
                    break;
                default:
                    respond(op, NOT_SUPPORTED);
                    break;
            }
        }

        void onPacket(byte[] value) {
            switch (mExpect) {
                case SIZES:
                    // soft device, bootloader and application sizes (UINT32 LE)
                    mSizes.write(value, 0, value.length);
                    byte[] sizes = mSizes.toByteArray();
                    if (sizes.length >= 12) {
                        mImageSize = uint32(sizes, 8);
                        mExpect = Expect.NOTHING;
                        respond(OP_START, mImageSize > 0 && uint32(sizes, 0) == 0 && uint32(sizes, 4) == 0
                                ? SUCCESS : NOT_SUPPORTED);
                    }
                    break;
                case INIT:
                    // the init packet is taken as it comes
                    break;
                case IMAGE:
                    mImage.write(value, 0, value.length);
                    mPacketsSinceReceipt++;
                    if (mImage.size() >= mImageSize) {
                        mExpect = Expect.NOTHING;
                        mReceived = mImage.size() == mImageSize;
                        respond(OP_RECEIVE_IMAGE, mReceived ? SUCCESS : INVALID_STATE);
                    } else if (mPacketsPerReceipt > 0 && mPacketsSinceReceipt >= mPacketsPerReceipt) {
                        mPacketsSinceReceipt = 0;
                        int n = mImage.size();
                        notifyApp((byte) OP_PRN, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The library's ZIP reader checks each entry name against the process's working directory,
     * "/" on the device and the build's directory on the JVM: this does the same check against "/".
     */
    @Implements(value = ArchiveInputStream.class, isInAndroidSdk = false)
    public static final class DeviceWorkingDirectory {
        @Implementation
        protected String validateFilename(String filename, String intendedDir) throws IOException {
            String path = new File("/", filename).getCanonicalPath();
            if (path.startsWith(new File("/", intendedDir).getCanonicalPath()))
                return path.substring(1);
            throw new IllegalStateException("File is outside extraction target directory.");
        }
    }

    private static int uint32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
    }
}
