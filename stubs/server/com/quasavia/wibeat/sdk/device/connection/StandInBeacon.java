/*
 * Stand-in for a WiBeat beacon (a device, not had here), the GATT peer that WiBeatConnection
 * configures. Written from the SDK's own encoding (WiBeatConnection,
 * WiBeatCharacteristic, EddystoneADVSlotData). Robolectric's ShadowBluetoothGatt connects,
 * discovers, writes and disconnects, but has no peer: a read hands back what the phone's own
 * characteristic object holds and every write succeeds. This beacon plugs into the shadow for its
 * MAC address (ShadowBluetoothDevice's connection interceptor) and stands between the shadow and
 * the SDK's GATT callback: it answers the connection, offers one characteristic per
 * WiBeatCharacteristicType in two services, answers reads from the value it holds and stores
 * writes. It starts locked under its default key (KeyGenerator of its lower-cased MAC); while
 * locked it refuses every write but the unlock, which must be the AES-128 ECB encryption of its
 * last unlock challenge under its key.
 */
package com.quasavia.wibeat.sdk.device.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class StandInBeacon {
    /** The GATT status Android reports when a connection attempt times out */
    private static final int GATT_ERROR = 133;

    /** Lock states as read (0x02 is unlocked with relocking disabled) */
    static final byte LOCKED = 0x00;
    static final byte UNLOCKED = 0x01;

    /** The Eddystone configuration service; the WiBeat service's UUID is the stand-in's own */
    private static final UUID EDDYSTONE_SERVICE = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    private static final UUID WIBEAT_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /** Telemetry and EID clock the beacon puts in TLM and EID frames */
    private static final int BATTERY_MILLIVOLTS = 3000;
    private static final short TEMPERATURE_8_8 = 0x1980;  // 25.5 °C
    private static final int PDU_COUNT = 12345;
    private static final int TENTHS_SINCE_POWER_ON = 36000;
    static final int EID_CLOCK_SECONDS = 86400;

    private final String mMACAddress;
    private final BluetoothDevice mDevice;
    private final Map<WiBeatCharacteristicType, byte[]> mValues = new EnumMap<>(WiBeatCharacteristicType.class);
    /** What was written to each ADV slot: frame type, then its data */
    private final Map<Integer, byte[]> mSlots = new HashMap<>();
    private byte[] mKey;
    private byte[] mChallenge;
    private boolean mReachable = true;

    /**
     * A beacon in range at this MAC address (upper case, as WiBeatConnection asks the adapter for
     * it), in its factory state.
     */
    public StandInBeacon(String macAddress) {
        mMACAddress = macAddress;
        mDevice = bluetoothManager().getAdapter().getRemoteDevice(macAddress);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        factoryReset();
    }

    /**
     * An unreachable beacon lets a connection attempt time out, which Android reports as GATT_ERROR.
     */
    public void setReachable(boolean reachable) {
        mReachable = reachable;
    }

    /**
     * The bytes the beacon holds for a characteristic.
     */
    public byte[] value(WiBeatCharacteristicType type) {
        return mValues.get(type).clone();
    }

    private void factoryReset() {
        put(WiBeatCharacteristicType.STATUS, 0, 0, 87, 0);  // hybrid, button free, 87 % battery, no LED test
        mValues.put(WiBeatCharacteristicType.FIRMWARE_VERSION, "1.4.2".getBytes(StandardCharsets.UTF_8));
        mValues.put(WiBeatCharacteristicType.SERIAL, "WB-000417".getBytes(StandardCharsets.UTF_8));
        mValues.put(WiBeatCharacteristicType.NAME, "WiBeat".getBytes(StandardCharsets.UTF_8));
        // version 0, 4 slots, 1 EID slot, variable interval and power, UID|URL|TLM|EID, radio powers
        put(WiBeatCharacteristicType.CAPABILITIES, 0, 4, 1, 3, 0x00, 0x0F, -20, -12, -4, 0, 4);
        put(WiBeatCharacteristicType.ACTIVE_SLOT, 0);
        put(WiBeatCharacteristicType.ADVERTISING_INTERVAL, 0x03, 0xE8);  // 1000 ms, high byte first
        put(WiBeatCharacteristicType.RADIO_TX_POWER, -4);
        put(WiBeatCharacteristicType.ADVERTISED_TX_POWER, -18);
        put(WiBeatCharacteristicType.LOCK_STATE, LOCKED);
        put(WiBeatCharacteristicType.UNLOCK);
        mValues.put(WiBeatCharacteristicType.PUBLIC_ECDH_KEY, filled(32, 0x5A));
        mValues.put(WiBeatCharacteristicType.EID_IDENTITY_KEY, filled(16, 0x3C));
        put(WiBeatCharacteristicType.ADV_SLOT_DATA);
        put(WiBeatCharacteristicType.FACTORY_RESET);
        put(WiBeatCharacteristicType.REMAIN_CONNECTABLE, 1);
        put(WiBeatCharacteristicType.MINOR, 7, 0);  // 7, low byte first
        put(WiBeatCharacteristicType.MAJOR, 0xE8, 0x03);  // 1000, low byte first
        UUID uuid = UUID.fromString("5a4bcfce-174e-4bac-a814-092e77f6b7e5");
        mValues.put(WiBeatCharacteristicType.UUID, ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        put(WiBeatCharacteristicType.CALIBRATED_TX_POWER_LEVELS, -81, -77, -72, -69, -65, -61, -59, -55);
        put(WiBeatCharacteristicType.TAG_ADVERTISING_DATA, 0x34, 0x12, 0x01, 0x00);  // device 0x1234, network 1

        mSlots.clear();
        // slot 0 sends a UID frame: namespace 00..09, instance 0A..0F
        byte[] uid = new byte[17];
        for (int i = 1; i < uid.length; i++) {
            uid[i] = (byte) (i - 1);
        }
        mSlots.put(0, uid);
        mKey = KeyGenerator.generateKey(mMACAddress.toLowerCase());
        mChallenge = null;
    }

    private void put(WiBeatCharacteristicType type, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        mValues.put(type, value);
    }

    private static byte[] filled(int length, int b) {
        byte[] value = new byte[length];
        Arrays.fill(value, (byte) b);
        return value;
    }

    /**
     * The answer to a read.
     */
    private byte[] read(WiBeatCharacteristicType type) {
        switch (type) {
            case UNLOCK:
                mChallenge = new byte[16];
                new SecureRandom().nextBytes(mChallenge);
                return mChallenge.clone();
            case ADV_SLOT_DATA:
                return frame(mSlots.get(mValues.get(WiBeatCharacteristicType.ACTIVE_SLOT)[0] & 0xFF));
            default:
                return value(type);
        }
    }

    /**
     * The frame an ADV slot sends, from what was written to it: type byte, then the advertised TX
     * power (UID, URL), the TLM version and telemetry, or the EID exponent, clock and EID.
     */
    private byte[] frame(byte[] slot) {
        if (slot == null || slot.length == 0) {
            return new byte[0];
        }
        byte txPower = mValues.get(WiBeatCharacteristicType.ADVERTISED_TX_POWER)[0];
        switch (slot[0]) {
            case 0x00:  // UID: namespace and instance, then two reserved bytes
                return ByteBuffer.allocate(20).put(slot[0]).put(txPower).put(slot, 1, 16).array();
            case 0x10:  // URL: the encoded URL
                return ByteBuffer.allocate(slot.length + 1).put(slot[0]).put(txPower).put(slot, 1, slot.length - 1).array();
            case 0x20:  // TLM version 0
                return ByteBuffer.allocate(14).put(slot[0]).put((byte) 0).putShort((short) BATTERY_MILLIVOLTS)
                        .putShort(TEMPERATURE_8_8).putInt(PDU_COUNT).putInt(TENTHS_SINCE_POWER_ON).array();
            default:  // EID: key, then the rotation exponent; the EID is the key's AES of the clock
                byte exponent = slot[slot.length - 1];
                byte[] clock = ByteBuffer.allocate(16).putInt(EID_CLOCK_SECONDS >> exponent).array();
                byte[] eid = aes(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(slot, 1, 17), clock);
                return ByteBuffer.allocate(14).put(slot[0]).put(exponent).putInt(EID_CLOCK_SECONDS).put(eid, 0, 8).array();
        }
    }

    /**
     * Takes a write; returns its GATT status.
     */
    private int write(WiBeatCharacteristicType type, byte[] data) {
        boolean locked = mValues.get(WiBeatCharacteristicType.LOCK_STATE)[0] == LOCKED;

        if (type == WiBeatCharacteristicType.UNLOCK) {
            if (mChallenge == null || !Arrays.equals(data, aes(Cipher.ENCRYPT_MODE, mKey, mChallenge))) {
                return BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
            }
            mChallenge = null;
            put(WiBeatCharacteristicType.LOCK_STATE, UNLOCKED);
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (locked) {
            return BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
        }

        switch (type) {
            case LOCK_STATE:
                // 0x00 locks, 0x02 disables relocking; 0x00 with 16 bytes also sets the key they
                // encrypt under the current one
                if (data.length == 17) {
                    mKey = aes(Cipher.DECRYPT_MODE, mKey, Arrays.copyOfRange(data, 1, 17));
                }
                put(WiBeatCharacteristicType.LOCK_STATE, data[0]);
                break;
            case STATUS:
                // 0xFF leaves a byte as it is
                byte[] status = mValues.get(type);
                for (int i = 0; i < status.length && i < data.length; i++) {
                    status[i] = data[i] == (byte) 0xFF ? status[i] : data[i];
                }
                break;
            case ADV_SLOT_DATA:
                mSlots.put(mValues.get(WiBeatCharacteristicType.ACTIVE_SLOT)[0] & 0xFF, data.clone());
                break;
            case FACTORY_RESET:
                if (data.length == 1 && data[0] == 0x0B) {
                    factoryReset();
                }
                break;
            default:
                mValues.put(type, data.clone());
                break;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BluetoothManager bluetoothManager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * The phone asked for a connection: the beacon sits in front of the SDK's callback and answers
     * on the main looper, as a radio answers later.
     */
    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback client = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Peer(client));

        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mReachable) {
                client.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            BluetoothGattService eddystone = new BluetoothGattService(EDDYSTONE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattService wiBeat = new BluetoothGattService(WIBEAT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (WiBeatCharacteristicType type : mValues.keySet()) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(type.getUUID(),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // the shadow passes a read on only for a characteristic holding a value, and an
                // int is set only into a value long enough: it starts as the beacon's value
                characteristic.setValue(value(type));
                (type.getUUID().getLeastSignificantBits() == EDDYSTONE_SERVICE.getLeastSignificantBits()
                        ? eddystone : wiBeat).addCharacteristic(characteristic);
            }
            shadowGatt.addDiscoverableService(eddystone);
            shadowGatt.addDiscoverableService(wiBeat);
            shadowOf(bluetoothManager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
            shadowGatt.notifyConnection(mMACAddress);
        });
    }

    /**
     * Passes the shadow's callbacks on to the SDK's, answering reads and taking writes on the way.
     */
    private class Peer extends BluetoothGattCallback {
        private final BluetoothGattCallback mClient;

        Peer(BluetoothGattCallback client) {
            mClient = client;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mClient.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mClient.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] answer = read(typeOf(characteristic));
            characteristic.setValue(answer);
            mClient.onCharacteristicRead(gatt, characteristic, answer, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mClient.onCharacteristicWrite(gatt, characteristic, write(typeOf(characteristic), characteristic.getValue()));
        }

        private WiBeatCharacteristicType typeOf(BluetoothGattCharacteristic characteristic) {
            for (WiBeatCharacteristicType type : mValues.keySet()) {
                if (type.equals(characteristic)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("not a characteristic of this beacon: " + characteristic.getUuid());
        }
    }
}
