/*
 * Exercises acpl_FM220_SDK through its callback interface, with the test class itself as the
 * listener. Progress text goes into a list, and finished captures and matches go into blocking
 * queues that the tests poll with a ten-second limit. Capturing tests first call initialised.
 * tearDown clears the quality and finger properties so one test's settings do not carry into the
 * next.
 */
package com.pritetec.access_computech_fm220_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.newline.IndianAgent.ReleasableUsbDeviceConnection;
import com.newline.IndianAgent.Scanner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReleasableUsbDeviceConnection.class)
public class AcplFM220SdkTest implements FM220_Scanner_Interface {

    /**
     * These are thread-safe collections because the test thread reads them while callbacks add to
     * them; poll blocks until a result arrives or ten seconds pass.
     */
    private final List<String> progress = new CopyOnWriteArrayList<>();
    private final BlockingQueue<fm220_Capture_Result> completed = new LinkedBlockingQueue<>();
    private final BlockingQueue<fm220_Capture_Result> matched = new LinkedBlockingQueue<>();
    private UsbManager manager;

    @Override
    public void ScannerProgressFM220(boolean DisplayImage, Bitmap bitmap, boolean DisplayText, String statusMessage) {
        progress.add(statusMessage);
    }

    @Override
    public void ScanCompleteFM220(fm220_Capture_Result result) {
        completed.add(result);
    }

    @Override
    public void ScanMatchFM220(fm220_Capture_Result result) {
        matched.add(result);
    }

    @Before
    public void setUp() {
        manager = Scanner.usbManager();
    }

    @After
    public void tearDown() {
        // Both are system-wide properties, so they are cleared after every test.
        System.clearProperty("fm220.nfiq");
        Scanner.liftFinger();
    }

    private acpl_FM220_SDK sdk(boolean telecom) {
        // The third argument selects the telecom variant; only the 104 case passes true.
        return new acpl_FM220_SDK(RuntimeEnvironment.getApplication(), this, telecom);
    }

    private acpl_FM220_SDK initialised() {
        acpl_FM220_SDK sdk = sdk(false);
        // Attaches an OTHER device with permission already granted, so init is expected to
        // succeed.
        assertTrue(sdk.InitScannerFM220(manager, Scanner.attach(Scanner.OTHER, true), "").getResult());
        return sdk;
    }

    private static void assertError(String code, fm220_Init_Result result) {
        assertFalse(result.getResult());
        // The error must begin with the code followed by " :-"; for code 100 the text must start
        // with "100 :-". The error text doubles as the assertion message so a failure shows it.
        assertTrue(result.getError(), result.getError().startsWith(code + " :-"));
    }

    @Test
    public void initReportsNumberedErrors() {
        UsbDevice granted = Scanner.attach(Scanner.OTHER, true);
        // Each case breaks one input: a null device gives 100, a null manager 101, an unpermitted
        // device of product 0x8221 gives 102, zero interfaces 201, and a TELECOM device on a
        // telecom SDK 104.
        assertError("100", sdk(false).InitScannerFM220(manager, null, ""));
        assertError("101", sdk(false).InitScannerFM220(null, granted, ""));
        assertError("102", sdk(false).InitScannerFM220(manager, Scanner.attach(0x8221, false), ""));
        UsbDevice noInterface = Scanner.attach(Scanner.OTHER, true);
        when(noInterface.getInterfaceCount()).thenReturn(0);
        assertError("201", sdk(false).InitScannerFM220(manager, noInterface, ""));
        assertError("104", sdk(true).InitScannerFM220(manager, Scanner.attach(Scanner.TELECOM, true), ""));
        // The same granted device that was used in the 101 case initialises once a manager is
        // supplied.
        assertTrue(sdk(false).InitScannerFM220(manager, granted, "").getResult());
    }

    @Test
    public void timeoutHasAFloorOfTenAndCapturesLeaveIt() throws Exception {
        acpl_FM220_SDK sdk = initialised();
        sdk.Settimeout(5);
        // Settimeout(5) reads back as 10 while 30 stays 30, matching a floor of ten.
        assertEquals(10, sdk.Gettimeout());
        Scanner.placeFinger(2);
        sdk.CaptureFM220(2, true, false);
        assertTrue(completed.poll(10, TimeUnit.SECONDS).getResult());
        // After a completed capture the timeout still reads 10, so capturing does not reset it.
        assertEquals(10, sdk.Gettimeout());
        sdk.Settimeout(30);
        assertEquals(30, sdk.Gettimeout());
    }

    @Test
    public void captureRefusesPoorQualityFiveTimesThenAccepts() throws Exception {
        acpl_FM220_SDK sdk = initialised();
        Scanner.placeFinger(3);
        // With fm220.nfiq set to 3, the capture is expected to retry five times, each reported as
        // "Improving quality..", and still succeed, with "Success" as its last progress message.
        System.setProperty("fm220.nfiq", "3");

        sdk.CaptureFM220(2, true, false);
        fm220_Capture_Result result = completed.poll(10, TimeUnit.SECONDS);

        assertTrue(result.getError(), result.getResult());
        assertEquals(5, progress.stream().filter(m -> m.startsWith("Improving quality..")).count());
        assertEquals("Success", progress.get(progress.size() - 1));
    }

    @Test
    public void templateMatchingRules() throws Exception {
        Scanner.placeFinger(4);
        byte[] record = Scanner.record();
        acpl_FM220_SDK sdk = sdk(false);
        // Matching against a clone checks the template's content, not the array's identity.
        assertTrue(sdk.MatchFM220(record, record.clone()));
        assertFalse(sdk.MatchFM220(record, null));
        assertFalse(sdk.MatchFM220(null, record));
        // A null on either side gives false rather than an exception, as do strings that cannot be
        // read as templates.
        assertFalse(sdk.MatchFM220String("not*base64!", "@@@"));
    }

    @Test
    public void captureAndMatchReportsThroughScanMatch() throws Exception {
        acpl_FM220_SDK sdk = initialised();
        Scanner.placeFinger(5);
        byte[] record = Scanner.record();

        sdk.MatchFM220(2, true, false, record);
        // The finger on the scanner is the one the record was taken from, so ScanMatchFM220
        // reports success.
        assertTrue(matched.poll(10, TimeUnit.SECONDS).getResult());

        Scanner.placeFinger(6);
        sdk.MatchFM220(2, true, false, record);
        fm220_Capture_Result other = matched.poll(10, TimeUnit.SECONDS);
        assertFalse(other.getResult());
        // A different finger (seed 6) against the seed-5 record reports failure with this exact
        // error text.
        assertEquals("Please put right finger", other.getError());
    }
}
