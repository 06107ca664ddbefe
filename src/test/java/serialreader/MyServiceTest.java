/*
 * Robolectric tests that start MyService, read the SDK object it keeps in its private FM220SDK
 * field by reflection, and check which scanner model that SDK was built for, whether it
 * initialised, and what Scanner's log records. The private preferences file "last_FM220_type"
 * holds the saved model flag under "FM220type"; tests either seed it before starting or read it
 * afterwards. USB events are broadcast through the application and the main looper is idled, so
 * receivers have run before any assertion.
 */
package serialreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.newline.IndianAgent.ReleasableUsbDeviceConnection;
import com.newline.IndianAgent.Scanner;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReleasableUsbDeviceConnection.class)
public class MyServiceTest {

    private SharedPreferences lastType;

    @Before
    public void setUp() {
        // Scanner's log is reached through static calls and so outlives a test; clearing it here
        // keeps each contains() check to the current test's output.
        Scanner.clearLog();
        lastType = RuntimeEnvironment.getApplication().getSharedPreferences("last_FM220_type", 0);
    }

    /**
     * Runs create() and then onStartCommand with flags 0 and startId 1. The returned SDK depends
     * on the private field name FM220SDK, so renaming that field breaks every test here.
     */
    private static acpl_FM220_SDK start() throws Exception {
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        Field sdk = MyService.class.getDeclaredField("FM220SDK");
        sdk.setAccessible(true);
        return (acpl_FM220_SDK) sdk.get(service);
    }

    /**
     * Every broadcast carries EXTRA_PERMISSION_GRANTED=true; idling the main looper delivers it to
     * registered receivers before the method returns.
     */
    private static void send(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBuildsAndInitialisesTheSdkForTheAttachedModel() throws Exception {
        Scanner.attach(Scanner.OTHER, true);
        acpl_FM220_SDK sdk = start();

        assertFalse(sdk.FM220isTelecom());
        assertTrue(sdk.FM220Initialized());
        assertTrue(Scanner.log().contains("FM220 ready."));
        // The default passed is true, so this passes only if the service itself stored false for
        // the non-telecom model.
        assertFalse(lastType.getBoolean("FM220type", true));
    }

    @Test
    public void telecomModelIsRefusedOnItsDeviceKey() throws Exception {
        Scanner.attach(Scanner.TELECOM, true);
        acpl_FM220_SDK sdk = start();

        assertTrue(sdk.FM220isTelecom());
        assertFalse(sdk.FM220Initialized());
        // The log is the assertion message, so a failure shows what the service actually wrote.
        assertTrue(Scanner.log(), Scanner.log().contains("Error :-104"));
    }

    @Test
    public void withoutAScannerTheSavedModelIsBuilt() throws Exception {
        // No scanner is attached, so the model can only come from this saved flag.
        lastType.edit().putBoolean("FM220type", false).commit();
        assertFalse(start().FM220isTelecom());
        assertTrue(Scanner.log().contains("Pl connect FM220"));
    }

    @Test
    public void receiverHandlesAttachPermissionAndDetach() throws Exception {
        lastType.edit().putBoolean("FM220type", false).commit();
        acpl_FM220_SDK sdk = start();
        // The SDK was built non-telecom, so attaching a telecom device gives the restart toast,
        // yet a permission request is still logged.
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, Scanner.attach(Scanner.TELECOM, false));
        assertEquals("Wrong device type application restart required!", ShadowToast.getTextOfLatestToast());
        assertTrue(Scanner.log().contains("FM220 requesting permission"));

        UsbDevice device = Scanner.attach(Scanner.OTHER, false);
        Scanner.grant(device);
        // Permission is granted before the custom permission action is broadcast, so the receiver
        // can initialise the SDK.
        send("com.access.testappfm220.USB_PERMISSION", device);
        assertTrue(sdk.FM220Initialized());

        send(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertFalse(sdk.FM220Initialized());
        assertTrue(Scanner.log().contains("FM220 disconnected"));
    }
}
