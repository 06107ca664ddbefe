/*
 * Checks one path from launch to capture. The activity loads the start page, queues its two
 * services in order and registers the Serialreader plugin. A requestPermission call on a scanner
 * that already has permission then sends progress messages that end with msgno 1.
 */
package com.newline.IndianAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.apache.cordova.dialogs.BackgroundServices;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import serialreader.MyService;
import serialreader.Serialreader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReleasableUsbDeviceConnection.class)
public class MainActivityTest {

    @Test
    public void cordovaHostLoadsSerialreaderAndCapturesAFinger() throws Exception {
        Bridge bridge = new Bridge();
        assertTrue(bridge.appView.getUrl().endsWith("/www/index.html"));
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService pops the queue, so these two assertions also check the order in
        // which the services were started.
        assertEquals(BackgroundServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(bridge.plugin("Serialreader") instanceof Serialreader);
        // The device is set straight on the plugin's static field with permission already granted,
        // so no attach or permission broadcast is needed.
        Serialreader.device = Scanner.attach(Scanner.OTHER, true);
        Scanner.placeFinger(1);

        Bridge.Call call = bridge.exec("Serialreader", "requestPermission", "[{}]");
        // At least four results are required because the assertions below read indices 0, 2 and 3.
        call.await(r -> r.size() >= 4 && r.get(r.size() - 1).getMessage().contains("\"msgno\":\"1\""));

        List<String> messages = call.messages();
        assertTrue(messages.get(0).contains("\"msgno\":\"4\""));
        assertTrue(messages.get(2).contains("\"msgno\":\"3\""));
        JSONObject image = new JSONObject(messages.get(3));
        // The fourth message must carry its data in msgtext beginning with the fixed prefix
        // checked here.
        assertTrue(image.getString("msgtext").startsWith("iVBORw0KGgo"));
    }
}
