package com.quasavia.wibeat.sdk;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quasavia.app.pilot.TestSupport;
import com.quasavia.wibeat.sdk.utils.SDKLogger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the SDK's tests: the stand-in's client, services started as Android would run them,
 * local broadcasts, the SDK's logger.
 */
public class SdkTestSupport {
    public static final String CLIENT_ID = "pilot-android";
    public static final String CLIENT_SECRET = "pilot-android-secret";

    /** An asynchronous call of a CMS client, given the callback. */
    public interface Request<T> {
        void enqueue(Callback<T> callback);
    }

    /** Makes the call and waits for its response (a failure fails the test). */
    public static <T> Response<T> call(Request<T> request) throws InterruptedException {
        final List<Response<T>> responses = new CopyOnWriteArrayList<>();
        request.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                responses.add(response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        TestSupport.idleUntil(() -> !responses.isEmpty());
        return responses.get(0);
    }

    /**
     * Runs the last service of this type that the app started (Robolectric only records the
     * start), as Android would: create, then the start command; waits until it has stopped itself.
     */
    public static void runStartedService(Class<? extends IntentService> type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                fail(type.getSimpleName() + " was not started");
            }
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The local broadcasts of these actions received from now on. */
    public static List<Intent> receiveLocal(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A logger for QuasaviaSDK.setLogger that keeps what the SDK posts to the application. */
    public static class RecordingLogger extends SDKLogger {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        public RecordingLogger() throws IOException {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void error(String msg) {
            messages.add("error " + msg);
        }

        @Override
        public void info(String msg) {
            messages.add("info " + msg);
        }

        @Override
        public void config(String msg) {
            messages.add("config " + msg);
        }

        public boolean has(String prefix) {
            for (String message : messages) {
                if (message.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
