/*
 * Uploads stored proximity analytics to the CMS in one batch. On each intent it first prunes old
 * events and trims the store to its limits, and this happens even when offline. It then fetches
 * all remaining events, sends them, and deletes them after a successful response. The client is
 * created only if the SDK was initialized when the service was created; otherwise each intent does
 * nothing.
 */
package com.quasavia.wibeat.sdk.cloud.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.SDKCmsClient;
import com.quasavia.wibeat.sdk.cloud.model.APIError;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IProximityAnalyticsDAO;
import com.quasavia.wibeat.sdk.database.model.ProximityAnalytic;
import com.quasavia.wibeat.sdk.utils.ErrorUtils;
import com.quasavia.wibeat.sdk.utils.Log;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ProximityAnalyticsIntentService extends IntentService {
    private static final String TAG = ProximityAnalyticsIntentService.class.getSimpleName();

    private SDKCmsClient mClient;

    public ProximityAnalyticsIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the SDK is not initialized at this point, mClient stays null for the lifetime of this
        // instance.
        if (QuasaviaSDK.isInitialized()) {
            mClient = CmsClientFactory.createSDKCmsClient(this);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (mClient != null) {
            // Try-with-resources closes the database wrapper on every exit, including the early
            // returns below.
            try (SQLiteDatabaseWrapper db = QuasaviaSDK.getDatabase()) {
                IProximityAnalyticsDAO proximityAnalyticsDAO = DAOFactory.createProximityAnalyticsDAO(db);
                // Pruning runs before the connectivity check, so the store stays bounded while the
                // device is offline.
                proximityAnalyticsDAO.deleteOldEvents();
                proximityAnalyticsDAO.deleteToLimits();
                if (!isConnectedToInternet()) {
                    Log.d(TAG, "No internet connection");
                    return;
                }
                List<ProximityAnalytic> proximityAnalyticsList = proximityAnalyticsDAO.fetchAll();
                // An empty store sends no request.
                if (proximityAnalyticsList.isEmpty()) {
                    Log.d(TAG, "No proximity analytics");
                    return;
                }
                try {
                    // All events fetched are sent in a single request.
                    Response<ResponseBody> response = mClient.sendProximityAnalytics(proximityAnalyticsList);
                    if (response == null) {
                        Log.d(TAG, "Failure sending proximity analytics. Null response");
                    } else if (response.isSuccessful()) {
                        Log.d(TAG, "Success sending proximity analytics");
                        // The sent events are cleared only after a successful response, so one
                        // stored meanwhile stays. On a null response, an error status or an
                        // IOException they stay stored for the next run, subject to pruning.
                        for (ProximityAnalytic proximityAnalytic : proximityAnalyticsList) {
                            proximityAnalyticsDAO.delete(proximityAnalytic);
                        }
                    } else {
                        APIError error = ErrorUtils.parseError(response);
                        Log.d(TAG, "Failure sending proximity analytics: " + error);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Failure sending proximity analytics: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A network that is only connecting counts as connected, so the upload can still fail with an
     * IOException, which leaves the events stored.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
