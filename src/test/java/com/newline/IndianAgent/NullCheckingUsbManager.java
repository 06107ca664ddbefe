package com.newline.IndianAgent;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Fixes the test host: on Android the USB service throws a NullPointerException back to the caller
 * of hasPermission(null), where Robolectric's shadow answers false.
 */
@Implements(UsbManager.class)
public class NullCheckingUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected boolean hasPermission(UsbDevice device) {
        // On a device a null reaches the USB service and throws, so code passing null fails here
        // too.
        if (device == null) {
            throw new NullPointerException("Attempt to invoke virtual method 'getDeviceName()' on a null object reference");
        }
        return super.hasPermission(device);
    }
}
