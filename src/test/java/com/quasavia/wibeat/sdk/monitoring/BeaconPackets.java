package com.quasavia.wibeat.sdk.monitoring;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

import com.quasavia.wibeat.sdk.monitoring.listeners.BackgroundScanServiceConsumer;
import com.quasavia.wibeat.sdk.monitoring.service.BeaconScanService;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The beacon in tests (a device, not rebuilt): builds iBeacon and Eddystone advertising packets and
 * hands them, as scan results, to the scan callbacks that Robolectric's BLE scanner holds, as the
 * Bluetooth stack does for a beacon in range.
 */
public class BeaconPackets {

    /** Switches the Bluetooth adapter on and grants the location permission that scanning needs. */
    public static void deviceReady() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Flags, then Apple's manufacturer data: UUID, major, minor and the calibrated TX power at 1 m. */
    public static byte[] iBeacon(UUID uuid, int major, int minor, int txPower) {
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 21})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower).array();
    }

    /** Flags, the Eddystone service UUID, then its service data: the frame type and the bytes given. */
    public static byte[] eddystone(int frameType, int... data) {
        ByteBuffer packet = ByteBuffer.allocate(12 + data.length)
                .put(new byte[]{2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, (byte) (4 + data.length), 0x16,
                        (byte) 0xAA, (byte) 0xFE, (byte) frameType});
        for (int b : data) {
            packet.put((byte) b);
        }
        return packet.array();
    }

    /** The beacon with this address is heard at this RSSI; returns once its frame reached the listeners. */
    public static void receive(String address, int rssi, byte[] packet) throws InterruptedException {
        parser();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(packet),
                rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        settle();
    }

    /** Waits until the scan service has parsed every packet, then runs what it posted to the main thread. */
    public static void settle() throws InterruptedException {
        CountingPool parser = parser();
        while (parser.getCompletedTaskCount() < parser.given.get()) {
            Thread.sleep(1);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The scan service's parser pool, counting the packets it is given (its own task count misses
     * a packet that a new thread has not yet picked up).
     */
    private static class CountingPool extends ThreadPoolExecutor {
        final AtomicLong given = new AtomicLong();

        CountingPool() {
            super(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        public void execute(Runnable packet) {
            given.incrementAndGet();
            super.execute(packet);
        }
    }

    private static CountingPool parser() {
        BeaconScanService service = service();
        if (!(ReflectionHelpers.getField(service, "mExecutor") instanceof CountingPool)) {
            ReflectionHelpers.setField(service, "mExecutor", new CountingPool());
        }
        return ReflectionHelpers.getField(service, "mExecutor");
    }

    /** Binds and starts the scan service through the application, as an app does; a scan error fails the test. */
    public static BackgroundScanServiceConsumer consumer() {
        final Application app = RuntimeEnvironment.getApplication();
        return new BackgroundScanServiceConsumer() {
            @Override
            public ComponentName startService(Intent service) {
                return app.startService(service);
            }

            @Override
            public boolean stopService(Intent service) {
                return app.stopService(service);
            }

            @Override
            public void onBind() {
            }

            @Override
            public void onUnbind() {
            }

            @Override
            public void onError(ScanError error) {
                throw new AssertionError(error);
            }

            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                return app.bindService(service, conn, flags);
            }

            @Override
            public void unbindService(ServiceConnection conn) {
                app.unbindService(conn);
            }
        };
    }

    private static BeaconScanService service() {
        final BeaconScanService[] service = new BeaconScanService[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, BeaconScanService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((BeaconScanService.BeaconScanServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        shadowOf(getMainLooper()).idle();
        return service[0];
    }
}
