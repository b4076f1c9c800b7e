package com.quasavia.wibeat.sdk.monitoring.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quasavia.wibeat.sdk.utils.Log;

/**
 * Ресивер внутреннего бродкаста о перезапуске сервиса сканирования. Только логирует получение.
 */
public class RecreateServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * This runs on the main thread, as all BroadcastReceiver callbacks do. Logging is its only
     * effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RecreateReceiver", "onReceive");
    }
}
