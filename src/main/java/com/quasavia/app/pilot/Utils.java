package com.quasavia.app.pilot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.quasavia.app.pilot.network.RestApi;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Helpers shared by the app's screens: dialogs, network state, sizes, ages and the venue's OSM plan.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    private static final String OSM_MAP_FILE = "venue.osm";

    /**
     * A Picasso of the caller's own, which logs failed loads; the caller shuts it down.
     */
    public static Picasso buildLoggingPicasso(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                exception.printStackTrace();
            }
        });
        return builder.build();
    }

    /**
     * A device is supported when it has Bluetooth LE, which the beacon scanning needs.
     */
    public static boolean isSupportedDevice(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static void showAlertDialog(Context context, int messageId) {
        showAlertDialog(context, context.getString(messageId));
    }

    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float pxFromDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Full years from the birthday to today, or -1 when the date does not parse.
     */
    public static int getAgeByBirthday(String date, String pattern) {
        Calendar birthday = Calendar.getInstance();
        try {
            birthday.setTime(new SimpleDateFormat(pattern, Locale.US).parse(date));
        } catch (ParseException e) {
            return -1;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        // Month, then day of month: the day of the year differs by one between a leap year and another.
        if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static File getOsmMapFile(Context context) {
        return new File(context.getFilesDir(), OSM_MAP_FILE);
    }

    /**
     * Downloads the venue's OSM plan into getOsmMapFile; the listener, if any, gets the outcome.
     * Fails quietly when offline.
     */
    public static void loadOsmMap(final Callback<ResponseBody> listener, Context context) {
        final File file = getOsmMapFile(context);
        new RestApi().loadOSM(context.getString(R.string.osm_map_id), new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "loadOsmMap: " + e.getMessage());
                    }
                }
                if (listener != null) {
                    listener.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "loadOsmMap: " + t.getMessage());
                if (listener != null) {
                    listener.onFailure(call, t);
                }
            }
        });
    }
}
