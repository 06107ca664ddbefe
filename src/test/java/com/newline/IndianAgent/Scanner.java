/*
 * Gives tests a scanner on Robolectric's USB host and control over its finger. attach registers a
 * mocked device with the shadow USB manager. placeFinger and liftFinger set or clear the
 * fm220.finger property. record fills a buffer through FP.GetTemplate. log and clearLog read and
 * delete the app's debug log file.
 */
package com.newline.IndianAgent;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import com.startek.fingerprint.library.FP;

import org.apache.cordova.dialogs.DebugLogger;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a stand-in FM220 on Robolectric's USB host, finger files and the app's log. */
public class Scanner {

    public static final int TELECOM = 0x8225;
    public static final int OTHER = 0x8220;

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Every call makes new mocks, so attaching twice gives two distinct devices. The name ends in
     * the product id in decimal: OTHER gives a name ending in 33312.
     */
    public static UsbDevice attach(int productId, boolean permission) {
        UsbDevice device = mock(UsbDevice.class);
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(device.getVendorId()).thenReturn(0x0BCA);
        when(device.getProductId()).thenReturn(productId);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + productId);
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(usbInterface);
        // addOrUpdateUsbDevice both lists the device and sets its permission; grant calls it again
        // with true.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static void grant(UsbDevice device) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    /** Writes a finger of random bytes and places it on the stand-in scanner. */
    public static File placeFinger(long seed) throws IOException {
        byte[] bytes = new byte[4096];
        // A fixed seed gives the same bytes on every run, so a given seed always places the same
        // finger.
        new Random(seed).nextBytes(bytes);
        File finger = File.createTempFile("finger", ".raw");
        finger.deleteOnExit();
        Files.write(finger.toPath(), bytes);
        System.setProperty("fm220.finger", finger.getPath());
        return finger;
    }

    /** The stand-in's ISO record for the finger on the scanner, cut to its length. */
    public static byte[] record() {
        byte[] record = new byte[512];
        FP.GetTemplate(record);
        // The record length is the big-endian 16-bit value in bytes 10 and 11. For example, 0x01
        // and 0x20 give 288, so only the first 288 of the 512 bytes are kept. A length over 512
        // would pad the copy with zeros.
        return Arrays.copyOf(record, (record[10] & 0xFF) << 8 | (record[11] & 0xFF));
    }

    public static void liftFinger() {
        System.clearProperty("fm220.finger");
    }

    public static String log() throws IOException {
        // A missing log file reads as empty, so callers can search it before anything has been
        // written.
        return DebugLogger.LOG_FILE.exists() ? new String(Files.readAllBytes(DebugLogger.LOG_FILE.toPath())) : "";
    }

    public static void clearLog() {
        DebugLogger.LOG_FILE.delete();
    }
}
