/*
 * Drives one full run in a fixed order. Settings, session row and scanner are put in place before
 * the activity and its services start. The scanner is attached and granted before any capture is
 * requested. Templates flow from the capture messages into a single match call. The shared debug
 * log file serves twice: it signals that a sync cycle has finished, and it is the final printout.
 */
package com.newline.IndianAgent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import dalvik.system.CloseGuard;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.cordova.dialogs.DebugLogger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import serialreader.Serialreader;
import syncserver.SyncServer;

/**
 * The app's start, under Robolectric as Android would run it: MainActivity with the Cordova host,
 * both services it starts, a stand-in FM220 attached and granted, one capture for each finger
 * file in -Dfingers (comma-separated), a match of the first template with the last, and one
 * sync cycle against the sync server stand-in. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReleasableUsbDeviceConnection.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Turns off leak warnings for resources left open, so they are not reported during the
        // run.
        CloseGuard.setEnabled(false);
        // The log is cleared first because the sync wait at the end searches it for a success
        // line; a line left over from an earlier run would end that wait at once.
        Scanner.clearLog();
        SyncServer server = new SyncServer(0, new File("stubs/sync-data.json"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // The sync URL is written with commit, which writes synchronously, so it is stored before
        // any service is created.
        app.getSharedPreferences("sync_settings", 0).edit().putString("apiURL", server.url()).commit();
        // The scanner is attached without permission, so the grant further down has to arrive
        // through the permission broadcast.
        UsbDevice device = Scanner.attach(Scanner.OTHER, false);

        SQLiteDatabase db = app.openOrCreateDatabase("Indian.db", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS UserSessionMaster (nAgId INTEGER, nBranchID INTEGER, nUserId INTEGER)");
        // One session row, in the column order of the CREATE TABLE: agent 7, branch 855, user 3.
        // Without a session the sync cycle requests nothing, as withoutSessionNothingIsRequested
        // shows.
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 3)");

        Bridge bridge = new Bridge();
        // Bridge's constructor started MainActivity, which queued its two services; startServices
        // now creates and starts them.
        startServices(app);

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper after each broadcast lets the receivers run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        // The manager is told the device is permitted before the permission broadcast is sent, so
        // it already reports permission when that broadcast is handled.
        Scanner.grant(device);
        app.sendBroadcast(new Intent(Serialreader.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();

        String first = null;
        String last = null;
        // An unset or empty fingers property splits into one empty string, which is skipped; then
        // no capture runs and first and last stay null.
        for (String finger : System.getProperty("fingers", "").split(",")) {
            if (finger.isEmpty()) {
                continue;
            }
            System.setProperty("fm220.finger", finger);
            System.out.println("== capture " + finger);
            Bridge.Call call = bridge.exec("Serialreader", "requestPermission", "[{}]");
            // The wait ends when the newest message has msgno 1 or mentions Timeout, or when a
            // result closed the callback; await gives up after ten seconds in any case.
            call.await(r -> last(r).contains("\"msgno\":\"1\"") || last(r).contains("Timeout") || !call.keepsCallback());
            for (String message : call.messages()) {
                print(message);
                // Messages with msgno 3 carry a template in msgtext. The first one seen is kept as
                // first, and each later one overwrites last. For fingers a,b,c, first comes from a
                // and last from c.
                if (message.contains("\"msgno\":\"3\"")) {
                    last = new JSONObject(message).getString("msgtext");
                    first = first == null ? last : first;
                }
            }
        }
        System.out.println("== match first template with last");
        // With one finger, first and last are the same template. With none, both are null, and
        // org.json's put drops a key given null.
        JSONObject templates = new JSONObject().put("t1", first).put("t2", last);
        Bridge.Call match = bridge.exec("Serialreader", "requestmatch",
                "[{\"opts\":[" + templates + "]}]");
        // Any single result ends the wait for the match.
        match.await(r -> r.size() > 0);
        match.messages().forEach(Start::print);

        // Polls the log for up to twenty seconds, idling the main looper between checks so tasks
        // posted by the services can run.
        long end = System.currentTimeMillis() + 20000;
        while (!Scanner.log().contains("SyncTP SENDCUST : sync success.") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
        System.out.println("== app log " + DebugLogger.LOG_FILE);
        System.out.print(new String(Files.readAllBytes(DebugLogger.LOG_FILE.toPath())));
    }

    /** Builds and starts each service that MainActivity started, as Android does. */
    private static void startServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each queued intent's component class is loaded, checked to be a Service, created and
            // given one start command with startId 1.
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    private static String last(List<PluginResult> results) {
        // Gives an empty string before any result arrives, so the await condition can call
        // contains without a check.
        return results.isEmpty() ? "" : results.get(results.size() - 1).getMessage();
    }

    private static void print(String message) {
        // Messages over 160 characters are cut to their first 120 and last 20, with the total
        // length shown between them. For example, a 500-character message prints 120 characters,
        // then " ... (500 chars) ... ", then its last 20.
        System.out.println(message.length() > 160
                ? message.substring(0, 120) + " ... (" + message.length() + " chars) ... " + message.substring(message.length() - 20)
                : message);
    }
}
