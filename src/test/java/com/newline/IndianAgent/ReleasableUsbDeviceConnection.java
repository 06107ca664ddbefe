package com.newline.IndianAgent;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Fixes the test host: real Android lets an interface that was never claimed be released (false),
 * where Robolectric's shadow throws.
 */
@Implements(UsbDeviceConnection.class)
public class ReleasableUsbDeviceConnection extends ShadowUsbDeviceConnection {

    /**
     * Only interfaces claimed on this connection are passed on to the shadow's release.
     */
    private final Set<UsbInterface> claimed = new HashSet<>();

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        claimed.add(usbInterface);
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        // An interface never claimed returns false without reaching the shadow, which would throw.
        // It is removed on release, so a second release is false as well.
        return claimed.remove(usbInterface) && super.releaseInterface(usbInterface);
    }
}
