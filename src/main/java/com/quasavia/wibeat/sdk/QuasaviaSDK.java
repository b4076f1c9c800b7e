package com.quasavia.wibeat.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.cloud.SyncService;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.database.DBHelper;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.utils.Log;
import com.quasavia.wibeat.sdk.utils.SDKLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a SDK class that documented all SDK global methods
 * It should be initialized before all other SDK method
 */
public class QuasaviaSDK {
	private final static String TAG = QuasaviaSDK.class.getSimpleName();

	//datas that retrieves from metadata
	private static final String CLIENT_ID_KEY = "com.quasavia.wibeat.sdk.CLIENT_ID_KEY";
	private static final String CLIENT_SECRET_KEY = "com.quasavia.wibeat.sdk.CLIENT_SECRET_KEY";
	//application settings
	private static volatile String sClientId;
	private static volatile String sClientSecret;
	private static volatile String sThirdPartyId;
	/**
	 * Default address, used until setServerAddress is called.
	 */
	private static volatile String sServerAddress = "demo.example";

	private static volatile DBHelper sDbHelper;
	private static volatile VenueManager sVenueManager;
	private static volatile Calendar sBirthDayCalendar;
	private static volatile CMSRule.GenderPolicies sGenderPolicy = CMSRule.GenderPolicies.ANY;
	private static volatile String sAppVersion;
	private static volatile SQLiteDatabaseWrapper sDatabaseWrapper;
	private static volatile boolean sInitialized;
	//distances detection
	private static volatile float sAdditionalNearDistance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 4f : 8f;
	//sdk version
	public static final String SDK_VERSION = "1.6.1";
	//application segment filter key to load rules to these segment
	private static final HashSet<String> sSegments = new HashSet<>();
	//logger object to post messages to application side
	private static final SDKLoggerWrapper sLogger = new SDKLoggerWrapper();

	/**
	 * Initialize sdk with context, reading client id and secret from the application meta-data.
	 * All data or methods should be called after initialize
	 *
	 * @param context - application or activity context
	 * @throws NullPointerException if context is null 
	 */
	public static void initialize(Context context) {
		// The one-argument form reads the id and secret from manifest meta-data.
		if (context == null) {
			throw new NullPointerException("Context can`t be null");
		}
		ApplicationInfo info;
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			info = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
			return;
		}
		// No meta-data at all reads as an empty bundle.
		Bundle data = info.metaData != null ? info.metaData : Bundle.EMPTY;
		// A missing meta-data key gives null here, which the three-argument overload rejects with
		// NullPointerException.
		initialize(context, data.getString(CLIENT_ID_KEY), data.getString(CLIENT_SECRET_KEY));
	}

	/**
	 * Initialize sdk with context and issued client id and secret.
	 * All data or methods should be called after initialize
	 *
	 * @param context  - application or activity context
	 * @param clientId - client Id
	 * @param secret   - client secret
	 * @throws NullPointerException if context, clientId or secret is null 
	 */
	public static void initialize(Context context, String clientId, String secret) {
		if (context == null) {
			throw new NullPointerException("Context can`t be null");
		}
		if (clientId == null) {
			throw new NullPointerException("Client Id can`t be null");
		}
		if (secret == null) {
			throw new NullPointerException("Client secret can`t be null");
		}
		sClientId = clientId;
		sClientSecret = secret;
		// Both helpers are built from the application context, so they do not hold on to an
		// activity. Calling initialize again replaces them.
		sDbHelper = new DBHelper(context.getApplicationContext());
		sInitialized = true;
		sVenueManager = new VenueManager(context.getApplicationContext());
		// Reaches the application only if a logger was set before initialize.
		getLogger().config("SDK was initialized");
	}

	/**
	 * @return true if sdk was initialized
	 * or false if not
	 */
	public static boolean isInitialized() {
		return sInitialized;
	}

	/**
	 * @return client Id
	 */
	public static String getClientId() {
		return sClientId;
	}

	/**
	 * @return client Secret
	 */
	public static String getClientSecret() {
		return sClientSecret;
	}

	/**
	 * Sets application 3 party ID
	 *
	 * @param thirdPartyId application 3 party id
	 */
	public static void setThirdPartyId(String thirdPartyId) {
		sThirdPartyId = thirdPartyId;
	}

	/**
	 * @return 3 party Id
	 */
	public static String getThirdPartyId() {
		return sThirdPartyId;
	}

	/**
	 * Sets server address
	 *
	 * @param address server address
	 */
	public static void setServerAddress(String address) {
		sServerAddress = address;
		// Before initialize there is no venue manager to update. After it, the REST client is
		// rebuilt from the current one.
		if (sVenueManager != null)
			sVenueManager.updateRESTClient();
	}

	/**
	 * @return server address
	 */
	public static String getServerAddress() {
		return sServerAddress;
	}

	/**
	 * Return the writable database in thread-safe lock, reusing it while it is open
	 *
	 * @return new or opened database
	 */
	public static synchronized SQLiteDatabaseWrapper getDatabase() {
		//reopen if closed
		if (sDatabaseWrapper != null && sDatabaseWrapper.isOpen()) {
			sDatabaseWrapper.acquireReference();
		} else {
			sDatabaseWrapper = new SQLiteDatabaseWrapper(sDbHelper.getWritableDatabase());
		}
		return sDatabaseWrapper;
	}

	/**
	 * @return user birthday
	 */
	public static Calendar getBirthDay() {
		return sBirthDayCalendar;
	}

	/**
	 * Set user age
	 * @param age is user age
	 */
	public static void setUserAge(int age) {
		// A negative age clears the birthday. Otherwise the result is only approximate: age 30 in
		// year Y gives January 1 of Y-30, with the current time of day kept.
		if (age < 0) {
			sBirthDayCalendar = null;
		} else {
			sBirthDayCalendar = Calendar.getInstance();
			sBirthDayCalendar.set(sBirthDayCalendar.get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
		}
	}

	/**
	 * Set user birth day
	 *
	 * @param birthDay is user birth day
	 */
	public static void setBirthDay(Date birthDay) {
		if (birthDay == null) {
			sBirthDayCalendar = null;
		} else {
			sBirthDayCalendar = Calendar.getInstance();
			// The millis are copied into a fresh Calendar, so later changes to the Date do not
			// affect the stored birthday.
			sBirthDayCalendar.setTimeInMillis(birthDay.getTime());
		}
	}

	/**
	 * @return user gender policy
	 */
	public static CMSRule.GenderPolicies getGenderPolicy() {
		return sGenderPolicy;
	}

	/**
	 * Set users gender
	 *
	 * @param genderPolicy is a user gender
	 */
	public static void setGenderPolicy(CMSRule.GenderPolicies genderPolicy) {
		sGenderPolicy = genderPolicy;
	}

	/**
	 * Set new immediate detection distance in meters 
	 * @param distance is immediate distance
	 */
	public static void setImmediateDistance(float distance) {
		// Changes the shared ProximityZone constant, so the new value applies everywhere that zone
		// is used.
		ProximityZone.IMMEDIATE.setDistance(distance);
	}
	
	/**
	 * Set new near detection distance in meters 
	 * @param distance is near distance
	 */
	public static void setNearDistance(float distance) {
		ProximityZone.NEAR.setDistance(distance);
	}

	/**
	 * Set new additional near detection distance in meters 
	 * @param distance is near distance
	 */
	public static void setContiniousScanDistance(float distance) {
		sAdditionalNearDistance = distance;
	}
	
	/**
	 * @return value of additional continious scan distance
	 */
	public static float getAdditionalNearDistance() {
		return sAdditionalNearDistance;
	}
	
	/**
	 * @return venue manager to get access to venue and WiBeat or sync them
	 */
	public static VenueManager getVenueManager() {
		return sVenueManager;
	}

	/**
	 * @return application version
	 */
	public static String getAppVersion() {
		return sAppVersion;
	}

	/**
	 * Set application version
	 *
	 * @param appVersion is application version
	 */
	public static void setAppVersion(String appVersion) {
		sAppVersion = appVersion;
	}

	/**
	 * @return set with all added segments
	 */
	public static Set<String> getSegments() {
		return sSegments;
	}

	/**
	 * Add some segment to rules sync
	 *
	 * @param segment is segment name
	 */
	public static void addSegment(@NonNull String segment) {
		sSegments.add(segment);
	}

	public static void removeSegment(@NonNull String segment) {
		sSegments.remove(segment);
	}

	/**
	 * Start rules sync service if it not already running
	 *
	 * @param context is application context
	 */
	public static void runRuleSynchronization(@NonNull Context context) {
		// Prevents a second start while SyncService already appears among the running services.
		if (!isSyncServiceRunning(context)) {
			Log.d(TAG, "Start sync rules");
			getLogger().info("Start sync rules");
			Intent serviceIntent = new Intent(context, SyncService.class);
			context.startService(serviceIntent);
		} else {
			Log.d(TAG, "Sync already run");
		}
	}

	/**
	 * Set an external wrapper for logger to print messages to application side
	 * It completely ok if pass null to replace previous logger to new one
	 *
	 * @param logger is external logger wrapper
	 */
	public static void setLogger(SDKLogger logger) {
		// The previous logger is released before it is dropped. Passing null leaves no logger, and
		// all later messages are discarded.
		if (sLogger.mLogger != null) {
			sLogger.mLogger.release();
		}
		sLogger.mLogger = logger;
	}

	/**
	 * @return current logger
	 */
	@NonNull
	public static SDKLoggerWrapper getLogger() {
		return sLogger;
	}

	private static boolean isSyncServiceRunning(@NonNull Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system will report.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (SyncService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	//wrapper for external logger that avoid NullPointerException if it null
	public static class SDKLoggerWrapper {
		/**
		 * Replaced only through QuasaviaSDK.setLogger.
		 */
		SDKLogger mLogger;

		/**
		 * Package-private, so applications cannot create their own wrapper and use the single
		 * instance from getLogger.
		 */
		SDKLoggerWrapper() { }

		/**
		 * Post error message
		 *
		 * @param msg message
		 */
		public void error(String msg) {
			if (mLogger != null)
				mLogger.error(msg);
		}

		/**
		 * Post warning message
		 *
		 * @param msg message
		 */
		public void warning(String msg) {
			if (mLogger != null)
				mLogger.warning(msg);
		}

		/**
		 * Post info message
		 *
		 * @param msg message
		 */
		public void info(String msg) {
			if (mLogger != null)
				mLogger.info(msg);
		}

		/**
		 * Post config message
		 *
		 * @param msg message
		 */
		public void config(String msg) {
			if (mLogger != null)
				mLogger.config(msg);
		}

		/**
		 * Post fine message
		 *
		 * @param msg message
		 */
		public void fine(String msg) {
			if (mLogger != null)
				mLogger.fine(msg);
		}

		/**
		 * Post debug message
		 *
		 * @param msg message
		 */
		public void debug(String msg) {
			if (mLogger != null)
				mLogger.debug(msg);
		}
	}
}
