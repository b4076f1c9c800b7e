/*
 * Talks to the CMS REST API through a Retrofit service whose OkHttp client uses this class as its
 * own interceptor. Each request to the configured host passes through intercept, which adds a
 * bearer token and, where the path holds the cookie placeholder segment, puts a cookie id in its
 * place. It fetches the token or cookie when none is stored, and it refreshes one and resends once
 * after a 401 or a 404. Token and cookie fetches are serialized by static locks and stored in
 * CredentialsManager. Usage calls are recorded in mUsageRequests so that intercept can mark their
 * rules used and cancel their notifications after a successful response.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.analytics.AdvertisingNotificationManager;
import com.quasavia.wibeat.sdk.cloud.model.APIError;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Category;
import com.quasavia.wibeat.sdk.cloud.model.Contents;
import com.quasavia.wibeat.sdk.cloud.model.QuasaviaConverterFactory;
import com.quasavia.wibeat.sdk.cloud.model.ProximityAnalytics;
import com.quasavia.wibeat.sdk.cloud.model.Venue;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IRuleDAO;
import com.quasavia.wibeat.sdk.database.model.ProximityAnalytic;
import com.quasavia.wibeat.sdk.utils.ErrorUtils;
import com.quasavia.wibeat.sdk.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

class CmsClient implements SDKCmsClient, ApplicationCmsClient, Interceptor {
    private static final String TAG = CmsClient.class.getSimpleName();
    private static final String BASE_URL_FORMAT = "https://%s/api/";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String ACCESS_TOKEN_GRANT_TYPE = "client_credentials";
    /**
     * Literal path segment that intercept replaces with the cookie id; a request whose path
     * contains it needs a cookie before it is sent.
     */
    private static final String COOKIE_ID_MASK = "{cookieId}";
    private static final int UNAUTHORIZED_CODE = 401;
    private static final int NOT_FOUND_CODE = 404;
    /**
     * Static, so token and cookie fetches are serialized across all CmsClient instances in the
     * process, including copies made by the factory.
     */
    private static final Lock sCookieLock = new ReentrantLock();
    private static final Lock sTokenLock = new ReentrantLock();
    /**
     * Server host read from QuasaviaSDK in initClient; intercept adds credentials only to requests
     * for exactly this host.
     */
    private String mHost;
    private Context mAppContext;
    private CredentialsManager mCredentialsManager;
    /**
     * Retrofit service built in initClient; every public call is made through it and so passes
     * through intercept.
     */
    private QuasaviaService mService;
    /**
     * Links a pending usage request to its rule ids, so updateUsage can mark those rules used once
     * the server accepts the request. The key is the request Retrofit built, which is matched
     * against the request intercept receives. An entry is removed only after a successful response
     * and a successful database write. Concurrent, as usage calls are added on the caller's thread
     * and removed on OkHttp's dispatcher threads.
     */
    private Map<Request, int[]> mUsageRequests = new ConcurrentHashMap<>();
    /**
     * Set only while getNewAccessToken runs, so that intercept can recognize the token request by
     * its URL and send it without credentials.
     */
    private Call<AccessToken> mAccessTokenCall;

    /**
     * Needs an initialized SDK because the host, client id and client secret are read from
     * QuasaviaSDK.
     */
    public CmsClient(Context context) throws IllegalStateException {
        // Both checks run before any field is set, so a failed construction leaves no half-built
        // client.
        if (context == null) {
            throw new NullPointerException("Context can`t be null");
        }
        if (!QuasaviaSDK.isInitialized()) {
            throw new IllegalStateException("SDK is not initialized. Please initialize SDK, before using client.");
        }
        // The application context is kept rather than the given one; it is used for the
        // advertising id, local broadcasts and notifications.
        mAppContext = context.getApplicationContext();
        mCredentialsManager = CredentialsManager.getInstance(context);
        initClient();
    }

    /**
     * Builds a fresh client from the same application context; host and credentials are read from
     * QuasaviaSDK again, so the copy uses the current server address.
     */
    public CmsClient(@NonNull CmsClient cmsClient) {
        this(cmsClient.mAppContext);
    }

    /**
     * Runs for each call made through mService, on the thread that executes it. It ensures a
     * token, ensures a cookie if the path needs one, and sends the request. After a 401, or a 404
     * on a cookie path, it refreshes the token or the cookie and resends exactly once. A failed
     * token or cookie fetch returns that fetch's error response in place of the caller's.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request initialRequest = chain.request();
        Response response = null;
        Request request;
        try {

            // The token request passes through this same interceptor. It is sent on unchanged,
            // because otherwise fetching a token would first require a token.
            // Read once: the thread fetching the token clears the field when its call ends.
            Call<AccessToken> accessTokenCall = mAccessTokenCall;
            if (accessTokenCall != null && accessTokenCall.request().url().equals(initialRequest.url())) {
                response = chain.proceed(initialRequest);
                return response;
            }
            // Requests to any other host are sent unchanged, with no Authorization header added.
            if (!initialRequest.url().host().equals(mHost)) {
                response = chain.proceed(initialRequest);
                return response;
            }

            // Check access code
            String accessToken = mCredentialsManager.getAccessToken();
            // No stored token, so one is fetched under the token lock; a non-null pair.first means
            // the fetch failed, and its error becomes this call's response.
            if (accessToken == null) {
                Pair<Response, String> pair = makeAuthorizationRequest(chain);
                if (pair.first != null) {
                    response = pair.first;
                    return response;
                }
                accessToken = pair.second;
            }
            // Check cookie
            String cookie = null;
            int cookiePosition = indexOfCookieInPath(initialRequest);
            // The path carries the placeholder, so a cookie id must be in hand before sending.
            if (cookiePosition != -1) {
                cookie = mCredentialsManager.getCookie();
                if (cookie == null) {
                    Pair<Response, String> pair = makeCookiesRequest(chain);
                    if (pair.first != null) {
                        response = pair.first;
                        return response;
                    }
                    cookie = pair.second;
                }
                request = getAuthorizedRequestWithCookie(initialRequest, accessToken, cookiePosition, cookie);
            } else {
                request = getAuthorizedRequest(initialRequest, accessToken);
            }
            response = chain.proceed(request);

            // Only one retry: a 401 on the resent request is returned to the caller as it is.
            if (response.code() == UNAUTHORIZED_CODE) {
                // The first response is replaced below, so its connection is released first.
                response.close();
                // Cleared first because makeAuthorizationRequest fetches only when no token is
                // stored; without this it would hand back the rejected token.
                mCredentialsManager.clearAccessToken();
                // Create new auth token, for previous cookie
                Pair<Response, String> pair = makeAuthorizationRequest(chain);
                if (pair.first != null) {
                    response = pair.first;
                    return response;
                }
                accessToken = pair.second;
                // Resend request with the new token
                if (cookiePosition != -1) {
                    request = getAuthorizedRequestWithCookie(initialRequest, accessToken, cookiePosition, cookie);
                } else {
                    request = getAuthorizedRequest(initialRequest, accessToken);
                }
                response = chain.proceed(request);
            } else if (response.code() == NOT_FOUND_CODE && cookiePosition != -1) {
                response.close();
                // Cleared so that makeCookiesRequest fetches a new id instead of returning the
                // stored one; the current access token is reused for the resend.
                mCredentialsManager.clearCookies();
                // Create new cookie, for previous auth token
                Pair<Response, String> pair = makeCookiesRequest(chain);
                if (pair.first != null) {
                    response = pair.first;
                    return response;
                }
                cookie = pair.second;
                request = getAuthorizedRequestWithCookie(initialRequest, accessToken, cookiePosition, cookie);
                response = chain.proceed(request);
            }
            // Runs after any retry, so rules are marked used only on the response the caller will
            // receive.
            updateUsage(response, initialRequest);
            return response;
        } finally {
            // response is still null only when an exception left the try block before any send,
            // and then nothing is logged.
            if (response != null) {
                if (response.isSuccessful()) {
                    QuasaviaSDK.getLogger().info("Request successful:" + response.request().url());
                } else {
                    QuasaviaSDK.getLogger().error(response.toString());
                    // Parses a copy of the bytes already buffered in the body, so the body handed
                    // to the caller is not consumed.
                    APIError apiError = ErrorUtils.parseError(response.body().source().buffer().clone());
                    if (apiError != null) {
                        QuasaviaSDK.getLogger().error("Request error:" + apiError);
                    }
                }
            }
        }
    }

    /**
     * Uses the same delivery endpoint as the offer-list variants, but tags the rule with the
     * notification channel.
     */
    @Override
    public Call<ResponseBody> sendDelivery(int ruleId, @NonNull Callback<ResponseBody> callback)  {
        return localSendDelivery(new int[]{ruleId}, ContentStatisticRequestBody.NOTIFICATIONS_CHANNEL, callback);
    }

    /**
     * Blocks the calling thread until the view request completes, via the private array overload.
     */
    @Override
    public retrofit2.Response<ResponseBody> sendView(int ruleId) throws IOException {
        return sendView(new int[]{ruleId});
    }

    /**
     * Blocking variant: executes on the calling thread, unlike the callback overload, which
     * enqueues.
     */
    @Override
    public retrofit2.Response<Contents> getContents() throws IOException {
        Call<Contents> contents = mService.contents();
        return contents.execute();
    }

    @Override
    public Call<ResponseBody> sendDeliveryFromOfferList(int ruleId, @NonNull Callback<ResponseBody> callback) {
        return localSendDelivery(new int[]{ruleId}, ContentStatisticRequestBody.OFFER_LIST_CHANNEL, callback);
    }

    @Override
    public Call<ResponseBody> sendDeliveryFromOfferList(@NonNull int[] ruleIds, @NonNull Callback<ResponseBody> callback) {
        return localSendDelivery(ruleIds, ContentStatisticRequestBody.OFFER_LIST_CHANNEL, callback);
    }

    @Override
    public Call<ResponseBody> sendViewFromOfferList(int ruleId, @NonNull Callback<ResponseBody> callback) {
        return localSendView(new int[]{ruleId}, ContentStatisticRequestBody.OFFER_LIST_CHANNEL, callback);
    }

    @Override
    public Call<ResponseBody> sendViewFromOfferList(@NonNull int[] ruleIds, @NonNull Callback<ResponseBody> callback) {
        return localSendView(ruleIds, ContentStatisticRequestBody.OFFER_LIST_CHANNEL, callback);
    }

    @Override
    public Call<ResponseBody> sendUsageFromOfferList(int ruleId, @NonNull Callback<ResponseBody> callback) {
        return localSendUsage(new int[]{ruleId}, ContentStatisticRequestBody.OFFER_LIST_CHANNEL, callback);
    }

    @Override
    public Call<ResponseBody> sendUsageFromOfferList(@NonNull int[] ruleIds, @NonNull Callback<ResponseBody> callback) {
        return localSendUsage(ruleIds, ContentStatisticRequestBody.OFFER_LIST_CHANNEL, callback);
    }

    @Override
    public Call<Contents> getContents(@NonNull Callback<Contents> callback) {
        Call<Contents> contents = mService.contents();
        contents.enqueue(callback);
        return contents;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one; the handler and callback are passed to the RuleThread started here.
     */
    @Override
    public void getRulesCache(@NonNull CacheCallback<List<CMSRule>> callback) {
        Handler handler = new Handler();
        new RuleThread(handler, callback).start();
    }

    @Override
    public Call<List<WiBeat>> getDevices(@NonNull Callback<List<WiBeat>> callback) {
        Call<List<WiBeat>> devices = mService.devices();
        devices.enqueue(callback);
        return devices;
    }

    @Override
    public Call<Venue> getVenue(@NonNull Callback<Venue> callback) {
        Call<Venue> locations = mService.locations();
        locations.enqueue(callback);
        return locations;
    }

    @Override
    public Call<List<Category>> getCategories(@NonNull Callback<List<Category>> callback) {
        Call<List<Category>> categories = mService.categories();
        categories.enqueue(callback);
        return categories;
    }

    /**
     * Sends the analytics object as given and blocks until the response arrives.
     */
    @Override
    public retrofit2.Response<ResponseBody> sendProximityAnalytics(@NonNull ProximityAnalytics proximityAnalytics) throws IOException {
        Call<ResponseBody> call = mService.proximityAnalytics(proximityAnalytics);
        return call.execute();
    }

    /**
     * Builds a CSV with a fixed header and one quoted row per entry: MAC, WiBeat id, the event
     * name for the from/to zone change, and timestamp. An empty list sends only the header row.
     */
    @Override
    public retrofit2.Response<ResponseBody> sendProximityAnalytics(@NonNull List<ProximityAnalytic> analytics) throws IOException {
        StringBuilder stringBuilder = new StringBuilder("\"mac\",\"wi_beat_id\",\"event\",\"timestamp\"\n");
        for (ProximityAnalytic proximityAnalytic : analytics) {
            // Locale.US keeps %d as plain ASCII digits whatever the device locale is.
            stringBuilder.append(
                    String.format(Locale.US, "\"%s\",\"%d\",\"%s\",\"%d\"\n",
                    proximityAnalytic.getWiBeatMac(),
                    proximityAnalytic.getWiBeatId(),
                    CMSRule.Event.event(proximityAnalytic.getFromZone(), proximityAnalytic.getToZone()).getEventName(),
                    proximityAnalytic.getTimestamp()));
        }
        String content = stringBuilder.toString();
        QuasaviaSDK.getLogger().debug("Send proximity: " + content);
        RequestBody postBody = RequestBody.create(MediaType.parse("text/csv"), content);

        Call<ResponseBody> call = mService.proximityAnalytics(postBody);
        return call.execute();
    }

    /**
     * Always uses the notification channel; offer-list views go through localSendView instead.
     */
    private retrofit2.Response<ResponseBody> sendView(@NonNull int[] ruleIds) throws IOException {
        ContentStatisticRequestBody requestBody = new ContentStatisticRequestBody(ruleIds, ContentStatisticRequestBody.NOTIFICATIONS_CHANNEL);
        Call<ResponseBody> call = mService.contentView(requestBody);
        return call.execute();
    }

    private Call<ResponseBody> localSendDelivery(int[] ruleIds, String chanel, Callback<ResponseBody> callback) {
        ContentStatisticRequestBody requestBody = new ContentStatisticRequestBody(ruleIds, chanel);
        Call<ResponseBody> call = mService.contentDelivery(requestBody);
        call.enqueue(callback);
        return call;
    }

    private Call<ResponseBody> localSendView(int[] ruleIds, String chanel, Callback<ResponseBody> callback) {
        ContentStatisticRequestBody requestBody = new ContentStatisticRequestBody(ruleIds, chanel);
        Call<ResponseBody> call = mService.contentView(requestBody);
        call.enqueue(callback);
        return call;
    }

    private Call<ResponseBody> localSendUsage(int[] ruleIds, String chanel, Callback<ResponseBody> callback) {
        ContentStatisticRequestBody requestBody = new ContentStatisticRequestBody(ruleIds, chanel);
        Call<ResponseBody> call = mService.contentUsage(requestBody);
        // Recorded before enqueue, so the entry already exists when intercept sees the request on
        // a dispatcher thread.
        mUsageRequests.put(call.request(), ruleIds);
        call.enqueue(callback);
        return call;
    }

    private void initClient() {
        // Added as an application interceptor, so every call made by mService, including the token
        // and cookie requests, runs through intercept.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(this)
                .build();
        mHost = QuasaviaSDK.getServerAddress();
        // Base URL is https, then the host, then the api path segment.
        final String BASE_URL = String.format(BASE_URL_FORMAT, mHost);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(QuasaviaConverterFactory.create())
                .build();

        mService = retrofit.create(QuasaviaService.class);
    }

    /**
     * Returns null when Play services returns no info or throws, and the cookie request is then
     * built with a null advertising id.
     */
    private String getAdvertisingId() {
        String advertisingId;
        try {
            AdvertisingIdClient.Info adInfo
                    = AdvertisingIdClient.getAdvertisingIdInfo(mAppContext);
            if (adInfo == null) {
                return null;
            }
            advertisingId = adInfo.getId();
        } catch (IOException
                | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException ignored) {
            advertisingId = null;
        }
        return advertisingId;
    }

    /**
     * Returns the index of the first path segment equal to the placeholder, or -1 if none matches;
     * for example, segments [api, users, {cookieId}, rules] give 2.
     */
    private int indexOfCookieInPath(@NonNull Request request) {
        List<String> pathSegments = request.url().pathSegments();
        for (int i = 0;i < pathSegments.size();i++) {
            if (COOKIE_ID_MASK.equals(pathSegments.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Acts only when localSendUsage registered the request and the final response is successful.
     * On a SQLiteException the entry stays in the map and no broadcast is sent, but the
     * notifications are still cancelled.
     */
    private void updateUsage(final Response response, Request request) {
        if (mUsageRequests.containsKey(request) && response.isSuccessful()) {
            int[] ruleIds = mUsageRequests.get(request);
            // Try-with-resources closes the database wrapper once the rules are written.
            try (SQLiteDatabaseWrapper db = QuasaviaSDK.getDatabase()) {
                IRuleDAO ruleDAO = DAOFactory.createRuleDAO(db);
                ruleDAO.setRulesToUsed(ruleIds);
                mUsageRequests.remove(request);

                Intent intent = new Intent(AdvertisingNotificationManager.USAGE_NOTIFICATION_EVENT);
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            } catch (SQLiteException e) {
                Log.d(TAG, "Can`t open DB " + e.getMessage());
            }
            cancelNotifications(ruleIds);
        }
    }

    /**
     * Make access token request
     * @param chain
     * @return Pair<Response, Token>:<br/>
     * If Response not null => Some error token code<br/>
     * else Token: Return access token
     * @throws IOException
     */
    private Pair<Response, String> makeAuthorizationRequest(Chain chain) throws IOException {
        Response response;
        Log.d(TAG, "Try lock authorization request");
        sTokenLock.lock();
        Log.d(TAG, "Lock authorization request");
        try {
            // Checked again after taking the lock, so threads that waited while another thread
            // fetched reuse the saved token instead of fetching again.
            String accessToken = mCredentialsManager.getAccessToken();
            if (accessToken == null) {
                Log.d(TAG, "Get access token");
                String clientId = QuasaviaSDK.getClientId();
                String clientSecret = QuasaviaSDK.getClientSecret();
                // Executed synchronously while the lock is held; the token call goes back through
                // intercept and is passed through unchanged.
                retrofit2.Response<AccessToken> tokenResponse = getNewAccessToken(clientId, clientSecret);
                if (tokenResponse.body() != null) {
                    accessToken = tokenResponse.body().getAccessToken();
                    mCredentialsManager.saveAccessToken(accessToken,clientId, clientSecret);
                } else {
                    Log.d(TAG, "Access token error");
                    response = tokenResponse.raw();
                    // Wraps the failed token response so that it answers the caller's own request,
                    // carrying the token endpoint's protocol, status, message and error body.
                    Response res = new Response.Builder()
                            .request(chain.request())
                            .protocol(response.protocol())
                            .body(tokenResponse.errorBody())
                            .code(response.code())
                            .message(response.message())
                            .build();
                    return new Pair<>(res, null);
                }
            }
            return new Pair<>(null, accessToken);
        } finally {
            Log.d(TAG, "Unlock authorization request");
            sTokenLock.unlock();
        }
    }

    /**
     * Make cookie request
     * @param chain
     * @return Pair<Response, Cookie>:<br/>
     * If Response not null => Some error cookie code<br/>
     * else Cookie: Return cookie
     * @throws IOException
     */
    private Pair<Response, String> makeCookiesRequest(Chain chain) throws IOException {
        Response response;
        Log.d(TAG, "Try lock cookies request");
        sCookieLock.lock();
        Log.d(TAG, "Lock cookies request");
        try {
            // Same double check as for the token, under sCookieLock. The body is built from the
            // advertising id and the SDK info in CredentialsManager, and that info is saved
            // together with the returned id.
            String cookieId = mCredentialsManager.getCookie();
            if (cookieId == null) {
                Log.d(TAG, "Get cookie");
                CredentialsManager.SDKInfo sdkInfo = mCredentialsManager.getSDKInfoForCookies();
                CookieRequestBody requestBody = new CookieRequestBody(
                    getAdvertisingId(), sdkInfo.thirdPartyID,
                    sdkInfo.birthdate, sdkInfo.gender,
                    sdkInfo.segments.toArray(new String[sdkInfo.segments.size()])
                );
                Call<Cookie> cookieRequest = mService.cookies(requestBody);
                retrofit2.Response<Cookie> cookieResponse = cookieRequest.execute();
                if (cookieResponse.body() != null) {
                    cookieId = cookieResponse.body().getCookieId();
                    mCredentialsManager.saveCookie(cookieId, sdkInfo);
                } else {
                    Log.d(TAG, "Cookie error");
                    response = cookieResponse.raw();
                    Response res = new Response.Builder()
                        .request(chain.request())
                        .protocol(response.protocol())
                        .body(cookieResponse.errorBody())
                        .code(response.code())
                        .message(response.message())
                        .build();
                    return new Pair<>(res, null);
                }
            }
            return new Pair<>(null, cookieId);
        } finally {
            Log.d(TAG, "Unlock cookie request");
            sCookieLock.unlock();
        }
    }

    /**
     * header() replaces any Authorization header already on the request rather than adding a
     * second one.
     */
    private Request getAuthorizedRequest(Request request, String accessToken) {
        Request.Builder builder= request.newBuilder()
                .header(AUTHORIZATION_HEADER, "Bearer " + accessToken);
        return builder.build();
    }

    /**
     * Replaces the placeholder segment at position with the cookie id; for example, index 2 of
     * [api, users, {cookieId}, rules] becomes the id, and the rest of the URL is kept.
     */
    private Request getAuthorizedRequestWithCookie(Request request, String accessToken, int position, String cookie) {
        Request.Builder builder= request.newBuilder()
                .header(AUTHORIZATION_HEADER, "Bearer " + accessToken);
        builder.url(request.url().newBuilder().setPathSegment(position, cookie).build());
        return builder.build();
    }

    /**
     * Publishes the call in mAccessTokenCall while it runs so that intercept passes it through;
     * the finally clears it even when execute throws.
     */
    private retrofit2.Response<AccessToken> getNewAccessToken(@NonNull String clientId, @NonNull String clientSecret) throws IOException {
        mAccessTokenCall = mService.accessToken(ACCESS_TOKEN_GRANT_TYPE, clientId, clientSecret);
        try {
            return mAccessTokenCall.execute();
        } finally {
            mAccessTokenCall = null;
        }
    }

    /**
     * Each rule id is used as a notification id, and the notification with that id is cancelled.
     */
    private void cancelNotifications(@NonNull int[] rulesId) {
        NotificationManager notificationManager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int ruleId : rulesId) {
            notificationManager.cancel(ruleId);
        }
    }
}
