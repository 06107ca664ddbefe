package serialreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import com.newline.IndianAgent.Bridge;
import com.newline.IndianAgent.NullCheckingUsbManager;
import com.newline.IndianAgent.ReleasableUsbDeviceConnection;
import com.newline.IndianAgent.Scanner;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReleasableUsbDeviceConnection.class, NullCheckingUsbManager.class})
public class SerialreaderTest {

    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        Scanner.clearLog();
        // The finger placed on the scanner persists across tests, so it is lifted to make "no
        // finger" the starting state.
        Scanner.liftFinger();
        // Static field, so a device set by an earlier test would otherwise still be seen by the
        // plugin.
        Serialreader.device = null;
        bridge = new Bridge();
        bridge.plugin("Serialreader");
    }

    // The raw message is the assertion message, so a wrong msgno shows the whole JSON reply.
    private static String text(String message, String msgno) throws Exception {
        JSONObject json = new JSONObject(message);
        assertEquals(message, msgno, json.getString("msgno"));
        return json.getString("msgtext");
    }

    private Bridge.Call capture() throws Exception {
        Bridge.Call call = bridge.exec("Serialreader", "requestPermission", "[{}]");
        // A capture ends with the image message, msgno 1. The substring test relies on the JSON
        // being written without spaces around the colon.
        call.await(r -> r.size() > 0 && r.get(r.size() - 1).getMessage().contains("\"msgno\":\"1\""));
        return call;
    }

    private String template(Bridge.Call capture) throws Exception {
        // Index 2 is the template, after "Place Finger." and "Success".
        return text(capture.messages().get(2), "3");
    }

    private String match(String t1, String t2) throws Exception {
        // Arguments take the form [{"opts":[{"t1":...,"t2":...}]}]; the single reply is msgno 1
        // with "Finger matched" or "Finger not matched".
        Bridge.Call call = bridge.exec("Serialreader", "requestmatch",
                "[{\"opts\":[" + new JSONObject().put("t1", t1).put("t2", t2) + "]}]");
        return text(call.messages().get(0), "1");
    }

    private static boolean initialised() throws Exception {
        Field sdk = Serialreader.class.getDeclaredField("FM220SDK");
        sdk.setAccessible(true);
        // get(null) works only because FM220SDK is a static field of Serialreader.
        return ((acpl_FM220_SDK) sdk.get(null)).FM220Initialized();
    }

    @Test
    public void captureSendsProgressTemplateAndImage() throws Exception {
        Serialreader.device = Scanner.attach(Scanner.OTHER, true);
        Scanner.placeFinger(1);

        List<String> messages = capture().messages();

        assertEquals(Arrays.asList("Place Finger.", "Success"),
                Arrays.asList(text(messages.get(0), "4"), text(messages.get(1), "4")));
        // The template must equal Scanner.record() encoded with NO_WRAP, meaning no line breaks
        // inside the Base64 text.
        assertEquals(Base64.encodeToString(Scanner.record(), Base64.NO_WRAP), text(messages.get(2), "3"));
        byte[] png = Base64.decode(text(messages.get(3), "1"), Base64.DEFAULT);
        // A PNG file starts with byte 0x89 followed by "PNG", so bytes 1 to 3 are compared.
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void captureWithoutPermissionOrDeviceOrFinger() throws Exception {
        Bridge.Call noDevice = bridge.exec("Serialreader", "requestPermission", "[{}]");
        // With no device the first result is an error; getStatus returns an int, hence the
        // ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), noDevice.results.get(0).getStatus());

        Serialreader.device = Scanner.attach(Scanner.OTHER, false);
        // The message is a JSON string literal, so it keeps its quotes and leading space.
        assertEquals("\" no permission\"", bridge.exec("Serialreader", "requestPermission", "[{}]").messages().get(0));

        Scanner.grant(Serialreader.device);
        Bridge.Call noFinger = bridge.exec("Serialreader", "requestPermission", "[{}]");
        // No finger is placed, so the wait ends on the timeout message, which comes as progress,
        // msgno 4.
        List<PluginResult> results = noFinger.await(r -> r.size() > 0 && r.get(r.size() - 1).getMessage().contains("Timeout"));
        assertEquals("Capture fail or Timeout.", text(results.get(results.size() - 1).getMessage(), "4"));
    }

    @Test
    public void matchComparesTemplatesAndRejectsBadCalls() throws Exception {
        Serialreader.device = Scanner.attach(Scanner.OTHER, true);
        Scanner.placeFinger(1);
        String first = template(capture());
        // The same finger captured twice must give templates that match, while finger 2 must not.
        String again = template(capture());
        Scanner.placeFinger(2);
        String other = template(capture());

        assertEquals("Finger matched", match(first, again));
        assertEquals("Finger not matched", match(first, other));
        Bridge.Call noOpts = bridge.exec("Serialreader", "requestmatch", "[{}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noOpts.results.get(0).getStatus());
        // valid is false when the plugin does not accept the action name.
        assertFalse(bridge.exec("Serialreader", "unknownAction", "[{}]").valid);
    }

    @Test
    public void usbEventsThroughTheManifestReceiver() throws Exception {
        UsbDevice device = Scanner.attach(Scanner.OTHER, false);
        // Permission is not yet granted, so the receiver only asks for it and must not report the
        // scanner ready.
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
        assertTrue(Scanner.log().contains("FM220 requesting permission"));
        assertFalse(Scanner.log().contains("FM220 ready."));

        Scanner.grant(device);
        Scanner.placeFinger(1);
        capture();
        // The log is cleared after the capture so the next check sees only what the permission
        // broadcast produced.
        Scanner.clearLog();
        // This send adds only EXTRA_DEVICE, so the granted flag is put on the intent here.
        send(new Intent(Serialreader.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), device);
        assertTrue(Scanner.log(), Scanner.log().contains("FM220 ready."));
        assertTrue(initialised());

        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
        assertTrue(Scanner.log().contains("FM220 disconnected"));
        // Detach must leave the static SDK uninitialised, which initialised() reads directly.
        assertFalse(initialised());
    }

    private static void send(Intent intent, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
