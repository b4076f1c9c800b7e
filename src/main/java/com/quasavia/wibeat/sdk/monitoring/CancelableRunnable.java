/*
 * Runs cancelableRun only if cancel() has not been called first; the volatile flag lets another
 * thread cancel it.
 */
package com.quasavia.wibeat.sdk.monitoring;

public abstract class CancelableRunnable implements Runnable {
    private volatile boolean mCanceled = false;

    @Override
    public void run() {
        if (!mCanceled) cancelableRun();
    }

    public void cancel() {
        mCanceled = true;
    }

    public abstract void cancelableRun();
}
