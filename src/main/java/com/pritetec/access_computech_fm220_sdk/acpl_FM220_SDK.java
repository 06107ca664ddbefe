/*
 * Drives a USB fingerprint scanner through calls into FP and reports captures and template matches
 * to an FM220_Scanner_Interface handler. A constructor or getInstance sets the library path, and
 * InitScannerFM220 opens and claims the USB device, connects through FP and reads the serial
 * number. CaptureFM220 and the four-argument MatchFM220 work only after that succeeds; otherwise
 * they report error 501. Each capture or match runs a polling loop on a new thread, and both
 * progress and results reach the handler on that thread. The threads and callers share
 * initSuccess, stopCapture, CaptureProgress, NFIQ and bMapArray, with CaptureProgress letting one
 * loop run at a time; stopCaptureFM220 ends a loop, and unInitFM220 waits for it before releasing
 * the connection.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.startek.fingerprint.library.FP;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance holds one USB connection and one set of capture flags, so every capture and match
 * on an instance uses the device opened by its last InitScannerFM220.
 */
public class acpl_FM220_SDK {

    /**
     * Value last returned by FP.GetNFIQ in a capture or match thread; a successful result copies
     * it and a failed one reports 0.
     */
    private int NFIQ;
    /**
     * Device, connection and interface are replaced by each InitScannerFM220 and released by
     * unInitFM220; the capture threads never read them directly.
     */
    private UsbDevice USBDEV;
    private UsbDeviceConnection usbConn;
    private UsbInterface usbIf;

    /**
     * Set true only at the end of a successful InitScannerFM220. It is cleared when init starts,
     * by unInitFM220, and by a loop that gets -2 from FP.Capture; the loops test it on each pass,
     * so clearing it ends them and later calls get 501 until the next init.
     */
    private boolean initSuccess = false;
    /**
     * Stop request tested by the loops on each pass. Set by stopCaptureFM220 and unInitFM220, and
     * reset to false by a successful init and by each loop just before it starts polling, so a
     * stop must come after that point to count.
     */
    private boolean stopCapture = false;

    private String DeviceSerialNo = "";
    /**
     * True while a capture or match loop owns the scanner, from startCapture until its thread
     * clears it before the final callback or in its catch. volatile lets unInitFM220, polling on
     * another thread, see that clear.
     */
    private volatile boolean CaptureProgress = false;
    /**
     * Buffer passed to FP.GetImageBuffer and then decoded by BitmapFactory. Capture and match both
     * write it, and a successful capture hands out this same array through setFPArray.
     */
    private byte[] bMapArray = new byte[308278];
    /**
     * Pass limit for CaptureFM220's loop, stored as twice the Settimeout argument; the default 40
     * reads back as 20 from Gettimeout. MatchFM220 does not use it.
     */
    private int TimeOut_value = 40;
    /**
     * Chooses the init path: true uses ConnectCaptureDriver2 with the device key and serial
     * checks, and false uses ConnectCaptureDriver with neither.
     */
    private Boolean TelecomDevice;

    /**
     * Receives every progress and result callback; the capture threads call it directly.
     */
    private FM220_Scanner_Interface FM220_Interface;

    /**
     * Same as the three-argument constructor with TelecomDevice fixed to true. Any exception, a
     * null handler included, is caught and printed under one fixed message, so construction never
     * throws and the FP setup calls after the failure are skipped.
     */
    public acpl_FM220_SDK(Context context, final FM220_Scanner_Interface fmsi) {

        try {
            if (fmsi == null) {
                throw new Exception("FM220 SDK init failed: Can not find handler!");
            }
            TelecomDevice = true;
            FM220_Interface = fmsi;

            // The path is the parent of the app's files directory plus "/lib/": a files directory
            // of <data dir>/files gives <data dir>/lib/.
            FP.SetFPLibraryPath(context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        } catch (Exception e) {
            new Exception("Error initializing Native Libs. PL check SO files.").printStackTrace();
        }
    }

    /**
     * TELECOM_DEVICE is stored as given and picks the init path in InitScannerFM220; the rest
     * matches the two-argument constructor.
     */
    public acpl_FM220_SDK(Context context, final FM220_Scanner_Interface fmsi, final Boolean TELECOM_DEVICE) {

        try {
            if (fmsi == null) {
                throw new Exception("FM220 SDK init failed: Can not find handler!");
            }
            TelecomDevice = TELECOM_DEVICE;
            FM220_Interface = fmsi;

            FP.SetFPLibraryPath(context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        } catch (Exception e) {
            new Exception("Error initializing Native Libs. PL check SO files.").printStackTrace();
        }
    }

    /**
     * Instance kept by getInstance. The constructors stay public, so objects built with new are
     * separate from it and keep their own flags.
     */
    private static acpl_FM220_SDK mInstance = null;

    /** Marks a capture or match as running; false when one already is, in one step for both threads. */
    private synchronized boolean startCapture() {
        if (CaptureProgress) {
            return false;
        }
        CaptureProgress = true;
        return true;
    }

    /**
     * Synchronized on the class, so two threads cannot both create the instance. Only the first
     * call's context, handler and TEL are used; later calls return that instance and ignore their
     * arguments.
     */
    public static synchronized acpl_FM220_SDK getInstance(Context context, final FM220_Scanner_Interface fmsi, final Boolean TEL) throws Exception {
        if (mInstance == null) {
            mInstance = new acpl_FM220_SDK(context, fmsi, TEL);
        }
        return mInstance;
    }

    /**
     * Opens the scanner, connects the driver and reads its serial number. It never throws: every
     * failure comes back in the result with a numbered error. On any failure but 103 (a capture is
     * running, which keeps its state) initSuccess stays false and DeviceSerialNo stays empty,
     * because both are cleared before the other checks. A null
     * ALLOWED_KEYS on a telecom device ends in the "Exception:-" branch.
     */
    public fm220_Init_Result InitScannerFM220(final UsbManager mUsbManager, UsbDevice USDEV, final String ALLOWED_KEYS) {

        // macKey is the 8-byte buffer passed to FP.GetPreAllocatedKey on the telecom path and
        // decoded as the device key.
        final fm220_Init_Result result = new fm220_Init_Result();
        final byte[] macKey = new byte[8];

        // USBDEV is replaced before any check, so even a refused or failed call changes it.
        USBDEV = USDEV;

        try {

            // The result starts with an empty serial so every early return carries "" rather than
            // an unset value.
            result.setSerialNo("");

            // Re-initialising while a capture thread runs would pull the connection out from under
            // FP.Capture, so the call is refused, and the running capture keeps its state.
            if (CaptureProgress) {
                result.setResult(false);
                result.setError("103 :- Capturing in progress. This should not be called.");
                return result;
            }
            DeviceSerialNo = "";
            initSuccess = false;

            // Checks run in this order and the first failure returns: null device 100, null
            // manager 101, no permission 102, no interfaces 201. None of them touches the existing
            // connection.
            if (USDEV == null) {
                result.setResult(false);
                result.setError("100 :- Usb Device connection not completed.");
                return result;
            }
            if (mUsbManager == null) {
                result.setResult(false);
                result.setError("101 :- Usb Manager not configured.");
                return result;
            }
            if (!mUsbManager.hasPermission(USDEV)) {
                result.setResult(false);
                result.setError("102 :- Usb permission not granted.");
                return result;
            }
            if (USDEV.getInterfaceCount() <= 0) {
                result.setResult(false);
                result.setError("201 :- USB Interface failed.");
                return result;
            }

            // Drops any driver and connection left over from an earlier init before the connection
            // fields are replaced.
            FP.DisconnectCaptureDriver(usbConn, usbIf);
            if (usbConn != null) {
                usbConn.close();
            }
            usbConn = null;

            // Only interface 0 is used. If openDevice returns null, the next line throws and the
            // catch reports "Exception:-" with the exception's message.
            usbIf = USDEV.getInterface(0);
            usbConn = mUsbManager.openDevice(USDEV);

            if (usbConn.getFileDescriptor() == -1) {
                result.setResult(false);
                result.setError("202 :- USB Connection Failed.");
                return result;
            }

            // Releasing and then claiming with force true takes the interface even when a kernel
            // driver holds it, as claimInterface does when force is set.
            usbConn.releaseInterface(usbIf);
            usbConn.claimInterface(usbIf, true);

            int ret;
            String SerialNo = "";

            // The telecom path accepts the device only if its key appears in ALLOWED_KEYS and may
            // write a fresh serial; the other path just connects and reads the serial. A negative
            // ret from either connect call ends in 203.
            if (TelecomDevice) {
                ret = FP.ConnectCaptureDriver2(usbConn, USBDEV);
                if (ret >= 0) {

                    boolean mac_match = false;
                    boolean sl_match = false;

                    // The key is decoded and tested against a character pattern; if the first read
                    // fails the pattern it is read once more after 100 ms, and only a key that
                    // passes is compared at all.
                    FP.GetPreAllocatedKey(macKey);
                    String mac = new String(macKey, "UTF-8");
                    if (!mac.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {
                        Thread.sleep(100);
                        FP.GetPreAllocatedKey(macKey);
                        mac = new String(macKey, "UTF-8");
                    }
                    if (mac.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {

                        // ALLOWED_KEYS is split on commas with any spaces around them; each entry
                        // is trimmed and compared with equals to the decoded key, which is not
                        // trimmed. "K1 , K2" gives the entries "K1" and "K2", and the first exact
                        // match ends the search.
                        List<String> KeyList = Arrays.asList(ALLOWED_KEYS.split("\\s*,\\s*"));
                        for (String _key1 : KeyList) {
                            if (_key1.trim().equals(mac)) {
                                mac_match = true;
                                break;
                            }
                        }
                    }
                    // A key that failed the pattern or matched no entry stops here with 104 after
                    // FP.DisconnectCaptureDriver.
                    if (!mac_match) {
                        FP.DisconnectCaptureDriver(usbConn, usbIf);
                        result.setResult(false);
                        result.setError("104 :- DeviceKey does not match!!");
                        return result;
                    }
                    SerialNo = GetDeviceSerialNumber();
                    if (SerialNo == null) {
                        SerialNo = GetDeviceSerialNumber();
                    }
                    // A serial counts as valid when it is longer than 3 characters and matches the
                    // alphanumeric pattern; "AB1" fails on length alone.
                    if (SerialNo.length() > 3 && SerialNo.matches("^*[a-zA-Z0-9]*")) {
                        sl_match = true;
                    }

                    // mac_match is always true by this point, so this block runs only for an
                    // invalid serial.
                    if (!(mac_match) || !(sl_match)) {
                        if (!(sl_match)) {
                            // The new serial is "BK" plus month, day and hour as two digits each,
                            // 8 characters in all; Locale.UK keeps the digits ASCII whatever the
                            // device locale. It fills the first 8 bytes of the 16-byte buffer and
                            // the rest stay zero.
                            final String newSerial = "BK" + new SimpleDateFormat("MMddHH", Locale.UK).format(new Date());

                            final byte[] newSerialBytes = newSerial.getBytes("UTF-8");
                            final byte[] serialBuffer = new byte[16];
                            int i;
                            for (i = 0; i < newSerialBytes.length && i < 8; i++) {
                                serialBuffer[i] = newSerialBytes[i];
                            }
                            for (i = 8; i < 16; i++) {
                                serialBuffer[i] = 0;
                            }
                            FP.SetSerialNumber(serialBuffer);
                            SerialNo = newSerial;
                        }

                        // After the serial is written, the driver and connection are torn down
                        // and, after 100 ms, the device is opened, claimed and connected again; a
                        // failure at either step returns 203.
                        FP.DisconnectCaptureDriver(usbConn, usbIf);
                        usbConn.close();
                        Thread.sleep(100);

                        usbConn = null;
                        usbIf = USDEV.getInterface(0);
                        usbConn = mUsbManager.openDevice(USDEV);

                        if (usbConn.getFileDescriptor() == -1) {
                            result.setResult(false);
                            result.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                            return result;
                        }

                        usbConn.releaseInterface(usbIf);
                        usbConn.claimInterface(usbIf, true);

                        // The fresh connection is disconnected once before connecting, the same
                        // disconnect-then-connect order used at the start of the method.
                        FP.DisconnectCaptureDriver(usbConn, usbIf);

                        ret = FP.ConnectCaptureDriver2(usbConn, USDEV);

                        if (ret < 0) {
                            FP.DisconnectCaptureDriver(usbConn, usbIf);
                            usbConn.close();
                            result.setResult(false);
                            result.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                            return result;
                        }
                    }
                } else {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    usbConn.close();
                    result.setResult(false);
                    result.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return result;
                }
            } else {
                // Non-telecom devices skip the key and serial checks; whatever
                // GetDeviceSerialNumber returns becomes the serial, even an empty string.
                ret = FP.ConnectCaptureDriver(usbConn, USBDEV);
                if (ret >= 0) {

                    SerialNo = GetDeviceSerialNumber();
                    if (SerialNo == null) {
                        SerialNo = GetDeviceSerialNumber();
                    }

                } else {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    usbConn.close();
                    result.setResult(false);
                    result.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return result;
                }
            }

            // State is committed only after every check passed. CaptureProgress and stopCapture
            // are reset so a new capture starts clean, and DeviceSerialNo is what capture results
            // report.
            initSuccess = true;
            CaptureProgress = false;
            stopCapture = false;
            DeviceSerialNo = SerialNo;

            result.setSerialNo(SerialNo);
            result.setResult(true);
            result.setError("");
            return result;
        } catch (final Exception e) {
            result.setResult(false);
            result.setError("Exception:-" + e.getMessage());
            return result;
        }
    }

    /**
     * Passes WSQLoc to FP unchanged and returns its value; none of these three registration calls
     * checks initSuccess or the connection.
     */
    public int SetRegistration(final int WSQLoc) {
        return FP.SetRegistration(WSQLoc);
    }

    public boolean GetRegistration(final int WSQLoc) {
        return FP.GetRegistration(WSQLoc);
    }

    public int ResetRegistration(final int WSQLoc) {
        return FP.ResetRegistration(WSQLoc);
    }

    /**
     * Keeps at most the first 9 of 16 bytes as the serial. If any of the first four bytes is zero,
     * FP.GetSerialNumber is called once more, and no further retries follow.
     */
    private String GetDeviceSerialNumber() throws UnsupportedEncodingException    //Get Device Serial Number.
    {
        byte[] sRead_outSerial = new byte[16];
        FP.GetSerialNumber(sRead_outSerial);

        int i = 0;

        for (i = 0; i < 4; i++) {
            if (sRead_outSerial[i] == 0x00) {
                FP.GetSerialNumber(sRead_outSerial);
                break;
            }
        }

        // Bytes 9 to 15 are always cleared. Byte 8 stays only if it is an ASCII digit, 0x30 to
        // 0x39; when it goes, byte 7 is tested the same way. Example: "ABC1234" then 'Z' at 7 and
        // 'X' at 8 clears both and returns "ABC1234"; with '5' at 8, "ABC1234Z5" comes back.
        for (i = 15; i >= 9; i--)
            sRead_outSerial[i] = 0;

        if ((sRead_outSerial[8] > 0x39) || (sRead_outSerial[8] < 0x30)) {
            sRead_outSerial[8] = 0;
            if ((sRead_outSerial[7] > 0x39) || (sRead_outSerial[7] < 0x30))
                sRead_outSerial[7] = 0;
        }
        // trim drops leading and trailing zero bytes and spaces, since String.trim removes every
        // char up to U+0020; a zero in the middle stays in the string.
        return new String(sRead_outSerial, "UTF-8").trim();
    }

    /**
     * Only sets the flag; the running loop sees it after its current FP.Capture returns and then
     * sends its final callback.
     */
    public void stopCaptureFM220() {
        stopCapture = true;
    }

    /**
     * True only from a successful InitScannerFM220 until unInitFM220, the next init call that gets
     * past the 103 check, or a loop's -2 from FP.Capture.
     */
    public boolean FM220Initialized() {
        return initSuccess;
    }

    public boolean FM220isTelecom() {
        return TelecomDevice;
    }

    /**
     * Blocks the caller for at least 300 ms, then until any running loop clears CaptureProgress.
     * Called from inside ScannerProgressFM220 it would wait forever, since that callback runs on
     * the loop's thread while CaptureProgress is still true.
     */
    public void unInitFM220() {

        try {
            stopCapture = true;
            DeviceSerialNo = "";
            initSuccess = false;

            // Wait for 150 millisec
            Thread.sleep(150);

            // Setting initSuccess and stopCapture first makes the loop leave at its next check,
            // and its thread clears CaptureProgress before the last callback, which ends this
            // wait.
            while (CaptureProgress) {
                Thread.sleep(50);
            }
            Thread.sleep(150);
            FP.DisconnectCaptureDriver(usbConn, usbIf);
        } catch (Exception e) {
            e.getMessage();
        }
        // Closing sits in its own try so it is still attempted when the wait or disconnect throws;
        // a null usbConn, as before any init, throws here and is swallowed.
        try {
            usbConn.close();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Neither preview nor Mode_Sync is set, so only ScanCompleteFM220 is called and the loop gets
     * the longer no-preview limit.
     */
    public void CaptureFM220(final int Qscore) {

        CaptureFM220(Qscore, false, false);
    }

    /**
     * Returns at once; a new thread does the work, and every callback, the result included,
     * arrives on that thread rather than the caller's. Progress calls are made only when
     * DisplayImage or Mode_Sync is true.
     */
    public void CaptureFM220(final int Qscore, final boolean Mode_Sync, final boolean DisplayImage) {


        Thread thread = new Thread() {
            public void run() {
                super.run();

                boolean preview = DisplayImage;

                // Without preview the limit is 1.5 times the stored count: the default 40 becomes
                // 60, and Settimeout(15), stored as 30, becomes 45. Because the check k > timeOut
                // runs before k grows, FP.Capture runs at most timeOut + 2 times.
                int timeOut = TimeOut_value;
                if (!preview) {
                    timeOut = (int) (TimeOut_value * 1.5);
                }

                final fm220_Capture_Result result = new fm220_Capture_Result();
                result.setResult(false);
                result.setSerialNo("");

                try {
                    int ret = -1;
                    int k = 0;

                    // The init check comes before claiming the scanner, so a 501 leaves
                    // CaptureProgress untouched.
                    if (!initSuccess) {
                        result.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(result);
                        return;
                    }

                    // startCapture claims the scanner in one synchronized step; a second call
                    // while this loop runs gets 502 and leaves the running one alone.
                    if (startCapture()) {

                        String Message = "Place Finger.";
                        int NFIQ_process_count = 0;

                        // The first progress call carries no image, only the prompt.
                        if (preview || Mode_Sync) {
                            FM220_Interface.ScannerProgressFM220(preview, null, Mode_Sync, Message);
                        }

                        stopCapture = false;
                        System.gc(); //Garbage Cleaning
                        Thread.sleep(50);
                        // Each pass runs FP.Capture once. The loop ends on an accepted read, on
                        // device loss (-2), on stopCaptureFM220/unInitFM220, or when k passes
                        // timeOut.
                        while (initSuccess && !stopCapture) {
                            ret = FP.Capture();


                            // A read counts only if NFIQ is nonzero and at most Qscore, or once
                            // more than four reads were rejected. With Qscore 3 and every read at
                            // 5, reads one to five raise NFIQ_process_count to 5 and the sixth is
                            // accepted at 5. An NFIQ of 0 is never accepted and counts as a
                            // rejection.
                            if (initSuccess && !stopCapture && ret == 0) {
                                NFIQ = FP.GetNFIQ();
                                if (NFIQ != 0 && (NFIQ <= Qscore || NFIQ_process_count > 4)) {
                                    break;
                                } else {
                                    Message = "Improving quality..";
                                    NFIQ_process_count += 1;
                                }
                            }

                            if (ret == -2 || !initSuccess) {
                                // Clearing initSuccess here means later captures and matches get
                                // 501 until InitScannerFM220 runs again.
                                initSuccess = false;
                                break;
                            }

                            if (k > timeOut) {
                                break;
                            }
                            k += 1;


                            // A nonzero ret becomes a position or pressure hint; a read rejected
                            // for quality keeps "Improving quality..".
                            if (ret != 0) {
                                Message = decodeCaptureResult(ret);
                            }

                            Bitmap _scanImage = null;

                            // Without preview, or once stopped, no image is fetched and the
                            // message gets the "Bitmap can't create" suffix, which is seen only
                            // when Mode_Sync sends it.
                            if (initSuccess && !stopCapture && preview) {
                                FP.GetImageBuffer(bMapArray);
                                _scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);

                                if (_scanImage == null) {
                                    Message += "Bitmap not create";
                                }
                            } else {
                                Thread.sleep(10);
                                Message += "Bitmap can't create";
                            }
                            if (preview || Mode_Sync) {
                                FM220_Interface.ScannerProgressFM220(preview, _scanImage, Mode_Sync, Message);
                            }

                            Thread.sleep(20);

                            // Forcing ret to -2 makes the template step below fail even when this
                            // pass read a finger, so a stop never yields a template.
                            if (!initSuccess || stopCapture) {
                                ret = -2;
                                break;
                            }
                        }

                        Bitmap scanImage = null;

                        // The last image is fetched even after a timeout, so a failed result can
                        // still carry a bitmap; after a stop or device loss it stays null.
                        if (initSuccess && !stopCapture) {
                            FP.GetImageBuffer(bMapArray);
                            scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                        }

                        byte[] tmpTemplate = new byte[512];

                        if (initSuccess && !stopCapture && ret == 0) {
                            FP.GetTemplate(tmpTemplate);
                            NFIQ = FP.GetNFIQ();
                            Message = "Success";
                            // The template length is read from bytes 10 and 11, high byte first,
                            // with byte 11 made unsigned: 0x01 and 0x2C give 256 + 44 = 300, so
                            // only 300 of the 512 bytes are copied out.
                            int sizeArray = tmpTemplate[10] * 256 + ((tmpTemplate[10] < 0) ? 256 : 0);
                            int sizeArray2 = (tmpTemplate[11] >= 0) ? (tmpTemplate[11]) : (256 + tmpTemplate[11]);
                            int sizeofISOTemplate = sizeArray + sizeArray2;
                            byte[] isoTemplate = new byte[sizeofISOTemplate];
                            System.arraycopy(tmpTemplate, 0, isoTemplate, 0, sizeofISOTemplate);
                            tmpTemplate = isoTemplate;
                        } else {
                            // Because stopCaptureFM220 leaves initSuccess true, a stopped capture
                            // reports "Capture fail or Timeout."; "Aborted.." appears only when
                            // initSuccess is false and stopCapture is true, as after unInitFM220,
                            // and a device loss gives "Pl check device".
                            tmpTemplate = null;
                            if (initSuccess) {
                                Message = "Capture fail or Timeout.";
                            } else if (stopCapture) {
                                Message = "Aborted..";
                            } else {
                                Message = "Pl check device";
                            }
                        }

                        if (preview || Mode_Sync) {
                            FM220_Interface.ScannerProgressFM220(preview, scanImage, Mode_Sync, Message);
                        }

                        try {
                            // The loop still holds CaptureProgress during this pause, so a call
                            // arriving now gets 502.
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        // Cleared before ScanCompleteFM220, so the handler may start the next
                        // capture from inside that callback, and unInitFM220's wait ends here.
                        CaptureProgress = false;

                        // The serial is reported only while the device is still initialised.
                        if (initSuccess) {
                            result.setSerialNo(DeviceSerialNo);
                        } else {
                            result.setSerialNo("");
                        }


                        // Failures use the code 500 plus the final message and may still carry the
                        // last image.
                        if (tmpTemplate == null) {
                            result.setNFIQ(0);
                            result.setScanImage(scanImage);
                            result.setISO_Template(null);
                            result.setResult(false);
                            result.setError("500 :- " + Message);
                            FM220_Interface.ScanCompleteFM220(result);
                            return;
                        } else {
                            // The raw image is the shared bMapArray itself. The next capture or match
                            // overwrites what the receiver of this result holds.
                            result.setNFIQ(NFIQ);
                            result.setScanImage(scanImage);
                            result.setISO_Template(tmpTemplate);
                            result.setResult(true);
                            result.setFPArray(bMapArray);
                            result.setError("");
                            FM220_Interface.ScanCompleteFM220(result);
                            return;
                        }
                    } else {
                        // The 502 answer goes through ScanCompleteFM220 on this new thread while
                        // the running loop goes on.
                        result.setError("502 :- Capturing Finger. This call is ignored!");
                        FM220_Interface.ScanCompleteFM220(result);
                        return;
                    }
                } catch (Exception e) {
                    // Clearing the claim lets later calls in; without it every capture and match
                    // would get 502 from then on.
                    CaptureProgress = false;
                    result.setSerialNo("");
                    result.setNFIQ(0);
                    result.setScanImage(null);
                    result.setISO_Template(null);
                    result.setResult(false);
                    result.setError("Exception :- " + e.getMessage());
                    FM220_Interface.ScanCompleteFM220(result);
                } finally {
                    System.gc();
                }
            }
        };

        thread.start();
    }


    /**
     * Works like CaptureFM220 but uses the fixed ACC_NC limit instead of TimeOut_value, ends only
     * after two good reads, and compares the final template with Id1_fpdata. Results come through
     * ScanMatchFM220, while the 501 and 502 refusals go through ScanCompleteFM220, and the
     * template itself is not returned.
     */
    public void MatchFM220(final int Qscore, final boolean Mode_Sync, final boolean DisplayImage, final byte[] Id1_fpdata) {
        try {

            Thread thread = new Thread() {
                public void run() {
                    super.run();

                    boolean preview = DisplayImage;

                    final fm220_Capture_Result result = new fm220_Capture_Result();
                    result.setResult(false);
                    result.setSerialNo("");

                    try {
                        int ret = -1;
                        int k = 0;

                        if (!initSuccess) {
                            result.setError("501 :- FM220 not initialised!");
                            FM220_Interface.ScanCompleteFM220(result);
                            return;
                        }

                        if (startCapture()) {

                            String Message = "Place Finger.";

                            if (preview || Mode_Sync) {
                                FM220_Interface.ScannerProgressFM220(preview, null, Mode_Sync, Message);
                            }

                            stopCapture = false;

                            System.gc(); //Garbage Cleaning

                            Thread.sleep(50);

                            int ACC_NC = 40; //Abort Capture Count. TimeOut based on number of Capture
                            int Q_GoodRead = 0; //Read Success. GOOD QUality read is >=2

                            while (initSuccess && !stopCapture) {
                                ret = FP.Capture();

                                // Q_GoodRead counts earlier passes, so the loop ends on the first
                                // ret 0 after two good reads, and that read's own quality is not
                                // checked. With Qscore 3 and NFIQ 2 on the first two reads, the
                                // third read with ret 0 ends the loop and its template is the one
                                // matched.
                                if (ret == 0 && Q_GoodRead >= 2) {
                                    break;
                                }

                                if (ret == -2 || !initSuccess) {
                                    initSuccess = false;
                                    break;
                                }

                                if (k > ACC_NC) {
                                    break;
                                }

                                k += 1;

                                Bitmap _scanImage = null;

                                if (initSuccess && !stopCapture && preview) {
                                    FP.GetImageBuffer(bMapArray);
                                    _scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);

                                } else {

                                    Thread.sleep(10);
                                }

                                // Decoded on every pass, ret 0 included; decodeCaptureResult(0)
                                // matches no case and returns "Pl Wait..", which a good read keeps
                                // and a low-quality one replaces.
                                Message = decodeCaptureResult(ret);

                                if (initSuccess && !stopCapture && ret == 0) {
                                    NFIQ = FP.GetNFIQ();
                                    if (NFIQ == 0 || NFIQ > Qscore) {
                                        Message = "Improving quality..";
                                    } else {
                                        Q_GoodRead += 1;
                                    }
                                }

                                if (preview || Mode_Sync) {
                                    FM220_Interface.ScannerProgressFM220(preview, _scanImage, Mode_Sync, Message);
                                }

                                Thread.sleep(20);

                                if (!initSuccess || stopCapture) {
                                    ret = -2;
                                    break;
                                }
                            }

                            Bitmap scanImage = null;

                            if (initSuccess && !stopCapture) {
                                FP.GetImageBuffer(bMapArray);
                                scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                            }

                            byte[] tmpTemplate = new byte[512];

                            if (initSuccess && !stopCapture && ret == 0) {
                                FP.GetTemplate(tmpTemplate);
                                NFIQ = FP.GetNFIQ();

                                Message = "Success";

                                int sizeArray = tmpTemplate[10] * 256 + ((tmpTemplate[10] < 0) ? 256 : 0);
                                int sizeArray2 = (tmpTemplate[11] >= 0) ? (tmpTemplate[11]) : (256 + tmpTemplate[11]);

                                int sizeofISOTemplate = sizeArray + sizeArray2;
                                byte[] isoTemplate = new byte[sizeofISOTemplate];

                                System.arraycopy(tmpTemplate, 0, isoTemplate, 0, sizeofISOTemplate);
                                tmpTemplate = isoTemplate;
                            } else {
                                tmpTemplate = null;
                                if (initSuccess) {
                                    Message = "Capture fail or Timeout.";
                                } else if (stopCapture) {
                                    Message = "Aborted..";
                                } else {
                                    Message = "Pl check device";
                                }
                            }

                            if (preview || Mode_Sync) {
                                FM220_Interface.ScannerProgressFM220(preview, scanImage, Mode_Sync, Message);
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            CaptureProgress = false;

                            if (initSuccess) {
                                result.setSerialNo(DeviceSerialNo);
                            } else {
                                result.setSerialNo("");
                            }

                            if (tmpTemplate == null) {
                                result.setNFIQ(0);
                                result.setScanImage(scanImage);
                                result.setISO_Template(null);
                                result.setResult(false);
                                // A failed capture here is prefixed 502 plus the final message and
                                // goes to ScanMatchFM220 rather than ScanCompleteFM220.
                                result.setError("502 :- " + Message);
                                FM220_Interface.ScanMatchFM220(result);
                                return;
                            } else {
                                // A score of 0 or more is taken as a match; a negative score
                                // reports "Please put right finger" with NFIQ 0.
                                int matchscore = FP.ISOminutiaMatch360Ex(Id1_fpdata, tmpTemplate);
                                if (matchscore >= 0) {
                                    result.setNFIQ(NFIQ);
                                    result.setScanImage(scanImage);
                                    result.setResult(true);
                                    result.setError("");
                                    FM220_Interface.ScanMatchFM220(result);
                                } else {
                                    result.setNFIQ(0);
                                    result.setScanImage(scanImage);
                                    result.setResult(false);
                                    result.setError("Please put right finger");
                                    FM220_Interface.ScanMatchFM220(result);
                                }
                            }

                        } else {
                            result.setError("502 :- Capturing Finger. This call is ignored!");
                            FM220_Interface.ScanCompleteFM220(result);
                        }
                    } catch (Exception e) {
                        CaptureProgress = false;
                        result.setSerialNo("");
                        result.setNFIQ(0);
                        result.setScanImage(null);
                        result.setISO_Template(null);
                        result.setResult(false);
                        result.setError("Exception :- " + e.getMessage());

                        FM220_Interface.ScanMatchFM220(result);

                    } finally {
                        System.gc();
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous and independent of the device state, so it needs no InitScannerFM220. A null
     * template or any exception gives false, and a score of 0 or more gives true.
     */
    public boolean MatchFM220(byte[] probe, byte[] gallery) {

        if (probe != null && gallery != null) {

            try {
                final int matchScore = FP.ISOminutiaMatch360Ex(probe, gallery);
                return matchScore >= 0;
            } catch (Exception e) {
                return false;
            } finally {
                System.gc();
            }
        }

        System.gc();
        return false;
    }

    /**
     * Both strings are Base64-decoded before the same score test; an invalid Base64 string makes
     * decode throw IllegalArgumentException, which is caught and returns false.
     */
    public boolean MatchFM220String(String probe, String gallery) {
        try {
            byte[] probe_ISO_Template = Base64.decode(probe, Base64.DEFAULT);
            byte[] gallery_ISO_Template = Base64.decode(gallery, Base64.DEFAULT);

            if (probe_ISO_Template != null && gallery_ISO_Template != null) {
                int matchScore = FP.ISOminutiaMatch360Ex(probe_ISO_Template, gallery_ISO_Template);
                return matchScore >= 0;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Set scanner timeout value
     *
     * @param tvalue Timeout Value
     */
    public void Settimeout(final int tvalue) {

        int tmp_Tvalue = tvalue;
        // Values under 10, negatives included, become 10 before doubling: 5 is stored as 20 and 15
        // as 30.
        if (tvalue < 10) {
            tmp_Tvalue = 10;
        }
        TimeOut_value = tmp_Tvalue * 2;
    }

    /**
     * Halves the stored count, so the value from Settimeout comes back. A capture without preview
     * allows 1.5 times the count for itself and leaves the stored one as it is.
     */
    public int Gettimeout() {
        return TimeOut_value / 2;
    }

    /**
     * Builds a hint from two bit fields of ret: the bits under 0x2F00 choose one of nine position
     * messages, and the bits under 0xE0 may add a pressure message after a newline. Other bits are
     * ignored, and a value matching no case in either field gives "Pl Wait..". Example: 0x0A80
     * gives "Move Finger to Bottom-Right" followed by " \n Clean Finger ".
     */
    private String decodeCaptureResult(final int ret) {

        String Message = "";
        switch (ret & 0x2F00) {
            case 0x0A00:
                Message = "Move Finger to Bottom-Right";
                break;
            case 0x0600:
                Message = "Move finger to Bottom-Left";
                break;
            case 0x0900:
                Message = "Move Finger to Top-Right";
                break;
            case 0x0500:
                Message = "Move finger to Top-Left";
                break;
            case 0x0800:
                Message = "Move Finger to Right";
                break;
            case 0x0400:
                Message = "Move finger to Left";
                break;
            case 0x0200:
                Message = "Move down..  Too Up";
                break;
            case 0x0100:
                Message = "Move UP..  Too down";
                break;
            case 0x2000:
                Message = "Pl place Finger";
                break;
        }
        // The second field appends, so both hints can appear; a combination such as 0x0300 in the
        // first field matches no case and leaves only the pressure text.
        switch (ret & 0xE0) {
            case 0x80:
                Message += " \n Clean Finger ";
                break;
            case 0x20:
                Message += " \n Press Lightly or wipe finger";
                break;
            case 0x60:
                Message += " \n Press Hard ";
                break;
            case 0x40:
                Message += " \n Press Hard or Moist finger";
                break;
        }

        if (Message.length() == 0) {
            Message = "Pl Wait..";
        }
        return Message;
    }
}
