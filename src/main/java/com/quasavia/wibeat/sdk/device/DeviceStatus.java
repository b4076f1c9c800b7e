package com.quasavia.wibeat.sdk.device;

/**
 * Represents the device status information
 */
public class DeviceStatus {
    private OperationMode mOperationMode;
    private boolean mButtonLock;
    private int mBatteryLevel;
    private boolean mLedTest;

    /**
     * Values are held exactly as passed: batteryLevel is not clamped to 0-100 here, and
     * operationMode is not checked for null.
     */
    public DeviceStatus(OperationMode operationMode, boolean buttonLock, int batteryLevel, boolean ledTest) {
        mOperationMode = operationMode;
        mButtonLock = buttonLock;
        mBatteryLevel = batteryLevel;
        mLedTest = ledTest;
    }

    /**
     * Get the device operation mode
     *
     * @return {@link OperationMode}
     */
    public OperationMode getOperationMode() {
        return mOperationMode;
    }

    /**
     * Get the device button lock status
     *
     * @return true - button lock is active, false - button lock is disabled
     */
    public boolean isButtonLock() {
        return mButtonLock;
    }

    /**
     * Get the device battery level in %
     *
     * @return the device battery level
     */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Get the the event when the "led test" has been run
     *
     * @return true - the device has been run "led test", false - the device has been not run "led test"
     */
    public boolean isLedTest() {
        return mLedTest;
    }

    @Override
    public String toString() {
        // Enum constants print by name, so the mode shows as, for example, HYBRID; a null mode
        // prints as null.
        return "DeviceStatus{" +
                "mOperationMode=" + mOperationMode +
                ", mButtonLock=" + mButtonLock +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mLedTest=" + mLedTest +
                '}';
    }
}
