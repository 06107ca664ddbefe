package com.newline.IndianAgent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

/** Test helper: starts MainActivity and calls its plugins as the JavaScript bridge does. */
public class Bridge {

    public final MainActivity activity;
    public final CordovaWebView appView;

    public Bridge() throws ReflectiveOperationException {
        // setup() runs create, start and resume, so the Cordova host and its plugins exist before
        // appView is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is not public, so it is read by reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
    }

    public CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    public Call exec(String service, String action, String jsonArgs) throws JSONException {
        Call call = new Call(appView);
        // False means the plugin did not accept the action, and then no result will arrive.
        call.valid = plugin(service).execute(action, new JSONArray(jsonArgs), call);
        return call;
    }

    /** One JavaScript call: every result the plugin sends on its callback. */
    public static class Call extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean valid;

        Call(CordovaWebView webView) {
            // The id only has to differ between calls, and nanoTime keeps two calls apart.
            super("Serialreader" + System.nanoTime(), webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            // May run on any thread the plugin uses. notifyAll wakes a waiting await.
            results.add(result);
            notifyAll();
        }

        /** Waits, at most ten seconds, until a result satisfies the test or the time is up. */
        public synchronized List<PluginResult> await(java.util.function.Predicate<List<PluginResult>> done)
                throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // wait(50) releases the lock so results can be added. Work posted to the main looper
            // runs only when it is idled here.
            while (!done.test(results) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                wait(50);
            }
            // Returns a copy, so later results do not change the caller's list.
            return new ArrayList<>(results);
        }

        /** False once a result closed the callback, as a plain success or error does. */
        public synchronized boolean keepsCallback() {
            // True while there are no results, so a loop waiting on it does not stop early.
            return results.isEmpty() || results.get(results.size() - 1).getKeepCallback();
        }

        public synchronized List<String> messages() {
            List<String> out = new ArrayList<>();
            for (PluginResult result : results) {
                out.add(result.getMessage());
            }
            return out;
        }
    }
}
