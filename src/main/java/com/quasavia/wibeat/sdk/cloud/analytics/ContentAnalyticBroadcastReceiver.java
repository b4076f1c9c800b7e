/*
 * Handles the opening of an advertising notification. It logs the rule, starts
 * AnalyticsIntentService with the same rule, and launches the Intent stored under INTENT_KEY.
 * Below Android M it also broadcasts DELETE_NOTIFICATION_EVENT with the rule id as the
 * notification id.
 */
package com.quasavia.wibeat.sdk.cloud.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.utils.Log;

public class ContentAnalyticBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ContentAnalyticBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        CMSRule rule = intent.getParcelableExtra(AdvertisingNotificationManager.RULE_KEY);
        Log.d(TAG, "Receive:" + rule);
        QuasaviaSDK.getLogger().info("Rule " + rule.getRule() + " was opened");

        Intent viewIntentService = new Intent(context, AnalyticsIntentService.class);
        viewIntentService.putExtra(AdvertisingNotificationManager.RULE_KEY, rule);
        // The view is reported by the service because a receiver's onReceive runs on the main
        // thread and should not block on database or network work.
        context.startService(viewIntentService);

        Intent openLinkIntent = intent.getParcelableExtra(AdvertisingNotificationManager.INTENT_KEY);
        context.startActivity(openLinkIntent);

        // On Android M and above no delete broadcast is sent from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent deleteNotificationBroadcast = new Intent(AdvertisingNotificationManager.DELETE_NOTIFICATION_EVENT);
            deleteNotificationBroadcast.putExtra(AdvertisingNotificationManager.NOTIFICATION_ID_KEY, rule.getRule());
            context.sendBroadcast(deleteNotificationBroadcast);
        }
    }
}
