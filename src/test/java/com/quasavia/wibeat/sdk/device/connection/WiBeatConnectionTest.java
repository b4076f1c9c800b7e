package com.quasavia.wibeat.sdk.device.connection;

import com.quasavia.wibeat.sdk.device.Capabilities;
import com.quasavia.wibeat.sdk.device.DeviceStatus;
import com.quasavia.wibeat.sdk.device.EddystoneAdvertisingType;
import com.quasavia.wibeat.sdk.device.EddystoneUID;
import com.quasavia.wibeat.sdk.device.OperationMode;
import com.quasavia.wibeat.sdk.device.adv.EddystoneEIDSlotData;
import com.quasavia.wibeat.sdk.device.adv.EddystoneTLMSlotData;
import com.quasavia.wibeat.sdk.device.adv.EddystoneUIDSlotData;
import com.quasavia.wibeat.sdk.device.adv.EddystoneURLSlotData;
import com.quasavia.wibeat.sdk.device.info.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.quasavia.wibeat.sdk.device.connection.WiBeatCharacteristicType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * WiBeatConnection as a caller uses it, against the beacon stand-in (StandInBeacon). The test is
 * the caller's listener for everything and notes what it hears.
 */
@RunWith(RobolectricTestRunner.class)
public class WiBeatConnectionTest implements WiBeatConnection.WiBeatConnectionListener,
        WiBeatConnection.WiBeatReadListener, WiBeatConnection.WiBeatWriteListener, WiBeatConnection.DeviceInfoReadListener {
    private static final String MAC = "C0:FF:EE:00:04:17";
    private static final java.util.UUID FACTORY_UUID = java.util.UUID.fromString("5a4bcfce-174e-4bac-a814-092e77f6b7e5");

    /**
     * Connection events, write results and errors in the order the callbacks arrived, such as
     * "connect" or "ERROR_WRITE MAJOR".
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * The last successful read of each characteristic type. A later read of the same type replaces
     * the earlier one.
     */
    private final Map<WiBeatCharacteristicType, WiBeatCharacteristic> mReads = new EnumMap<>(WiBeatCharacteristicType.class);
    private DeviceInfo mDeviceInfo;
    private StandInBeacon mBeacon;
    private WiBeatConnection mConnection;

    @Before
    public void setUp() {
        mBeacon = new StandInBeacon(MAC);
        mConnection = new WiBeatConnection(RuntimeEnvironment.getApplication(), MAC, this);
    }

    @Test
    public void connectReportsConnectAndDisconnectReportsDisconnect() {
        mConnection.connect();
        settle();
        assertEquals(Arrays.asList("connect"), mEvents);
        assertTrue(mConnection.isConnected());
        // Every characteristic type but one is found after connecting.
        assertEquals(WiBeatCharacteristicType.values().length - 1, mConnection.getCharacteristics().size());

        mConnection.disconnect();
        settle();
        assertEquals(Arrays.asList("connect", "disconnect"), mEvents);
        assertFalse(mConnection.isConnected());
        mConnection.readMajor(this);
        // A read on a closed connection fails at once, before any settle, as the third event.
        assertEquals("ERROR_NOT_CONNECTED MAJOR", mEvents.get(2));
    }

    @Test
    public void badAddressOrUnreachableBeaconIsReported() {
        try {
            // An address with only five octets is refused in the constructor with
            // IllegalArgumentException.
            new WiBeatConnection(RuntimeEnvironment.getApplication(), "C0:FF:EE:00:04", this);
            fail("a malformed MAC address is refused");
        } catch (IllegalArgumentException expected) {
        }

        mBeacon.setReachable(false);
        mConnection.connect();
        settle();
        assertEquals(Arrays.asList("ERROR_CONNECTION_FAILED"), mEvents);
        assertFalse(mConnection.isConnected());
    }

    @Test
    public void failedConnectLeavesTheConnectionAbleToConnectAgain() {
        // With Bluetooth reported as unsupported, connect fails at once, without looper time. The
        // second connect shows the failure left no state behind.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        mConnection.connect();
        assertEquals(Arrays.asList("ERROR_BLUETOOTH_NOT_FOUND"), mEvents);

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        mConnection.connect();
        settle();
        assertEquals(Arrays.asList("ERROR_BLUETOOTH_NOT_FOUND", "connect"), mEvents);
    }

    @Test
    public void disconnectWhileConnectingLeavesTheConnectionAbleToConnectAgain() {
        mConnection.connect();
        mConnection.disconnect();
        settle();
        // A disconnect before the connection completes produces neither "connect" nor
        // "disconnect".
        assertTrue(mEvents.isEmpty());

        mConnection.connect();
        settle();
        assertEquals(Arrays.asList("connect"), mEvents);
    }

    @Test
    public void requestAfterAWriteWaitsForTheWritesPause() {
        connect();
        mConnection.writeUnlockWithDefaultKey(this);
        settle();
        mConnection.writeMajor(2001, this);
        mConnection.readMajor(this);
        // Writes report after 100 ms, so at 50 ms the MAJOR write has not finished and the read
        // queued behind it has not answered yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(mReads.containsKey(MAJOR));

        settle();
        // The read runs only after the write has finished, so it returns the new value 2001 rather
        // than the old 1000.
        assertEquals(2001, mReads.get(MAJOR).getIntValue());
        assertEquals(Arrays.asList("wrote UNLOCK", "wrote MAJOR"), mEvents);
    }

    @Test
    public void disconnectInTheWritesPauseFailsTheWrite() {
        connect();
        mConnection.writeUnlockWithDefaultKey(this);
        settle();
        mConnection.writeMajor(2001, this);
        mConnection.disconnect();
        settle();
        // The disconnect arrives during the pause after the MAJOR write, so that write reports
        // ERROR_CONNECTION_CLOSED before "disconnect".
        assertEquals(Arrays.asList("wrote UNLOCK", "ERROR_CONNECTION_CLOSED MAJOR", "disconnect"), mEvents);
    }

    @Test
    public void typedReadsDecodeTheBeaconsValues() {
        connect();
        mConnection.readDeviceStatus(this);
        mConnection.readFirmwareVersion(this);
        mConnection.readSerial(this);
        mConnection.readUUID(this);
        mConnection.readMajor(this);
        mConnection.readMinor(this);
        mConnection.readCalibratedTxPowerLevels(this);
        mConnection.readDeviceCapabilities(this);
        mConnection.readActiveSlot(this);
        mConnection.readAdvertisingInterval(this);
        mConnection.readRadioTXPower(this);
        mConnection.readAdvertisedTXPower(this);
        mConnection.readLockState(this);
        mConnection.readLocalName(this);
        mConnection.readRemainConnectable(this);
        // One settle answers all fifteen queued reads. Each read overwrites its type's entry in
        // mReads, and none of them adds an event.
        settle();

        DeviceStatus status = mReads.get(STATUS).getDeviceStatus();
        assertEquals(OperationMode.HYBRID, status.getOperationMode());
        assertFalse(status.isButtonLock());
        assertEquals(87, status.getBatteryLevel());
        assertFalse(status.isLedTest());
        assertEquals("1.4.2", mReads.get(FIRMWARE_VERSION).getStringValue());
        assertEquals("WB-000417", mReads.get(SERIAL).getStringValue());
        assertEquals(FACTORY_UUID, mReads.get(WiBeatCharacteristicType.UUID).getUUID());
        assertEquals(1000, mReads.get(MAJOR).getIntValue());
        assertEquals(7, mReads.get(MINOR).getIntValue());
        assertArrayEquals(new byte[]{-81, -77, -72, -69, -65, -61, -59, -55}, mReads.get(CALIBRATED_TX_POWER_LEVELS).getByteArrayValue());
        Capabilities capabilities = mReads.get(CAPABILITIES).getCapabilities();
        assertEquals(4, capabilities.getMaxSupportedTotalSlots());
        assertEquals(1, capabilities.getMaxSupportedEidSlots());
        // The capability flags are bit masks combined with |, so the check requires exactly these
        // bits.
        assertEquals(Capabilities.IS_VARIABLE_ADV_SUPPORTED | Capabilities.IS_VARIABLE_TX_POWER_SUPPORTED, capabilities.getVariableSupported());
        assertEquals(Capabilities.UID | Capabilities.URL | Capabilities.TLM | Capabilities.EID, capabilities.getSupportedFrameTypes());
        assertArrayEquals(new byte[]{-20, -12, -4, 0, 4}, capabilities.getSupportedRadioTxPower());
        assertEquals(0, mReads.get(ACTIVE_SLOT).getIntValue());
        assertEquals(1000, mReads.get(ADVERTISING_INTERVAL).getIntValue());
        assertEquals(-4, mReads.get(RADIO_TX_POWER).getIntValue());
        assertEquals(-18, mReads.get(ADVERTISED_TX_POWER).getIntValue());
        assertEquals(StandInBeacon.LOCKED, mReads.get(LOCK_STATE).getIntValue());
        assertEquals("WiBeat", mReads.get(NAME).getStringValue());
        assertEquals(1, mReads.get(REMAIN_CONNECTABLE).getIntValue());
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void readDeviceInfoGathersTheValuesIntoOneDeviceInfo() {
        connect();
        mConnection.readDeviceInfo(this);
        settle();

        assertEquals(MAC, mDeviceInfo.getMACAddress());
        assertEquals(FACTORY_UUID.toString(), mDeviceInfo.getUUID());
        assertEquals(1000, mDeviceInfo.getMajor());
        assertEquals(7, mDeviceInfo.getMinor());
        assertEquals("1.4.2", mDeviceInfo.getFirmwareVersion());
        assertEquals("WB-000417", mDeviceInfo.getSerial());
        assertEquals("WiBeat", mDeviceInfo.getName());
        assertEquals(1000, mDeviceInfo.getAdvertisingInterval());
        assertEquals(-4, mDeviceInfo.getRadioTXPower());
        assertEquals(-18, mDeviceInfo.getAdvertisingTXPower());
        assertEquals(StandInBeacon.LOCKED, mDeviceInfo.getLockState());
        assertEquals(87, mDeviceInfo.getDeviceStatus().getBatteryLevel());
        assertEquals(4, mDeviceInfo.getDeviceCapabilities().getMaxSupportedTotalSlots());
        assertArrayEquals(mBeacon.value(CALIBRATED_TX_POWER_LEVELS), mDeviceInfo.getCalibratedTXPowerLevels());
        assertArrayEquals(mBeacon.value(PUBLIC_ECDH_KEY), mDeviceInfo.getECDHKey());
        assertArrayEquals(mBeacon.value(EID_IDENTITY_KEY), mDeviceInfo.getEIDIdentityKey());
        assertEquals(0x1234, mDeviceInfo.getDeviceId());
        assertEquals(1, mDeviceInfo.getNetworkId());
        assertEquals(EddystoneAdvertisingType.UID, mDeviceInfo.getADVSlotData().getAdvertisingType());
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void typedWritesReachTheBeaconEncoded() {
        connect();
        mConnection.writeMajor(2001, this);
        settle();
        assertEquals(Arrays.asList("ERROR_WRITE MAJOR"), mEvents);
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03}, mBeacon.value(MAJOR));

        mEvents.clear();
        java.util.UUID uuid = java.util.UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        byte[] levels = {-80, -76, -70, -66, -62, -58, -54, -50};
        // All thirteen writes are queued without a settle. They run and report in the order they
        // were queued, after the unlock.
        mConnection.writeUnlockWithDefaultKey(this);
        mConnection.writeMajor(2001, this);
        mConnection.writeMinor(513, this);
        mConnection.writeUUID(uuid, this);
        mConnection.writeCalibratedTxPowerLevels(levels, this);
        mConnection.writeRadioTXPower(-12, this);
        mConnection.writeAdvertisedTXPower(-21, this);
        mConnection.writeAdvertisingInterval(500, this);
        mConnection.writeActiveSlot(2, this);
        mConnection.writeOperationMode(OperationMode.I_BEACON, this);
        mConnection.writeButtonBlock(true, this);
        mConnection.writeLedTest(true, this);
        mConnection.writeRemainConnectable(false, this);
        settle();

        assertEquals(Arrays.asList("wrote UNLOCK", "wrote MAJOR", "wrote MINOR", "wrote UUID", "wrote CALIBRATED_TX_POWER_LEVELS",
                "wrote RADIO_TX_POWER", "wrote ADVERTISED_TX_POWER", "wrote ADVERTISING_INTERVAL", "wrote ACTIVE_SLOT",
                "wrote STATUS", "wrote STATUS", "wrote STATUS", "wrote REMAIN_CONNECTABLE"), mEvents);
        // 2001 is 0x07D1, stored low byte first. Minor 513 is 0x0201, stored as 01 02.
        assertArrayEquals(new byte[]{(byte) 0xD1, 0x07}, mBeacon.value(MAJOR));
        assertArrayEquals(new byte[]{0x01, 0x02}, mBeacon.value(MINOR));
        assertArrayEquals(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF}, mBeacon.value(WiBeatCharacteristicType.UUID));
        assertArrayEquals(levels, mBeacon.value(CALIBRATED_TX_POWER_LEVELS));
        assertArrayEquals(new byte[]{-12}, mBeacon.value(RADIO_TX_POWER));
        assertArrayEquals(new byte[]{-21}, mBeacon.value(ADVERTISED_TX_POWER));
        // The interval is stored high byte first, the other way round from major and minor: 500 is
        // 0x01F4.
        assertArrayEquals(new byte[]{0x01, (byte) 0xF4}, mBeacon.value(ADVERTISING_INTERVAL));
        assertArrayEquals(new byte[]{2}, mBeacon.value(ACTIVE_SLOT));
        // The three STATUS writes all land in the one status value. It keeps the battery level 87
        // and also holds the mode, button lock and LED test written above.
        assertArrayEquals(new byte[]{1, 1, 87, 1}, mBeacon.value(STATUS));
        assertArrayEquals(new byte[]{0}, mBeacon.value(REMAIN_CONNECTABLE));

        mConnection.writeFactoryReset(this);
        settle();
        // The reset is the fourteenth event, index 13, after the thirteen above. MAJOR goes back
        // to 1000 and the beacon is locked again.
        assertEquals("wrote FACTORY_RESET", mEvents.get(13));
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03}, mBeacon.value(MAJOR));
        assertArrayEquals(new byte[]{StandInBeacon.LOCKED}, mBeacon.value(LOCK_STATE));
    }

    @Test
    public void lockAndUnlockWithTheKeys() {
        connect();
        byte[] defaultKey = KeyGenerator.generateKey(MAC.toLowerCase());
        byte[] newKey = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

        mConnection.writeUnlockWithDefaultKey(this);
        settle();
        assertArrayEquals(new byte[]{StandInBeacon.UNLOCKED}, mBeacon.value(LOCK_STATE));

        // writeLock takes the new key first and the key it replaces second, then leaves the beacon
        // locked.
        mConnection.writeLock(newKey, defaultKey, this);
        settle();
        assertArrayEquals(new byte[]{StandInBeacon.LOCKED}, mBeacon.value(LOCK_STATE));

        // the old key no longer opens it
        mConnection.writeUnlockWithDefaultKey(this);
        settle();
        assertArrayEquals(new byte[]{StandInBeacon.LOCKED}, mBeacon.value(LOCK_STATE));
        // After the re-key, the default-key unlock reports ERROR_WRITE UNLOCK and the beacon stays
        // locked.
        assertEquals(Arrays.asList("wrote UNLOCK", "wrote LOCK_STATE", "ERROR_WRITE UNLOCK"), mEvents);

        mConnection.writeUnlock(newKey, this);
        settle();
        assertArrayEquals(new byte[]{StandInBeacon.UNLOCKED}, mBeacon.value(LOCK_STATE));

        // The lock and the unlock are queued back to back and run in that order, as the last two
        // events show.
        mConnection.writeLock(new byte[16], newKey, this);
        mConnection.writeUnlockWithEmptyKey(this);
        settle();
        assertArrayEquals(new byte[]{StandInBeacon.UNLOCKED}, mBeacon.value(LOCK_STATE));
        assertEquals(Arrays.asList("wrote UNLOCK", "wrote LOCK_STATE", "ERROR_WRITE UNLOCK",
                "wrote UNLOCK", "wrote LOCK_STATE", "wrote UNLOCK"), mEvents);
    }

    @Test
    public void eddystoneSlotReadsBackWhatWasWritten() {
        connect();
        mConnection.writeUnlockWithDefaultKey(this);
        mConnection.writeActiveSlot(1, this);
        byte[] namespace = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        byte[] instance = {20, 21, 22, 23, 24, 25};
        // The UID goes into the slot chosen just before with writeActiveSlot. The read after it
        // returns that slot, with the advertised TX power of -18.
        mConnection.writeUIDAdvDataToActiveSlot(new EddystoneUID(namespace, instance), this);
        mConnection.readADVDataSlot(this);
        settle();
        EddystoneUIDSlotData uid = (EddystoneUIDSlotData) mReads.get(ADV_SLOT_DATA).getADVSlotData();
        assertEquals(EddystoneAdvertisingType.UID, uid.getAdvertisingType());
        assertEquals(-18, uid.getTxPower());
        assertArrayEquals(namespace, uid.getNamespace());
        assertArrayEquals(instance, uid.getInstance());

        mConnection.writeURLAdvDataToActiveSlot("https://telecom.net", this);
        mConnection.readADVDataSlot(this);
        settle();
        EddystoneURLSlotData url = (EddystoneURLSlotData) mReads.get(ADV_SLOT_DATA).getADVSlotData();
        assertEquals(-18, url.getTxPower());
        assertEquals("https://telecom.net", url.getURL());

        byte[] identityKey = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        mConnection.writeEIDAdvDataToActiveSlot(identityKey, (byte) 10, this);
        mConnection.readADVDataSlot(this);
        settle();
        EddystoneEIDSlotData eid = (EddystoneEIDSlotData) mReads.get(ADV_SLOT_DATA).getADVSlotData();
        assertEquals(10, eid.getExponent());
        assertEquals(StandInBeacon.EID_CLOCK_SECONDS, eid.getClockValue());

        mConnection.writeTLMAdvDataToActiveSlot(this);
        mConnection.readADVDataSlot(this);
        settle();
        // Every write in this test succeeded, checked only after all four slot writes. On failure
        // the message lists the events.
        assertTrue(mEvents.toString(), mEvents.stream().allMatch(event -> event.startsWith("wrote")));
        EddystoneTLMSlotData tlm = (EddystoneTLMSlotData) mReads.get(ADV_SLOT_DATA).getADVSlotData();
        assertEquals(0, tlm.getVersion());
        assertEquals(3000, tlm.getBatteryVoltage());
        assertEquals(12345, tlm.getAdvertisingPDUCount());
        assertEquals(3600000, tlm.getTimeSincePowerOn());
        // 0x1980 in 8.8 fixed point
        assertEquals(25.5f, tlm.getTemperature(), 0.001f);
    }

    /**
     * Connects and clears the "connect" event, so later checks see only the events of the step
     * under test.
     */
    private void connect() {
        mConnection.connect();
        settle();
        assertEquals(Arrays.asList("connect"), mEvents);
        mEvents.clear();
    }

    /**
     * Lets the beacon answer and the SDK's handler deliver (writes report after 100 ms each).
     */
    private static void settle() {
        // Five seconds of looper time lets every queued request finish even with 100 ms per write:
        // the thirteen writes above need about 1.3 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Override
    public void onConnect() {
        mEvents.add("connect");
    }

    @Override
    public void onDisconnect() {
        mEvents.add("disconnect");
    }

    @Override
    public void onError(WiBeatError error) {
        mEvents.add(error.name());
    }

    @Override
    public void onSuccess(WiBeatCharacteristic characteristic) {
        // Read results go into mReads by type. Write results below go into mEvents by name.
        mReads.put(characteristic.getType(), characteristic);
    }

    @Override
    public void onSuccess(WiBeatCharacteristicType characteristicType) {
        mEvents.add("wrote " + characteristicType);
    }

    @Override
    public void onError(WiBeatError error, WiBeatCharacteristicType characteristicType) {
        // Written as "<error> <type>", for example "ERROR_CONNECTION_CLOSED MAJOR".
        mEvents.add(error + " " + characteristicType);
    }

    @Override
    public void onSuccess(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }
}
