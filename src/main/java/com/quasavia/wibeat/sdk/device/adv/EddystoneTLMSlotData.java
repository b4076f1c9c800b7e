package com.quasavia.wibeat.sdk.device.adv;

import com.quasavia.wibeat.sdk.device.EddystoneAdvertisingType;

/**
 * TLM data
 */
public class EddystoneTLMSlotData extends EddystoneADVSlotData {
    /**
     * v0: 0x00
     */
    private byte mVersion;

    /**
     * Battery voltage. It is the unit of 1/1000 of V.
     */
    private int mBatteryVoltage;

    /**
     * Beacon temperature. Represented as a signed 8.8 fixed-point notation.
     * Temperature in degree Celcius [Celcius]=[8.8Notation]/256.0.
     * This is a fixed point format. The most-significant byte is the magnitude of
     * the temperature. The second byte is the fractional part of the temperature.
     */
    private float mTemperature;

    /**
     * Advertising PDU count. Represents the total number of advertisement frames
     * (TLM frames, all types are counted globaly) sent since the last power boot of
     * the beacon.
     */
    private int mAdvertisingPDUCount;

    /**
     * Time since power-on. This is represented by a 32-bit unsigned integer,
     * where each bit represents 0.1 seconds, for a maximum range of 13 years.
     * The beacon will save this field to non-volatile memory every 4 hours, trying
     * to maintain an accurate count even after a reset. the counter will be
     * interpolated based on its state at the last safe and the time since then. This
     * counter will be reset to zero in the case of battery replacement.
     */
    private long mTimeSincePowerOn;

    /**
     * @param advertisingType     the ADV slot type
     * @param version             version
     * @param batteryVoltage      battery voltage in mV
     * @param temperature         Temperature in degree Celsius [Celsius]=[8.8Notation]/256.0.
     *                            This is a fixed point format. The most-significant byte is the magnitude of
     *                            the temperature. The second byte is the fractional part of the temperature
     * @param advertisingPDUCount advertising frame counter
     * @param timeSincePowerOn    time since power-on in milliseconds
     */
    public EddystoneTLMSlotData(EddystoneAdvertisingType advertisingType, byte version, int batteryVoltage, float temperature, int advertisingPDUCount, long timeSincePowerOn) {
        // Nothing is validated here. timeSincePowerOn must already be in milliseconds; the parser
        // multiplies the raw 0.1 s count by 100 before calling. This class receives temperature as
        // a float, not as raw bytes.
        super(advertisingType);
        mVersion = version;
        mBatteryVoltage = batteryVoltage;
        mTemperature = temperature;
        mAdvertisingPDUCount = advertisingPDUCount;
        mTimeSincePowerOn = timeSincePowerOn;
    }

    /**
     * Get the TLM version
     *
     * @return the TLM version
     */
    public byte getVersion() {
        return mVersion;
    }

    /**
     * Get the device battery voltage
     *
     * @return the device battery voltage in mV
     */
    public int getBatteryVoltage() {
        // Per the field comment the unit is 1/1000 V, so 3000 means 3.0 V.
        return mBatteryVoltage;
    }

    /**
     * Get the device temperature in degree Celsius [Celsius]=[8.8Notation]/256.0.
     * This is a fixed point format. The most-significant byte is the magnitude of
     * the temperature. The second byte is the fractional part of the temperature
     *
     * @return the device temperature in degree Celsius
     */
    public float getTemperature() {
        // Under the 8.8 format described above, a raw value of 0x1980 (6528) stands for 6528 /
        // 256.0 = 25.5 °C.
        return mTemperature;
    }

    /**
     * Get advertising frame counter
     *
     * @return advertising frame counter
     */
    public int getAdvertisingPDUCount() {
        return mAdvertisingPDUCount;
    }

    /**
     * Get time since power-on in milliseconds
     *
     * @return the time that has elapsed since power on in milliseconds
     */
    public long getTimeSincePowerOn() {
        // Milliseconds, not the 0.1 s units carried in the frame; 36000 raw units are returned as
        // 3,600,000.
        return mTimeSincePowerOn;
    }

    @Override
    public String toString() {
        // The advertising type is left out of the string.
        return "EddystoneTLMSlotData{" +
                "mVersion=" + mVersion +
                ", mBatteryVoltage=" + mBatteryVoltage +
                ", mTemperature=" + mTemperature +
                ", mAdvertisingPDUCount=" + mAdvertisingPDUCount +
                ", mTimeSincePowerOn=" + mTimeSincePowerOn +
                '}';
    }
}
