/*
 * Keeps the current venue and the list of WiBeat devices, fetching both from the CMS in two
 * parallel requests. The venue is cached in memory and in a private file, and the devices in
 * memory and in a database table. Readers use the memory copy first and fall back to the file or
 * database. Results go out as local broadcasts, and a counter of outstanding requests blocks a new
 * synchronization until both callbacks have run.
 */
package com.quasavia.wibeat.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.SDKCmsClient;
import com.quasavia.wibeat.sdk.cloud.model.Venue;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IWiBeatDAO;
import com.quasavia.wibeat.sdk.utils.FileUtil;
import com.quasavia.wibeat.sdk.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VenueManager {
	private static final String TAG = VenueManager.class.getSimpleName();

	//name of file to save venue data
	private static final String FILE_NAME = "venue";
	//for request we need 2 parallel - 1 - for venue, and 2 - for devices list
	private static final int MAX_REQUEST_COUNT = 2;
	public static final String VENUE_UPDATED_ACTION = "VENUE_UPDATED_ACTION";
	/**
	 * The string value differs from the constant name, so receivers must register with this
	 * constant rather than a literal.
	 */
	public static final String VENUE_UPDATE_ERROR = "VENUE_UPDATED_ERROR";
	public static final String WI_BEATS_UPDATED_ACTION = "WI_BEATS_UPDATED_ACTION";
	public static final String WI_BEATS_UPDATE_ERROR = "WI_BEATS_UPDATE_ERROR";
	/**
	 * Error broadcasts carry the failing Throwable under this key.
	 */
	public static final String UPDATE_ERROR_KEY = "UPDATE_ERROR_KEY";
	//API access object
	private SDKCmsClient mCmsClient;
	private LocalBroadcastManager mBroadcastManager;
	//private file directory to place cache file
	private File mFilesDir;
	private List<WiBeat> mWiBeatList;
	/**
	 * Counts how many of the two requests are still unfinished, and zero means idle.
	 */
	private volatile int mSynchronizationCounter;
	private Venue mMemoryCache;

	VenueManager(@NonNull Context context) {
		mCmsClient = CmsClientFactory.createSDKCmsClient(context);
		mFilesDir = context.getFilesDir();
		mBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Run venue manager synchronization 
	 * Broadcasts are sent as each request finishes
	 * 
	 * @return true if synchronization successfully runs
	 * or false if it is already running
	 */
	public boolean runSynchronization() {
		if (mSynchronizationCounter != 0)
			return false;
		// Each callback below decrements once, whether the request succeeds, gets an unsuccessful
		// response or fails. For example, the venue finishing gives 1 and the devices request
		// failing then gives 0, after which a new run is accepted.
		mSynchronizationCounter = MAX_REQUEST_COUNT;
		mCmsClient.getVenue(new Callback<Venue>() {

			@Override
			public void onResponse(Call<Venue> call, Response<Venue> response) {
				if (response.isSuccessful()) {
					try {
						// The memory cache is set before the file write, so getVenue returns the
						// new venue even if saving throws, and in that case no update broadcast is
						// sent.
						mMemoryCache = response.body();
						FileUtil.safeSaveObjectToFile(response.body(), new File(mFilesDir, FILE_NAME));
						mBroadcastManager.sendBroadcast(new Intent(VENUE_UPDATED_ACTION));
					} catch (IOException e) {
						Log.d(TAG, "Fail to save cache: " + e.getMessage());
					}
				}
				// An unsuccessful HTTP response sends neither the updated nor the error broadcast
				// and only counts the request as finished.
				mSynchronizationCounter--;
			}

			@Override
			public void onFailure(Call<Venue> call, Throwable t) {
				Log.d(TAG, "Fail to load venue" + t.getMessage());
				mBroadcastManager.sendBroadcast(new Intent(VENUE_UPDATE_ERROR).putExtra(UPDATE_ERROR_KEY, t));
				mSynchronizationCounter--;
			}
		});
		// The handle is taken before the request so the callback can replace all stored devices in
		// one transaction and then close it.
		final SQLiteDatabaseWrapper database = QuasaviaSDK.getDatabase();
		final IWiBeatDAO wiBeatDAO = DAOFactory.createWiBeatDAO(database);
		mCmsClient.getDevices(new Callback<List<WiBeat>>() {

			@Override
			public void onResponse(Call<List<WiBeat>> call, Response<List<WiBeat>> response) {
				if (response.isSuccessful()) {
					mWiBeatList = response.body();
					database.beginTransaction();
					wiBeatDAO.replaceAll(response.body());
					database.setTransactionSuccessful();
					database.endTransaction();
					database.close();
					mBroadcastManager.sendBroadcast(new Intent(WI_BEATS_UPDATED_ACTION));
				}
				mSynchronizationCounter--;
			}

			@Override
			public void onFailure(Call<List<WiBeat>> call, Throwable t) {
				Log.d(TAG, "Fail to load wiBeats" + t.getMessage());
				mBroadcastManager.sendBroadcast(new Intent(WI_BEATS_UPDATE_ERROR).putExtra(UPDATE_ERROR_KEY, t));
				mSynchronizationCounter--;
			}
		});
		return true;
	}

	/**
	 * @return current venue
	 */
	public Venue getVenue() {
		// When the memory cache is empty, the venue is read back from the file written by the last
		// successful sync, and a load that throws IOException leaves null.
		if (mMemoryCache == null) {
			try {
				mMemoryCache = FileUtil.loadObjectFromFile(new File(mFilesDir, FILE_NAME));
			} catch (IOException e) {
				Log.d(TAG, "Fail to load venue: " + e.getMessage());
			}
		}
		return mMemoryCache;
	}

	/**
	 * @return all created WiBeats
	 */
	public List<WiBeat> getWiBeatList() {
		if (mWiBeatList == null) {
			final SQLiteDatabaseWrapper database = QuasaviaSDK.getDatabase();
			final IWiBeatDAO wiBeatDAO = DAOFactory.createWiBeatDAO(database);
			mWiBeatList = wiBeatDAO.fetchAll();
			// An empty stored table yields null, and otherwise callers get a new ArrayList copy,
			// so changing it does not touch the cached list.
			if (mWiBeatList.size() == 0)
				return null;
		}
		return new ArrayList<>(mWiBeatList);
	}

	/**
	 * Clear cached venue data and WiBeats
	 * After this you need to rerun sync
	 */
	public void clear() {
		mMemoryCache = null;
		// When the file is missing, delete returns false, which is only logged, and the memory
		// list and stored devices are cleared afterwards.
		if (!new File(mFilesDir, FILE_NAME).delete())
			Log.d(TAG, "Fail to delete cache file");
		mWiBeatList = null;
		final SQLiteDatabaseWrapper database = QuasaviaSDK.getDatabase();
		final IWiBeatDAO wiBeatDAO = DAOFactory.createWiBeatDAO(database);
		wiBeatDAO.clear();
	}

	void updateRESTClient() {
		// Called from QuasaviaSDK.setServerAddress, and replaces the client with a copy of the
		// current one.
		mCmsClient = CmsClientFactory.copySDKCmsClient(mCmsClient);
	}
}
