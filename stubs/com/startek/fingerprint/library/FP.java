package com.startek.fingerprint.library;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * STAND-IN for the FM220 scanner's native driver, which is a device and cannot be had here. It
 * lets acpl_FM220_SDK run: the finger on the scanner is the file named by the system property
 * "fm220.finger" (none set: no finger), its quality the property "fm220.nfiq" (default 1). Images
 * and ISO 19794-2 templates are computed from the finger's bytes; two templates match when their
 * bodies are equal.
 */
public class FP {

    private static final int VENDOR_ID = 0x0BCA;
    private static final int STATUS_PLACE_FINGER = 0x2000;
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int BMP_HEADER = 1078;
    private static final int RECORD_HEADER = 12;

    private static String libraryPath;
    private static boolean sdkInitialised;
    private static boolean connected;
    private static final byte[] serialNumber = Arrays.copyOf("FM220SIM01".getBytes(), 16);
    private static final byte[] preAllocatedKey = "SIMKEY01".getBytes();
    private static int registration;

    public static int SetFPLibraryPath(String path) {
        libraryPath = path;
        return 0;
    }

    public static int InitialSDK() {
        sdkInitialised = libraryPath != null;
        return sdkInitialised ? 0 : -1;
    }

    public static int ConnectCaptureDriver(UsbDeviceConnection connection, UsbDevice device) {
        connected = connection != null && device != null && device.getVendorId() == VENDOR_ID;
        return connected ? 0 : -1;
    }

    public static int ConnectCaptureDriver2(UsbDeviceConnection connection, UsbDevice device) {
        return ConnectCaptureDriver(connection, device);
    }

    public static int DisconnectCaptureDriver(UsbDeviceConnection connection, UsbInterface usbInterface) {
        connected = false;
        return 0;
    }

    public static int Capture() {
        if (!connected) {
            return -2;
        }
        return finger() != null ? 0 : STATUS_PLACE_FINGER;
    }

    public static int GetNFIQ() {
        return Integer.getInteger("fm220.nfiq", 1);
    }

    /** An 8-bit grey BMP, bottom-up, whose pixels repeat the finger's bytes. */
    public static int GetImageBuffer(byte[] buffer) {
        byte[] finger = finger();
        int fileSize = BMP_HEADER + WIDTH * HEIGHT;
        Arrays.fill(buffer, (byte) 0);
        buffer[0] = 'B';
        buffer[1] = 'M';
        putIntLE(buffer, 2, fileSize);
        putIntLE(buffer, 10, BMP_HEADER);
        putIntLE(buffer, 14, 40);
        putIntLE(buffer, 18, WIDTH);
        putIntLE(buffer, 22, HEIGHT);
        buffer[26] = 1;
        buffer[28] = 8;
        putIntLE(buffer, 34, WIDTH * HEIGHT);
        putIntLE(buffer, 46, 256);
        for (int i = 0; i < 256; i++) {
            buffer[54 + i * 4] = (byte) i;
            buffer[55 + i * 4] = (byte) i;
            buffer[56 + i * 4] = (byte) i;
        }
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            buffer[BMP_HEADER + i] = finger == null || finger.length == 0 ? (byte) 0xFF : finger[i % finger.length];
        }
        return 0;
    }

    /** "FMR\0", " 20\0", the record length big-endian, then a body digested from the finger. */
    public static int GetTemplate(byte[] template) {
        byte[] finger = finger();
        if (finger == null) {
            return -1;
        }
        byte[] body = digest(finger);
        int length = RECORD_HEADER + body.length;
        Arrays.fill(template, (byte) 0);
        System.arraycopy("FMR\0 20\0".getBytes(), 0, template, 0, 8);
        template[8] = (byte) (length >>> 24);
        template[9] = (byte) (length >>> 16);
        template[10] = (byte) (length >>> 8);
        template[11] = (byte) length;
        System.arraycopy(body, 0, template, RECORD_HEADER, body.length);
        return 0;
    }

    /** The body length as score when both records' bodies are equal, else -1. */
    public static int ISOminutiaMatch360Ex(byte[] probe, byte[] gallery) {
        byte[] a = body(probe);
        byte[] b = body(gallery);
        return a != null && Arrays.equals(a, b) ? a.length : -1;
    }

    public static int GetPreAllocatedKey(byte[] key) {
        System.arraycopy(preAllocatedKey, 0, key, 0, Math.min(key.length, preAllocatedKey.length));
        return 0;
    }

    public static int GetSerialNumber(byte[] serial) {
        System.arraycopy(serialNumber, 0, serial, 0, Math.min(serial.length, serialNumber.length));
        return 0;
    }

    public static int SetSerialNumber(byte[] serial) {
        Arrays.fill(serialNumber, (byte) 0);
        System.arraycopy(serial, 0, serialNumber, 0, Math.min(serial.length, serialNumber.length));
        return 0;
    }

    public static int SetRegistration(int location) {
        registration = location;
        return 0;
    }

    public static boolean GetRegistration(int location) {
        return registration == location;
    }

    public static int ResetRegistration(int location) {
        registration = 0;
        return 0;
    }

    private static byte[] finger() {
        String path = System.getProperty("fm220.finger");
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] digest(byte[] finger) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] first = sha.digest(finger);
            return concat(first, sha.digest(first));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] body(byte[] record) {
        if (record == null || record.length < RECORD_HEADER || record[0] != 'F' || record[1] != 'M' || record[2] != 'R') {
            return null;
        }
        int length = ((record[8] & 0xFF) << 24) | ((record[9] & 0xFF) << 16) | ((record[10] & 0xFF) << 8) | (record[11] & 0xFF);
        if (length > record.length || length <= RECORD_HEADER) {
            return null;
        }
        return Arrays.copyOfRange(record, RECORD_HEADER, length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static void putIntLE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
        buffer[offset + 2] = (byte) (value >>> 16);
        buffer[offset + 3] = (byte) (value >>> 24);
    }
}
