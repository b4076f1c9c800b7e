package com.quasavia.wibeat.sdk.rtls;

public abstract class LevenbergMarquardtWrapper {
    static {
        System.loadLibrary("quasavia_sdk_native");
    }

    /**
     * Callers read initialXY back as the solved position once this returns.
     */
    public static native void multilateration(double[] px, double[] py, double[] dist, int count, double[] initialXY);
}
