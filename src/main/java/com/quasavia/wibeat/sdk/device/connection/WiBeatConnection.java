package com.quasavia.wibeat.sdk.device.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quasavia.wibeat.sdk.device.EddystoneAdvertisingType;
import com.quasavia.wibeat.sdk.device.EddystoneUID;
import com.quasavia.wibeat.sdk.device.OperationMode;
import com.quasavia.wibeat.sdk.device.info.DeviceInfo;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.utils.Log;
import com.quasavia.wibeat.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Connection for WiBeat devices
 */
public class WiBeatConnection implements BaseDeviceConnection {

    private final String TAG = getClass().getSimpleName();

    // Max queue size for requests
    private static final int MAX_QUEUE_SIZE = 100;

    private WeakReference<Context> mContext;
    private BluetoothDevice mBluetoothDevice;
    private String mDeviceMACAddress;

    private volatile BluetoothGatt mBluetoothGatt;

    private BluetoothManager mBluetoothManager;
    private Handler mHandler;
    private WiBeatConnectionListener mConnectionListener;

    private AtomicBoolean mDisconnecting = new AtomicBoolean();
    private AtomicBoolean mConnecting = new AtomicBoolean();
    private AtomicBoolean mConnected = new AtomicBoolean();
    private AtomicBoolean mUnlockInProgress = new AtomicBoolean();

    private WiBeatError mConnectionError;

    private ConcurrentLinkedQueue<BLEOperationRequest> mBLEOperationRequestQueue = new ConcurrentLinkedQueue<>();
    private ArrayList<BluetoothGattCharacteristic> mCharacteristicArrayList = new ArrayList<>();

    private Lock mConnectionLock = new ReentrantLock();

    public WiBeatConnection(@NonNull Context context,
                            @NonNull BluetoothDevice device,
                            @NonNull WiBeatConnectionListener connectionListener) throws IllegalArgumentException {

        if (context == null) {
            throw new NullPointerException("Context can`t be null");
        }

        if (device == null) {
            throw new NullPointerException("BluetoothDevice can`t be null");
        }

        if (connectionListener == null) {
            throw new NullPointerException("Connection listener can`t be null");
        }

        mBluetoothDevice = device;
        mDeviceMACAddress = device.getAddress();
        // The Context is held weakly. If it has been collected by connect time, connect reports
        // ERROR_CONNECTION_CONTEXT_DESTROYED.
        mContext = new WeakReference<>(context);
        mConnectionListener = connectionListener;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public WiBeatConnection(@NonNull Context context,
                            @NonNull String deviceMACAddress,
                            @NonNull WiBeatConnectionListener connectionListener) throws IllegalArgumentException {

        if (context == null) {
            throw new NullPointerException("Context can`t be null");
        }

        if (deviceMACAddress == null) {
            throw new NullPointerException("MAC address can`t be null");
        }

        if (connectionListener == null) {
            throw new NullPointerException("Connection listener can`t be null");
        }

        // Upper-casing comes first because BluetoothAdapter.checkBluetoothAddress accepts only
        // upper-case hex digits.
        mDeviceMACAddress = deviceMACAddress.toUpperCase();

        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceMACAddress)) {
            throw new IllegalArgumentException("MAC address not valid");
        }

        mContext = new WeakReference<>(context);
        mConnectionListener = connectionListener;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public WiBeatConnection(@NonNull Context context, @NonNull BaseFrame frame, @NonNull WiBeatConnectionListener connectionListener) throws IllegalArgumentException {
        this(context, frame.getBluetoothDevice(), connectionListener);
    }

    /**
     * Connect to WiBeat device.
     */
    @Override
    public void connect() {
        // tryLock: a connect or disconnect made while the other is holding the lock returns
        // without doing anything.
        if (mConnectionLock.tryLock()) {
            try {
                createConnection();
            } finally {
                mConnectionLock.unlock();
            }
        }
    }

    /**
     * Disconnect from WiBeat device. After the process is complete, the {@link WiBeatConnectionListener#onDisconnect()} method will be called.
     */
    @Override
    public void disconnect() {
        if (mConnectionLock.tryLock()) {
            try {
                BluetoothGatt bluetoothGatt = mBluetoothGatt;
                if (bluetoothGatt != null) {
                    Log.d(TAG, "Start disconnect");

                    // The state is read before mDisconnecting is set. Both branches then run with
                    // the flag already on, so later GATT callbacks treat the loss as requested.
                    int state = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
                    mDisconnecting.set(true);

                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Log.d(TAG, "Disconnecting...");
                            // Connected: only disconnect() is called here. close() and clearing
                            // mBluetoothGatt happen in onConnectionStateChange, which then reports
                            // onDisconnect.
                            bluetoothGatt.disconnect();
                            break;
                        default:
                            // Not yet connected: the GATT object is closed and dropped at once.
                            // After close() the callback is unregistered, so onDisconnect is not
                            // reported for this path, and the attempt ends here.
                            Log.d(TAG, "Stop mConnecting");
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                            mBluetoothGatt = null;
                            mConnecting.set(false);
                            break;
                    }
                }
            } finally {
                mConnectionLock.unlock();
            }
        }
    }

    /**
     * Check for connection
     *
     * @return Device is connected
     */
    @Override
    public boolean isConnected() {
        return mConnected.get();
    }

    /**
     * Get all characteristics for connected device
     *
     * @return Array with characteristics
     */
    @Override
    public List<BluetoothGattCharacteristic> getCharacteristics() {
        // This is the live list. It is cleared on every teardown and filled again after service
        // discovery.
        return mCharacteristicArrayList;
    }

    /**
     * Get {@link BluetoothGattCharacteristic} from device. After getting the data, the {@link ReadListener#onSuccess(int, BluetoothGattCharacteristic)} or
     * {@link ReadListener#onError(int)} methods will be called.
     *
     * @param characteristic The characteristic to read from.
     */
    @Override
    public synchronized void read(@NonNull BluetoothGattCharacteristic characteristic, @NonNull ReadListener readListener) {
        if (readListener == null) {
            throw new NullPointerException("readListener can't be null");
        }

        if (characteristic == null) {
            throw new NullPointerException("characteristic can't be null");
        }

        // These generic read and write calls report errors as an int ordinal, not as a
        // WiBeatError.
        if (mConnected.get()) {
            // The limit counts the request in flight as well as the waiting ones.
            if (mBLEOperationRequestQueue.size() < MAX_QUEUE_SIZE) {
                BLEOperationRequest readBLEOperationRequest = new BLEOperationRequest(characteristic, readListener);
                mBLEOperationRequestQueue.add(readBLEOperationRequest);

                // A size of 1 means this request is alone and nothing is in flight, so it is
                // started now. Otherwise it is started when the requests ahead of it complete.
                // Only one GATT operation is issued at a time.
                if (mBLEOperationRequestQueue.size() == 1) {
                    executeNextRequest();
                }
            } else {
                readListener.onError(WiBeatError.ERROR_REQUEST_LIMIT.ordinal());
            }
        } else {
            readListener.onError(WiBeatError.ERROR_NOT_CONNECTED.ordinal());
        }
    }

    /**
     * Send {@link BluetoothGattCharacteristic} data to device. After writing data, the {@link WriteListener#onSuccess(BluetoothGattCharacteristic)} or
     * {@link WriteListener#onError(int)} methods will be called.
     *
     * @param characteristic A {@link BluetoothGattCharacteristic} to write to
     * @param data   Data to write
     */
    @Override
    public synchronized void write(@NonNull BluetoothGattCharacteristic characteristic, @Nullable byte[] data, @NonNull WriteListener writeListener) {
        if (writeListener == null) {
            throw new NullPointerException("writeListener can't be null");
        }

        if (characteristic == null) {
            throw new NullPointerException("characteristic can't be null");
        }

        if (mConnected.get()) {
            if (mBLEOperationRequestQueue.size() < MAX_QUEUE_SIZE) {
                BLEOperationRequest writeBLEOperationRequest = new BLEOperationRequest(characteristic, data, writeListener);
                mBLEOperationRequestQueue.add(writeBLEOperationRequest);

                if (mBLEOperationRequestQueue.size() == 1) {
                    executeNextRequest();
                }
            } else {
                writeListener.onError(WiBeatError.ERROR_REQUEST_LIMIT.ordinal());
            }
        } else {
            writeListener.onError(WiBeatError.ERROR_NOT_CONNECTED.ordinal());
        }
    }

    /**
     * Returns the hardware MAC address of the device.
     *
     * @return MAC address
     */
    public String getDeviceMACAddress() {
        // Prefers the BluetoothDevice's address. Before a MAC-based connection resolves its
        // device, the upper-cased address passed in is returned.
        return mBluetoothDevice != null ? mBluetoothDevice.getAddress() : mDeviceMACAddress;
    }

    /**
     * Check device status
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readDeviceStatus(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.STATUS, readListener);
    }

    /**
     * Get current device firmware version
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readFirmwareVersion(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.FIRMWARE_VERSION, readListener);
    }

    /**
     * Get current device serial
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readSerial(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.SERIAL, readListener);
    }

    /**
     * Get current device UUID
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readUUID(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.UUID, readListener);
    }

    /**
     * Get calibrated TX power levels
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readCalibratedTxPowerLevels(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.CALIBRATED_TX_POWER_LEVELS, readListener);
    }

    /**
     * Get current major
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readMajor(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.MAJOR, readListener);
    }

    /**
     * Get current minor
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readMinor(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.MINOR, readListener);
    }

    /**
     * Get current device capabilities
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readDeviceCapabilities(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.CAPABILITIES, readListener);
    }

    /**
     * Get current active slot
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readActiveSlot(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.ACTIVE_SLOT, readListener);
    }

    /**
     * Get current advertising interval
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readAdvertisingInterval(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.ADVERTISING_INTERVAL, readListener);
    }

    /**
     * Get current TX power
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readRadioTXPower(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.RADIO_TX_POWER, readListener);
    }

    /**
     * Get current advertised TX power
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readAdvertisedTXPower(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.ADVERTISED_TX_POWER, readListener);
    }

    /**
     * Get current lock state
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readLockState(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.LOCK_STATE, readListener);
    }

    /**
     * Get current device unlock challenge token
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readUnlockChallengeToken(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.UNLOCK, readListener);
    }

    /**
     * Get current device ECDH key
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readECDHKey(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.PUBLIC_ECDH_KEY, readListener);
    }

    /**
     * Get current device identity key
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readEIDIdentityKey(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.EID_IDENTITY_KEY, readListener);
    }

    /**
     * Get advertising data for active slot
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readADVDataSlot(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.ADV_SLOT_DATA, readListener);
    }

    /**
     * Get Location TAG advertising data
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readLocationTAGAdvData(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.TAG_ADVERTISING_DATA, readListener);
    }

    /**
     * Get current device local name
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readLocalName(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.NAME, readListener);
    }

    /**
     * Get device information
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readDeviceInfo(@NonNull DeviceInfoReadListener readListener) {
        if (readListener == null) {
            throw new NullPointerException("readListener can't be null");
        }

        if (mConnected.get()) {
            // Device info is only requested while connected. Otherwise the error is reported at
            // once, on the caller's thread.
            WiBeatReadHelper.readWiBeatInfo(this, readListener);
        } else {
            readListener.onError(WiBeatError.ERROR_NOT_CONNECTED);
        }
    }

    /**
     * Check device remain connected preference
     *
     * @param readListener The listener that will be called when the read is completed.
     */
    public void readRemainConnectable(@NonNull WiBeatReadListener readListener) {
        readCharacteristic(WiBeatCharacteristicType.REMAIN_CONNECTABLE, readListener);
    }

    /**
     * Write status to device
     *
     * @param operationMode Operation mode
     * @param buttonLock    Button lock flag
     * @param ledTest       Led test flag
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeDeviceStatus(@Nullable OperationMode operationMode, @Nullable Boolean buttonLock, @Nullable Boolean ledTest, @NonNull WiBeatWriteListener writeListener) {
        // Every field passed as null stays 0xFF, and byte 2 is always 0xFF. Only the fields given
        // are set.
        byte[] rawDeviceStatus = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

        if (operationMode != null) {
            // The operation mode is encoded as its enum ordinal. Reordering OperationMode changes
            // the byte sent.
            rawDeviceStatus[0] = (byte) operationMode.ordinal();
        }

        if (buttonLock != null) {
            rawDeviceStatus[1] = (byte) (buttonLock ? 0x01 : 0x00);
        }

        if (ledTest != null) {
            rawDeviceStatus[3] = (byte) (ledTest ? 0x01 : 0x00);
        }

        writeByteArrayCharacteristic(WiBeatCharacteristicType.STATUS, rawDeviceStatus, writeListener);
    }

    /**
     * Write operation mode
     *
     * @param operationMode Operation mode
     * @param writeListener The listener that will be called when the write is completed.
     * @see #writeDeviceStatus(OperationMode, Boolean, Boolean, WiBeatWriteListener)
     */
    public void writeOperationMode(@Nullable OperationMode operationMode, @NonNull WiBeatWriteListener writeListener) {
        writeDeviceStatus(operationMode, null, null, writeListener);
    }

    /**
     * Block button on device
     *
     * @param buttonLock    Button lock flag
     * @param writeListener The listener that will be called when the write is completed.
     * @see #writeDeviceStatus(OperationMode, Boolean, Boolean, WiBeatWriteListener)
     */
    public void writeButtonBlock(boolean buttonLock, @NonNull WiBeatWriteListener writeListener) {
        writeDeviceStatus(null, buttonLock, null, writeListener);
    }

    /**
     * Test LED on device
     *
     * @param ledTest       Led test flag
     * @param writeListener The listener that will be called when the write is completed.
     * @see #writeDeviceStatus(OperationMode, Boolean, Boolean, WiBeatWriteListener)
     */
    public void writeLedTest(boolean ledTest, @NonNull WiBeatWriteListener writeListener) {
        writeDeviceStatus(null, null, ledTest, writeListener);
    }

    /**
     * Write custom major
     *
     * @param major         16-bit integer
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeMajor(int major, @NonNull WiBeatWriteListener writeListener) {
        writeCharacteristic(WiBeatCharacteristicType.MAJOR, major, writeListener);
    }

    /**
     * Write custom minor
     *
     * @param minor         16-bit integer
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeMinor(int minor, @NonNull WiBeatWriteListener writeListener) {
        writeCharacteristic(WiBeatCharacteristicType.MINOR, minor, writeListener);
    }

    /**
     * Write UUID to device
     *
     * @param uuid          Custom UUID
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeUUID(@Nullable UUID uuid, @NonNull WiBeatWriteListener writeListener) {
        // Without a UUID, 16 zero bytes are written. ByteBuffer is big-endian, so the most
        // significant bits come first.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);

        if (uuid != null) {
            byteBuffer.putLong(uuid.getMostSignificantBits());
            byteBuffer.putLong(uuid.getLeastSignificantBits());
        }

        writeByteArrayCharacteristic(WiBeatCharacteristicType.UUID, byteBuffer.array(), writeListener);
    }

    /**
     * Write calibrated TX power levels
     *
     * @param txPowerLevels Calibrated TX power levels
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeCalibratedTxPowerLevels(@Nullable byte[] txPowerLevels, @NonNull WiBeatWriteListener writeListener) throws IllegalArgumentException {
        // A null array is rejected the same way as one that does not have exactly 8 bytes.
        if (txPowerLevels == null || txPowerLevels.length != 8) {
            throw new IllegalArgumentException("Incorrect TX power levels array");
        }

        writeByteArrayCharacteristic(WiBeatCharacteristicType.CALIBRATED_TX_POWER_LEVELS, txPowerLevels, writeListener);
    }

    /**
     * Write advertising interval to device
     *
     * @param advertisingInterval Custom advertising interval
     * @param writeListener       The listener that will be called when the write is completed.
     */
    public void writeAdvertisingInterval(int advertisingInterval, @NonNull WiBeatWriteListener writeListener) {
        writeCharacteristic(WiBeatCharacteristicType.ADVERTISING_INTERVAL, advertisingInterval, writeListener);
    }

    /**
     * Write active slot to device
     *
     * @param activeSlot    Custom active slot
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeActiveSlot(int activeSlot, @NonNull WiBeatWriteListener writeListener) {
        writeCharacteristic(WiBeatCharacteristicType.ACTIVE_SLOT, activeSlot, writeListener);
    }

    /**
     * Write custom radio TX power value to device
     *
     * @param radioTXPower  Custom radio TX power
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeRadioTXPower(int radioTXPower, @NonNull WiBeatWriteListener writeListener) {
        writeCharacteristic(WiBeatCharacteristicType.RADIO_TX_POWER, radioTXPower, writeListener);
    }

    /**
     * Write custom advertised TX power to device
     *
     * @param advertisedTXPower TX power value to report in Eddystone packets
     * @param writeListener     The listener that will be called when the write is completed.
     */
    public void writeAdvertisedTXPower(int advertisedTXPower, @NonNull WiBeatWriteListener writeListener) {
        writeCharacteristic(WiBeatCharacteristicType.ADVERTISED_TX_POWER, advertisedTXPower, writeListener);
    }

    /**
     * Write lock state to device
     *
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeLock(@NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[1];
        rawData[0] = 0x00;

        writeByteArrayCharacteristic(WiBeatCharacteristicType.LOCK_STATE, rawData, writeListener);
    }

    /**
     * Write lock state to device<br/>
     * It will change lock key
     *
     * @param key           Security lock key that will be written to device
     * @param oldKey        Old Security lock key for writing new key to device
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeLock(@NonNull byte[] key, @NonNull byte[] oldKey, @NonNull WiBeatWriteListener writeListener) {
        if (key.length != 16) {
            throw new IllegalArgumentException("Incorrect new lock key");
        }

        if (oldKey.length != 16) {
            throw new IllegalArgumentException("Incorrect old lock key");
        }

        // The new key is sent encrypted under the old key, never as plain bytes.
        byte[] newKey = AES_ECB(oldKey, key);

        if (newKey != null) {
            // The payload is 17 bytes: the lock byte 0x00, followed by the 16 encrypted key bytes.
            byte[] rawData = new byte[17];
            rawData[0] = 0x00;

            System.arraycopy(newKey, 0, rawData, 1, 16);

            writeByteArrayCharacteristic(WiBeatCharacteristicType.LOCK_STATE, rawData, writeListener);
        } else {
            writeListener.onError(WiBeatError.ERROR_AEC_ECB_NOT_SUPPORTED, WiBeatCharacteristicType.LOCK_STATE);
        }
    }

    /**
     * Write lock state to device with relocking disabled
     *
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeDisableRelocking(@NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[1];
        rawData[0] = 0x02;

        writeByteArrayCharacteristic(WiBeatCharacteristicType.LOCK_STATE, rawData, writeListener);
    }

    /**
     * Unlock advanced services by key
     *
     * @param key           Security unlock key
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeUnlock(@NonNull final byte[] key, @NonNull final WiBeatWriteListener writeListener) {
        if (key.length != 16) {
            throw new IllegalArgumentException("Incorrect unlock key");
        }

        // Unlocking takes two steps. First the challenge token is read, then it is encrypted with
        // the key and written back. While the read is in flight, mUnlockInProgress keeps other
        // queued requests from starting between the two steps.
        readUnlockChallengeToken(new WiBeatReadListenerInternal() {
            @Override
            public void onSuccess(WiBeatCharacteristic wiBeatCharacteristic) {
                // The flag is cleared before anything else. Otherwise executeNextRequest would
                // stay a no-op and both the unlock write and every queued request would stall.
                mUnlockInProgress.set(false);

                // The challenge token is encrypted with the unlock key. A token that is not a
                // multiple of 16 bytes makes AES_ECB return null.
                byte[] lockKey = AES_ECB(key, wiBeatCharacteristic.getByteArrayValue());

                if (lockKey == null) {
                    writeListener.onError(WiBeatError.ERROR_AEC_ECB_NOT_SUPPORTED, WiBeatCharacteristicType.UNLOCK);
                    executeNextRequest();
                } else {
                    writeByteArrayCharacteristic(WiBeatCharacteristicType.UNLOCK, lockKey, writeListener, true);

                    // writeByteArrayCharacteristic only starts execution when the queue size
                    // becomes 1. With other requests waiting, the size is larger, so the unlock
                    // write, now at the head, has to be started here.
                    if (mBLEOperationRequestQueue.size() > 1) {
                        executeNextRequest();
                    }
                }
            }

            @Override
            public void onError(WiBeatError error, WiBeatCharacteristicType characteristicType) {
                // Every failure path clears the flag and restarts the queue. A missing
                // characteristic or a refused read also arrive here, because the flag was set
                // before the read was attempted.
                writeListener.onError(error, characteristicType);
                mUnlockInProgress.set(false);
                executeNextRequest();
            }

            @Override
            public void onStartPerform() {
                // This runs from executeNextRequest just before the challenge read is issued. From
                // then on, executeNextRequest does nothing until onSuccess or onError clears the
                // flag.
                mUnlockInProgress.set(true);
            }
        });
    }

    /**
     * Unlock advanced services by default key (Key generated by MAC address)
     *
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeUnlockWithDefaultKey(@NonNull WiBeatWriteListener writeListener) {
        // The MAC is lower-cased before key generation, so the key depends on that casing.
        byte[] key = KeyGenerator.generateKey(mDeviceMACAddress.toLowerCase());
        writeUnlock(key, writeListener);
    }

    /**
     * Unlock advanced services by empty key (Key with 16 zeros)
     *
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeUnlockWithEmptyKey(@NonNull WiBeatWriteListener writeListener) {
        byte[] key = new byte[16];
        writeUnlock(key, writeListener);
    }

    /**
     * Write TLM advertising data to device
     *
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeTLMAdvDataToActiveSlot(@NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[1];
        rawData[0] = EddystoneAdvertisingType.TLM.getByteType();

        writeByteArrayCharacteristic(WiBeatCharacteristicType.ADV_SLOT_DATA, rawData, writeListener);
    }

    /**
     * Write UID advertising data to device
     *
     * @param uid           Eddystone UID
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeUIDAdvDataToActiveSlot(@NonNull EddystoneUID uid, @NonNull WiBeatWriteListener writeListener) {
        // The buffer is 1 type byte plus 16 bytes. Namespace and instance longer than 16 bytes
        // together throw BufferOverflowException, and shorter ones leave trailing zeros.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[17]);
        byteBuffer.put(EddystoneAdvertisingType.UID.getByteType());
        byteBuffer.put(uid.getNamespace());
        byteBuffer.put(uid.getInstance());

        writeByteArrayCharacteristic(WiBeatCharacteristicType.ADV_SLOT_DATA, byteBuffer.array(), writeListener);
    }

    /**
     * Write EID advertising data to device
     *
     * @param key              Key (16 or 32 bytes)
     * @param rotationExponent Rotation exponent
     * @param writeListener    The listener that will be called when the write is completed.
     */
    public void writeEIDAdvDataToActiveSlot(@NonNull byte[] key, byte rotationExponent, @NonNull WiBeatWriteListener writeListener) {
        if (key.length != 16 && key.length != 32) {
            throw new IllegalArgumentException("key value must contains 32 or 16 bytes");
        }

        // The layout is type byte, key, then rotation exponent: 18 bytes for a 16-byte key and 34
        // for a 32-byte key.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[key.length + 2]);
        byteBuffer.put(EddystoneAdvertisingType.EID.getByteType());
        byteBuffer.put(key);
        byteBuffer.put(rotationExponent);

        writeByteArrayCharacteristic(WiBeatCharacteristicType.ADV_SLOT_DATA, byteBuffer.array(), writeListener);
    }

    /**
     * Write URL advertising data to device
     *
     * @param url           The full URL of the web page
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeURLAdvDataToActiveSlot(@NonNull String url, @NonNull WiBeatWriteListener writeListener) {
        byte[] encodedURL = Utils.encodeBeaconURL(url);
        // The layout is one type byte followed by the encoded URL bytes.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[encodedURL.length + 1]);
        byteBuffer.put(EddystoneAdvertisingType.URL.getByteType());
        byteBuffer.put(encodedURL);

        writeByteArrayCharacteristic(WiBeatCharacteristicType.ADV_SLOT_DATA, byteBuffer.array(), writeListener);
    }

    /**
     * Write device ID for advertising Location TAG
     *
     * @param deviceID      Device id
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeLocationTAGDeviceIDAdvData(int deviceID, @NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[4];
        // IDs go out low byte first, and only the low 16 bits are kept. For example, deviceID
        // 0x1234 gives 34 12 FF FF.
        rawData[0] = (byte) (deviceID & 0xFF);
        rawData[1] = (byte) ((deviceID >> 8) & 0xFF);
        rawData[2] = (byte) 0xFF;
        rawData[3] = (byte) 0xFF;

        writeByteArrayCharacteristic(WiBeatCharacteristicType.TAG_ADVERTISING_DATA, rawData, writeListener);
    }

    /**
     * Write network ID for advertising Location TAG
     *
     * @param networkID     Network id
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeLocationTAGNetworkIDAdvData(int networkID, @NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[4];
        // The device-ID half is left as 0xFF, and the network ID takes bytes 2–3, low byte first.
        rawData[0] = (byte) 0xFF;
        rawData[1] = (byte) 0xFF;
        rawData[2] = (byte) (networkID & 0xFF);
        rawData[3] = (byte) ((networkID >> 8) & 0xFF);

        writeByteArrayCharacteristic(WiBeatCharacteristicType.TAG_ADVERTISING_DATA, rawData, writeListener);
    }

    /**
     * Write device ID and network ID for advertising Location TAG
     *
     * @param deviceID      Device id
     * @param networkID     Network id
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeLocationTAGAdvData(int deviceID, int networkID, @NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[4];
        rawData[0] = (byte) (deviceID & 0xFF);
        rawData[1] = (byte) ((deviceID >> 8) & 0xFF);
        rawData[2] = (byte) (networkID & 0xFF);
        rawData[3] = (byte) ((networkID >> 8) & 0xFF);

        writeByteArrayCharacteristic(WiBeatCharacteristicType.TAG_ADVERTISING_DATA, rawData, writeListener);
    }

    /**
     * Write factory reset to device
     *
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeFactoryReset(@NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[1];
        rawData[0] = 0x0B;

        writeByteArrayCharacteristic(WiBeatCharacteristicType.FACTORY_RESET, rawData, writeListener);
    }

    /**
     * Write remain connectable preference to device
     *
     * @param isConnectable Remain connectable preference
     * @param writeListener The listener that will be called when the write is completed.
     */
    public void writeRemainConnectable(boolean isConnectable, @NonNull WiBeatWriteListener writeListener) {
        byte[] rawData = new byte[1];
        rawData[0] = isConnectable ? (byte) 0x01 : 0x00;

        writeByteArrayCharacteristic(WiBeatCharacteristicType.REMAIN_CONNECTABLE, rawData, writeListener);
    }

    /**
     * This callback is triggered when the connection status changed.
     *
     * @see WiBeatConnectionListener
     */
    public interface WiBeatConnectionListener {
        /**
         * Connection success
         */
        void onConnect();

        /**
         * Disconnect from device
         */
        void onDisconnect();

        /**
         * Connection error
         *
         * @param error Error code
         * @see WiBeatError#ERROR_CONNECTION_CONTEXT_DESTROYED
         * @see WiBeatError#ERROR_NO_LOOPER_IN_THREAD
         * @see WiBeatError#ERROR_BLUETOOTH_NOT_FOUND
         * @see WiBeatError#ERROR_PERMISSION_NOT_PROVIDED
         * @see WiBeatError#ERROR_CONNECTION_FAILED
         * @see WiBeatError#ERROR_CONNECTION_SCAN_FAILED
         */
        void onError(WiBeatError error);
    }

    /**
     * This callback is triggered when the reading from the WiBeat device is performed.
     */
    public interface WiBeatReadListener {
        /**
         * Triggered when the read is performed.
         *
         * @param characteristic WiBeatCharacteristic
         */
        void onSuccess(WiBeatCharacteristic characteristic);

        /**
         * Triggered when an error occurs while reading
         *
         * @param error               Error code
         * @param characteristicType  Characteristic type of the failed request
         * @see WiBeatError#ERROR_NOT_CONNECTED
         * @see WiBeatError#ERROR_REQUEST_LIMIT
         * @see WiBeatError#ERROR_CHARACTERISTIC_NOT_FOUND
         * @see WiBeatError#ERROR_READ
         * @see WiBeatError#ERROR_CONNECTION_CLOSED
         */
        void onError(WiBeatError error, WiBeatCharacteristicType characteristicType);
    }

    /**
     * This callback is triggered when the writing to the WiBeat device is performed.
     */
    public interface WiBeatWriteListener {
        /**
         * Triggered when the data is written to the device
         *
         * @param characteristicType WiBeatCharacteristicType
         */
        void onSuccess(WiBeatCharacteristicType characteristicType);

        /**
         * Triggered when an error occurs while writing
         *
         * @param error               Error code
         * @param characteristicType  Characteristic type of the failed request
         * @see WiBeatError#ERROR_NOT_CONNECTED
         * @see WiBeatError#ERROR_REQUEST_LIMIT
         * @see WiBeatError#ERROR_CHARACTERISTIC_NOT_FOUND
         * @see WiBeatError#ERROR_WRITE
         * @see WiBeatError#ERROR_AEC_ECB_NOT_SUPPORTED
         * @see WiBeatError#ERROR_CONNECTION_CLOSED
         */
        void onError(WiBeatError error, WiBeatCharacteristicType characteristicType);
    }

    /**
     * This callback is triggered when the reading from the WiBeat device is performed.
     */
    public interface DeviceInfoReadListener {
        /**
         * Triggered when the read is performed.
         *
         * @param deviceInfo Device information
         * @see DeviceInfo
         */
        void onSuccess(DeviceInfo deviceInfo);

        /**
         * Triggered when an error occurs while reading
         *
         * @param error Error code
         * @see WiBeatError#ERROR_NOT_CONNECTED
         */
        void onError(WiBeatError error);
    }

    private void sendConnectionError(WiBeatError error) {
        // A reported error ends the attempt, so a later connect() can start a new one
        mConnecting.set(false);

        if (mConnectionListener != null) {
            // The listener is called directly when there is no handler or when already on the
            // handler's thread. Otherwise the call is posted as CODE_ON_ERROR, with the error
            // ordinal in arg1.
            if (mHandler == null || mHandler.getLooper().getThread().equals(Thread.currentThread())) {
                mConnectionListener.onError(error);
            } else {
                Message message = Message.obtain();
                message.what = WiBeatConnectionHandler.CODE_ON_ERROR;
                message.obj = mConnectionListener;
                message.arg1 = error.ordinal();
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Create connection to device
     */
    private void createConnection() {
        // A call while already connected or connecting does nothing. getAndSet also marks the
        // attempt as started.
        if (mConnected.get() || mConnecting.getAndSet(true)) {
            return;
        }

        if (mBluetoothManager == null || mBluetoothManager.getAdapter() == null) {
            sendConnectionError(WiBeatError.ERROR_BLUETOOTH_NOT_FOUND);
        } else if (Looper.myLooper() == null) {
            sendConnectionError(WiBeatError.ERROR_NO_LOOPER_IN_THREAD);
        } else {
            Context context = mContext.get();

            if (context == null) {
                sendConnectionError(WiBeatError.ERROR_CONNECTION_CONTEXT_DESTROYED);
            } else {
                // A connection built from a MAC address resolves its BluetoothDevice only here, on
                // the first connect.
                if (mBluetoothDevice == null) {
                    BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
                    mBluetoothDevice = bluetoothAdapter.getRemoteDevice(mDeviceMACAddress);
                }

                try {
                    Log.d(TAG, "Start connect");

                    mHandler = new WiBeatConnectionHandler();
                    mDisconnecting.set(false);
                    mConnectionError = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // autoConnect is false, so this is a direct connect attempt. The LE
                        // transport is requested where the transport overload is used.
                        mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, getBluetoothGattCallback(), BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, getBluetoothGattCallback());
                    }

                    Log.d(TAG, "Connecting...");

                    // A null GATT object is reported as ERROR_BLUETOOTH_NOT_FOUND.
                    if (mBluetoothGatt == null) {
                        sendConnectionError(WiBeatError.ERROR_BLUETOOTH_NOT_FOUND);
                        mHandler = null;
                    }
                } catch (SecurityException exception) {
                    Log.d(TAG, "Connect fail: " + exception.getMessage());
                    sendConnectionError(WiBeatError.ERROR_PERMISSION_NOT_PROVIDED);
                }
            }
        }
    }


    /**
     * Write byte array to the requested characteristic type
     *
     * @param characteristicType Characteristic type
     * @param data               Byte array data
     * @param writeListener      The listener that will be called when the write is completed.
     */
    private void writeByteArrayCharacteristic(WiBeatCharacteristicType characteristicType, byte[] data, WiBeatWriteListener writeListener) {
        writeByteArrayCharacteristic(characteristicType, data, writeListener, false);
    }


    /**
     * Write byte array to the requested characteristic type
     *
     * @param characteristicType Characteristic type
     * @param data               Byte array data
     * @param writeListener      The listener that will be called when the write is completed.
     * @param writeToTop         Write request to the top of the queue
     */
    private synchronized void writeByteArrayCharacteristic(WiBeatCharacteristicType characteristicType, byte[] data, WiBeatWriteListener writeListener, boolean writeToTop) {
        if (writeListener == null) {
            throw new NullPointerException("writeListener can't be null");
        }

        if (mConnected.get()) {
            if (mBLEOperationRequestQueue.size() < MAX_QUEUE_SIZE) {
                BLEOperationRequest writeBLEOperationRequest = new BLEOperationRequest(characteristicType, data, writeListener);

                // The unlock write must run before anything already waiting, so it is placed at
                // the head. This replaces the queue with a new instance rather than inserting in
                // place. When the queue is empty, a normal append already puts it first.
                if (writeToTop && mBLEOperationRequestQueue.size() > 0) {
                    ConcurrentLinkedQueue<BLEOperationRequest> tempQueue = new ConcurrentLinkedQueue<>();
                    tempQueue.add(writeBLEOperationRequest);
                    tempQueue.addAll(mBLEOperationRequestQueue);
                    mBLEOperationRequestQueue = tempQueue;
                } else {
                    mBLEOperationRequestQueue.add(writeBLEOperationRequest);
                }

                if (mBLEOperationRequestQueue.size() == 1) {
                    executeNextRequest();
                }
            } else {
                writeListener.onError(WiBeatError.ERROR_REQUEST_LIMIT, characteristicType);
            }
        } else {
            writeListener.onError(WiBeatError.ERROR_NOT_CONNECTED, characteristicType);
        }
    }


    /**
     * Write int to the requested characteristic type
     *
     * @param characteristicType Characteristic type
     * @param data               Int data
     * @param writeListener      The listener that will be called when the write is completed.
     */
    private synchronized void writeCharacteristic(WiBeatCharacteristicType characteristicType, int data, WiBeatWriteListener writeListener) {
        if (writeListener == null) {
            throw new NullPointerException("writeListener can't be null");
        }

        if (mConnected.get()) {
            if (mBLEOperationRequestQueue.size() < MAX_QUEUE_SIZE) {
                BLEOperationRequest writeBLEOperationRequest = new BLEOperationRequest(characteristicType, data, writeListener);
                mBLEOperationRequestQueue.add(writeBLEOperationRequest);

                if (mBLEOperationRequestQueue.size() == 1) {
                    executeNextRequest();
                }
            } else {
                writeListener.onError(WiBeatError.ERROR_REQUEST_LIMIT, characteristicType);
            }
        } else {
            writeListener.onError(WiBeatError.ERROR_NOT_CONNECTED, characteristicType);
        }
    }

    /**
     * Read requested characteristic type
     *
     * @param characteristicType Characteristic type
     * @param readListener       The listener that will be called when the read is completed.
     */
    private synchronized void readCharacteristic(WiBeatCharacteristicType characteristicType, WiBeatReadListener readListener) {
        if (readListener == null) {
            throw new NullPointerException("readListener can't be null");
        }

        if (mConnected.get()) {
            if (mBLEOperationRequestQueue.size() < MAX_QUEUE_SIZE) {
                BLEOperationRequest readBLEOperationRequest = new BLEOperationRequest(characteristicType, readListener);
                mBLEOperationRequestQueue.add(readBLEOperationRequest);

                if (mBLEOperationRequestQueue.size() == 1) {
                    executeNextRequest();
                }
            } else {
                readListener.onError(WiBeatError.ERROR_REQUEST_LIMIT, characteristicType);
            }
        } else {
            readListener.onError(WiBeatError.ERROR_NOT_CONNECTED, characteristicType);
        }
    }

    /**
     * Get characteristic to read/write
     *
     * @param request Request object
     * @return CharacteristicObject
     */
    private BluetoothGattCharacteristic getCharacteristic(BLEOperationRequest request) {
        // CHARACTERISTIC requests carry their own BluetoothGattCharacteristic. All other requests
        // are looked up by UUID among the discovered characteristics.
        return request.getCharacteristicType() == WiBeatCharacteristicType.CHARACTERISTIC ? request.getCharacteristic() : getCharacteristic(request.getCharacteristicType());
    }

    /**
     * Get characteristic to read/write
     *
     * @param characteristicType Characteristic type
     * @return CharacteristicObject
     */
    private BluetoothGattCharacteristic getCharacteristic(WiBeatCharacteristicType characteristicType) {
        UUID characteristicTypeUUID = characteristicType.getUUID();
        BluetoothGattCharacteristic characteristic = null;

        // This returns null when the UUID was not discovered. The execute methods report that as
        // ERROR_CHARACTERISTIC_NOT_FOUND.
        for (BluetoothGattCharacteristic item : mCharacteristicArrayList) {
            if (item.getUuid().equals(characteristicTypeUUID)) {
                characteristic = item;
                break;
            }
        }

        return characteristic;
    }

    /**
     * Execute next request from queue
     */
    private void executeNextRequest() {
        // While an unlock is pending, nothing is started. The head of the queue stays in place,
        // and it is the in-flight request until its GATT callback polls it.
        if (!mUnlockInProgress.get()) {
            // peek, not poll: the head stays queued while it is in flight. Completion callbacks
            // match their result to the head by position, not by UUID.
            BLEOperationRequest request = mBLEOperationRequestQueue.peek();

            if (request != null) {
                switch (request.getType()) {
                    case READ:
                        executeReadRequest(request);
                        break;
                    case WRITE:
                        executeWriteRequest(request);
                        break;
                    case READ_WI_BEAT:
                        // Internal listeners are told before the read starts, so the queue can be held for the unlock
                        if (request.getWiBeatReadListener() instanceof WiBeatReadListenerInternal) {
                            ((WiBeatReadListenerInternal) request.getWiBeatReadListener()).onStartPerform();
                        }

                        executeWBReadRequest(request);
                        break;
                    case WRITE_WI_BEAT:
                        executeWBWriteRequest(request);
                        break;
                    default:
                        Log.w(TAG, request.getType() + " request type ignored in executeNextRequest()");
                        mBLEOperationRequestQueue.poll();
                        executeNextRequest();
                        break;
                }
            }
        }
    }

    /**
     * Execute standard read request for BluetoothGattService
     *
     * @param request Request object
     */
    private void executeReadRequest(BLEOperationRequest request) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(request);

        if (characteristic != null) {
            if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                // A refused request is removed and the next one started at once. Its error reaches
                // the listener later, through mHandler, as CODE_READ_ERROR with the error ordinal
                // in arg1.
                mBLEOperationRequestQueue.poll();
                executeNextRequest();

                Message message = Message.obtain();
                message.arg1 = WiBeatError.ERROR_READ.ordinal();
                message.what = WiBeatConnectionHandler.CODE_READ_ERROR;
                message.obj = request;
                mHandler.sendMessage(message);
            }
        } else {
            mBLEOperationRequestQueue.poll();
            executeNextRequest();

            Message message = Message.obtain();
            message.arg1 = WiBeatError.ERROR_CHARACTERISTIC_NOT_FOUND.ordinal();
            message.what = WiBeatConnectionHandler.CODE_READ_ERROR;
            message.obj = request;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Execute standard read request for WiBeat
     *
     * @param request Request object
     */
    private void executeWBReadRequest(BLEOperationRequest request) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(request);

        if (characteristic != null) {
            if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                mBLEOperationRequestQueue.poll();
                executeNextRequest();

                Message message = Message.obtain();
                message.arg1 = WiBeatError.ERROR_READ.ordinal();
                message.what = WiBeatConnectionHandler.CODE_READ_ERROR;
                message.obj = request;
                mHandler.sendMessage(message);
            }
        } else {
            mBLEOperationRequestQueue.poll();
            executeNextRequest();

            Message message = Message.obtain();
            message.arg1 = WiBeatError.ERROR_CHARACTERISTIC_NOT_FOUND.ordinal();
            message.what = WiBeatConnectionHandler.CODE_READ_ERROR;
            message.obj = request;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Execute standard write request for BluetoothGattService
     *
     * @param request Request object
     */
    private void executeWriteRequest(BLEOperationRequest request) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(request);

        if (characteristic != null) {
            characteristic.setValue(request.getByteArrayValue());

            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                mBLEOperationRequestQueue.poll();
                executeNextRequest();

                Message message = Message.obtain();
                message.arg1 = WiBeatError.ERROR_WRITE.ordinal();
                // Write failures use CODE_WRITE_ERROR, with the error ordinal in arg1 and the
                // request in obj.
                message.what = WiBeatConnectionHandler.CODE_WRITE_ERROR;
                message.obj = request;
                mHandler.sendMessage(message);
            }
        } else {
            mBLEOperationRequestQueue.poll();
            executeNextRequest();

            Message message = Message.obtain();
            message.arg1 = WiBeatError.ERROR_CHARACTERISTIC_NOT_FOUND.ordinal();
            message.what = WiBeatConnectionHandler.CODE_WRITE_ERROR;
            message.obj = request;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Execute standard write request for WiBeat
     *
     * @param request Request object
     */
    private void executeWBWriteRequest(BLEOperationRequest request) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(request);

        if (characteristic != null) {
            switch (request.getCharacteristicType()) {
                case MAJOR:
                case MINOR:
                    // Major and minor are written as signed 16-bit values, low byte first, and
                    // read back as SINT16. A value such as 40000 therefore reads back as -25536.
                    characteristic.setValue(request.getIntValue(), BluetoothGattCharacteristic.FORMAT_SINT16, 0);
                    break;
                case ADVERTISING_INTERVAL:
                    characteristic.setValue(request.getIntValue(), BluetoothGattCharacteristic.FORMAT_SINT16, 0);
                    // ADVERTISING_INTERVAL goes out with its two bytes swapped. setValue with
                    // FORMAT_SINT16 stores the value low byte first. reverseArray then swaps that
                    // buffer in place, so the high byte is sent first. For example, 1000 (0x03E8)
                    // is stored as E8 03 and sent as 03 E8. The swap only takes effect because
                    // reverseArray works on the characteristic's own value array rather than on a
                    // copy.
                    reverseArray(characteristic.getValue());
                    break;
                case RADIO_TX_POWER:
                case ADVERTISED_TX_POWER:
                    // TX power values are one signed byte, and the active slot is one unsigned
                    // byte.
                    characteristic.setValue(request.getIntValue(), BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                    break;
                case ACTIVE_SLOT:
                    characteristic.setValue(request.getIntValue(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    break;
                default:
                    characteristic.setValue(request.getByteArrayValue());
                    break;
            }

            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                mBLEOperationRequestQueue.poll();
                executeNextRequest();

                Message message = Message.obtain();
                message.arg1 = WiBeatError.ERROR_WRITE.ordinal();
                message.what = WiBeatConnectionHandler.CODE_WRITE_ERROR;
                message.obj = request;
                mHandler.sendMessage(message);
            }
        } else {
            mBLEOperationRequestQueue.poll();
            executeNextRequest();

            Message message = Message.obtain();
            message.arg1 = WiBeatError.ERROR_CHARACTERISTIC_NOT_FOUND.ordinal();
            message.what = WiBeatConnectionHandler.CODE_WRITE_ERROR;
            message.obj = request;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Scan available services
     *
     * @param gatt An object will connect to BLE device service
     */
    private void scanDevice(BluetoothGatt gatt) {
        if (!gatt.discoverServices()) {
            Log.d(TAG, "onServicesDiscovered: Fail");
            // The error is stored before disconnect(), so the teardown in onConnectionStateChange
            // reports it instead of treating the disconnect as requested.
            mConnectionError = WiBeatError.ERROR_CONNECTION_SCAN_FAILED;
            disconnect();
        }
    }

    /**
     * Remove all requests from queue
     */
    private void clearRequests() {
        // Request types not listed below are dropped without any listener being called.
        for (BLEOperationRequest requestItem : mBLEOperationRequestQueue) {
            switch (requestItem.getType()) {
                case READ_WI_BEAT:
                    requestItem.getWiBeatReadListener().onError(WiBeatError.ERROR_CONNECTION_CLOSED, requestItem.getCharacteristicType());
                    break;
                case WRITE_WI_BEAT:
                    requestItem.getWiBeatWriteListener().onError(WiBeatError.ERROR_CONNECTION_CLOSED, requestItem.getCharacteristicType());
                    break;
                case READ:
                    requestItem.getReadListener().onError(WiBeatError.ERROR_CONNECTION_CLOSED.ordinal());
                    break;
                case WRITE:
                    requestItem.getWriteListener().onError(WiBeatError.ERROR_CONNECTION_CLOSED.ordinal());
                    break;
                default:
                    Log.w(TAG, requestItem.getType() + " request type ignored in clearRequests()");
                    break;
            }
        }

        mBLEOperationRequestQueue.clear();
    }

    /**
     * Callback invoked by Gatt BluetoothGatt object.
     *
     * @return BLE device service callback
     */
    private BluetoothGattCallback getBluetoothGattCallback() {
        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Any state other than connected, or any non-success status, is handled as a
                // teardown. This covers a failed connect, a lost link and a requested disconnect.
                if (newState != BluetoothProfile.STATE_CONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    mConnecting.set(false);
                    // getAndSet tells a drop of an established link (report onDisconnect) apart
                    // from a connect attempt that never completed.
                    boolean wasConnected = mConnected.getAndSet(false);

                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }

                    mCharacteristicArrayList.clear();
                    // Pending requests, including the one in flight, fail with
                    // ERROR_CONNECTION_CLOSED. These calls are made directly on the thread
                    // delivering the GATT callback, not through mHandler.
                    clearRequests();

                    if (wasConnected) {
                        Log.d(TAG, "onConnectionStateChange: Disconnect");

                        Message message = Message.obtain();
                        message.what = WiBeatConnectionHandler.CODE_ON_DISCONNECT;
                        message.obj = mConnectionListener;
                        mHandler.sendMessage(message);
                    } else if (!mDisconnecting.get()) {
                        Log.d(TAG, "onConnectionStateChange: Connection fail");
                        sendConnectionError(WiBeatError.ERROR_CONNECTION_FAILED);
                    } else {
                        // A requested disconnect is silent unless a scan failure stored an error
                        // before calling disconnect().
                        if (mConnectionError != null) {
                            sendConnectionError(mConnectionError);
                        } else {
                            Log.d(TAG, "onConnectionStateChange: status " + status + " state " + newState);
                        }
                    }

                    // mHandler is cleared only after the messages above have been sent through it.
                    mHandler = null;
                } else {
                    Log.d(TAG, "onConnectionStateChange: Connection success");
                    scanDevice(gatt);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Once a disconnect is underway, discovery results are ignored. No onConnect
                // follows a disconnect request.
                if (!mDisconnecting.get()) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d(TAG, "onServicesDiscovered: Success");

                        // Characteristics from all services are flattened into one list. A UUID
                        // present in two services resolves to the first one found.
                        for (BluetoothGattService service : gatt.getServices()) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                mCharacteristicArrayList.add(characteristic);
                            }
                        }

                        // mConnected is set only after the characteristic list is filled. Requests
                        // made before this point get ERROR_NOT_CONNECTED.
                        mConnected.set(true);
                        mConnecting.set(false);

                        Message message = Message.obtain();
                        message.what = WiBeatConnectionHandler.CODE_ON_CONNECT;
                        message.obj = mConnectionListener;
                        mHandler.sendMessage(message);
                    } else {
                        Log.d(TAG, "onServicesDiscovered: Fail");
                        mConnectionError = WiBeatError.ERROR_CONNECTION_SCAN_FAILED;
                        disconnect();
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                processReadResponse(characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                // The write result is assumed to belong to the head request. Any request still at
                // the head when a write completes is taken as its owner. It stays at the head
                // through the pause below, so that nothing else starts in the meantime.
                final BLEOperationRequest request = mBLEOperationRequestQueue.peek();

                if (request != null) {
                    final Message message = Message.obtain();
                    message.obj = request;

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        message.what = WiBeatConnectionHandler.CODE_WRITE_SUCCESS;
                    } else {
                        message.what = WiBeatConnectionHandler.CODE_WRITE_ERROR;
                        message.arg1 = WiBeatError.ERROR_WRITE.ordinal();
                    }

                    // The result and the next request are both delayed by 100 ms. The listener is
                    // told and the next operation starts only after that pause. A teardown in the
                    // pause has already failed the request and dropped the handler.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (WiBeatConnection.this) {
                                if (mBLEOperationRequestQueue.remove(request)) {
                                    mHandler.sendMessage(message);
                                    executeNextRequest();
                                }
                            }
                        }
                    }, 100);
                }
            }
        };
    }

    /**
     * Reverse contents of array
     *
     * @param array Byte array
     * @return Reversed array
     */
    private byte[] reverseArray(byte[] array) {
        // Swaps in place and returns the same array. A null array is returned unchanged.
        if (array != null) {
            byte temp;

            for (int i = 0; i < array.length / 2; i++) {
                temp = array[i];
                array[i] = array[array.length - i - 1];
                array[array.length - i - 1] = temp;
            }
        }

        return array;
    }

    /**
     * Process read characteristic response
     *
     * @param characteristic Characteristic for response
     * @param status         Status
     */
    private synchronized void processReadResponse(BluetoothGattCharacteristic characteristic, int status) {
        // Read results are matched the same way: the head of the queue is taken as the finished
        // request. Its listener is notified through mHandler, and then the next request is
        // started. This runs on the GATT callback thread, so it holds the connection's monitor,
        // as the calls that queue a request and start it and the end of a write's pause do, and
        // each request starts once.
        BLEOperationRequest request = mBLEOperationRequestQueue.poll();

        if (request != null) {
            sendReadCallbackMessage(request, characteristic, status);
            executeNextRequest();
        }
    }

    /**
     * Send read callback message to current thread
     *
     * @param request        Request
     * @param characteristic Characteristic for callback
     * @param status         Status
     */
    private void sendReadCallbackMessage(BLEOperationRequest request, BluetoothGattCharacteristic characteristic, int status) {
        Message message = Message.obtain();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            WiBeatCharacteristicType type = request.getCharacteristicType();
            WiBeatCharacteristic wiBeatCharacteristic = null;

            // Named types come back as a WiBeatCharacteristic (CODE_PW_READ_SUCCESS). A raw
            // CHARACTERISTIC read comes back as its byte array (CODE_READ_SUCCESS).
            if (type != WiBeatCharacteristicType.CHARACTERISTIC) {
                message.what = WiBeatConnectionHandler.CODE_PW_READ_SUCCESS;
                wiBeatCharacteristic = new WiBeatCharacteristic();
                wiBeatCharacteristic.setType(type);
                message.obj = new BLEOperationRequest.ReadHandlerObject(wiBeatCharacteristic, request);
            } else {
                message.what = WiBeatConnectionHandler.CODE_READ_SUCCESS;
            }

            switch (type) {
                case UNLOCK:
                case EID_IDENTITY_KEY:
                case PUBLIC_ECDH_KEY:
                case CALIBRATED_TX_POWER_LEVELS:
                case TAG_ADVERTISING_DATA:
                case ADV_SLOT_DATA:
                case STATUS:
                case CAPABILITIES:
                case UUID:
                    wiBeatCharacteristic.setByteArrayValue(characteristic.getValue());
                    break;
                case MAJOR:
                case MINOR:
                    wiBeatCharacteristic.setIntValue(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0));
                    break;
                case ADVERTISING_INTERVAL:
                    // This mirrors the write path. The device sends the interval high byte first.
                    // Swapping in place lets the little-endian FORMAT_UINT16 read give the right
                    // number: 03 E8 becomes E8 03, which reads as 1000. The characteristic keeps
                    // the swapped bytes afterwards.
                    reverseArray(characteristic.getValue());
                    wiBeatCharacteristic.setIntValue(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
                    break;
                case LOCK_STATE:
                case REMAIN_CONNECTABLE:
                case ACTIVE_SLOT:
                    wiBeatCharacteristic.setIntValue(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                    break;
                case RADIO_TX_POWER:
                case ADVERTISED_TX_POWER:
                    wiBeatCharacteristic.setIntValue(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
                    break;
                case FIRMWARE_VERSION:
                case SERIAL:
                case NAME:
                    wiBeatCharacteristic.setStringValue(characteristic.getStringValue(0));
                    break;
                case CHARACTERISTIC:
                    message.obj = new BLEOperationRequest.ReadHandlerObject(characteristic.getValue(), request);
                    break;
                // A type with no decoding here is reported as ERROR_READ rather than as a success.
                default:
                    message.arg1 = WiBeatError.ERROR_READ.ordinal();
                    message.what = WiBeatConnectionHandler.CODE_READ_ERROR;
                    message.obj = request;
                    break;
            }
        } else {
            message.arg1 = WiBeatError.ERROR_READ.ordinal();
            message.what = WiBeatConnectionHandler.CODE_READ_ERROR;
            message.obj = request;
        }

        mHandler.sendMessage(message);
    }

    /**
     * Encrypt array
     *
     * @param key  Key for writing
     * @param data Data to encrypt
     * @return Data encrypted by key
     */
    private byte[] AES_ECB(byte[] key, byte[] data) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        byte[] value = null;

        // Any failure returns null: an invalid key length, a missing cipher, or data that is not a
        // multiple of 16 bytes under NoPadding. Callers report null as
        // ERROR_AEC_ECB_NOT_SUPPORTED.
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            value = cipher.doFinal(data);
        } catch (Exception ignored) {
        }

        return value;
    }

    /**
     * Read listener that is notified when its request starts to execute
     */
    private interface WiBeatReadListenerInternal extends WiBeatReadListener {
        /**
         * This is called right before the queued read is issued to the device.
         */
        void onStartPerform();
    }

}
