/*
 * Records that a rule's notification was opened. It stores a local view statistic first, then
 * reports the view to the CMS when a network is connected or connecting. A null response, an error
 * status or an IOException is only logged, and the report is not retried. The rule arrives as a
 * parcelable extra under AdvertisingNotificationManager.RULE_KEY.
 */
package com.quasavia.wibeat.sdk.cloud.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.SDKCmsClient;
import com.quasavia.wibeat.sdk.cloud.model.APIError;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IViewStatisticDAO;
import com.quasavia.wibeat.sdk.database.model.RuleStatistic;
import com.quasavia.wibeat.sdk.utils.ErrorUtils;
import com.quasavia.wibeat.sdk.utils.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class AnalyticsIntentService extends IntentService {
    private static final String TAG = AnalyticsIntentService.class.getSimpleName();

    private SDKCmsClient mClient;

    public AnalyticsIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is created once per service instance and reused for every intent that
        // instance handles.
        mClient = CmsClientFactory.createSDKCmsClient(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CMSRule rule = intent.getParcelableExtra(AdvertisingNotificationManager.RULE_KEY);
        // The statistic is saved before the connectivity check, so views are recorded locally even
        // when offline.
        saveViewStatistic(rule);
        if (!isConnectedToInternet()) {
            Log.d(TAG, "Send view event. No internet connection");
            QuasaviaSDK.getLogger().warning("Can't send view:" + rule.getRule() + ". No internet");
            return;
        }
        try {
            Response<ResponseBody> response = mClient.sendView(rule.getRule());
            if (response == null) {
                Log.d(TAG, "Failure sending view event. Null response");
                QuasaviaSDK.getLogger().error("Sent view fail:" + rule.getRule() + " error: Null response");
            } else if (response.isSuccessful()) {
                Log.d(TAG, "Success sending view event");
                QuasaviaSDK.getLogger().info("Sent view successful:" + rule.getRule());
            } else {
                APIError error = ErrorUtils.parseError(response);
                Log.d(TAG, "Failure sending view event: " + error);
                QuasaviaSDK.getLogger().error("Sent view fail:" + rule.getRule() + " error:" + error);
            }
        } catch (IOException e) {
            Log.d(TAG, "Failure sending view event: " + e.getMessage());
            QuasaviaSDK.getLogger().error("Sent view fail:" + rule.getRule() + " error:" + e);
        }
    }

    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void saveViewStatistic(CMSRule rule) {
        if (rule != null) {
            try (SQLiteDatabaseWrapper db = QuasaviaSDK.getDatabase()) {
                IViewStatisticDAO viewStatisticDAO = DAOFactory.createViewStatisticDAO(db);
                // The timestamp is stored in whole seconds: 5250 ms becomes 5.
                RuleStatistic viewStatistic = new RuleStatistic(rule.getRule(), System.currentTimeMillis() / 1000);
                viewStatisticDAO.insert(viewStatistic);
            } catch (SQLiteException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

}
