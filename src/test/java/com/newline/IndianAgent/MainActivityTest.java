package com.newline.IndianAgent;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import serialreader.Serialreader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReleasableUsbDeviceConnection.class)
public class MainActivityTest {

    @Test
    public void cordovaHostLoadsSerialreaderAndCapturesAFinger() throws Exception {
        Bridge bridge = new Bridge();
        assertTrue(bridge.plugin("Serialreader") instanceof Serialreader);
        Serialreader.device = Scanner.attach(Scanner.OTHER, true);
        Scanner.placeFinger(1);

        Bridge.Call call = bridge.exec("Serialreader", "requestPermission", "[{}]");
        call.await(r -> r.size() >= 4 && r.get(r.size() - 1).getMessage().contains("\"msgno\":\"1\""));

        List<String> messages = call.messages();
        assertTrue(messages.get(0).contains("\"msgno\":\"4\""));
        assertTrue(messages.get(2).contains("\"msgno\":\"3\""));
        JSONObject image = new JSONObject(messages.get(3));
        assertTrue(image.getString("msgtext").startsWith("iVBORw0KGgo"));
    }
}
