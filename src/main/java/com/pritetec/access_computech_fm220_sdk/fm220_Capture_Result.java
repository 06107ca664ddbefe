/*
 * Holds the outcome of one capture in mutable fields that are filled through setters. The caller
 * reads it back after receiving it through ScanCompleteFM220 or ScanMatchFM220.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * Outcome of a capture or a capture-and-match: success, error text, quality, image and ISO
 * template.
 */
public class fm220_Capture_Result {

    private boolean Result;
    /**
     * Error and SerialNo start as empty strings rather than null, so getError returns "" when no
     * error was ever set.
     */
    private String Error = "";
    private String SerialNo = "";
    private int NFIQ;
    private Bitmap ScanImage;
    /**
     * getISO_Template returns this array itself, not a copy, so a caller that changes the returned
     * bytes changes the stored template.
     */
    private byte[] ISO_Template;
    private byte[] FPArray;

    public boolean getResult() {
        return Result;
    }

    public void setResult(boolean result) {
        Result = result;
    }

    public String getError() {
        return Error;
    }

    public void setError(String error) {
        Error = error;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }

    public int getNFIQ() {
        return NFIQ;
    }

    public void setNFIQ(int nfiq) {
        NFIQ = nfiq;
    }

    public Bitmap getScanImage() {
        return ScanImage;
    }

    public void setScanImage(Bitmap scanImage) {
        ScanImage = scanImage;
    }

    public byte[] getISO_Template() {
        return ISO_Template;
    }

    public void setISO_Template(byte[] isoTemplate) {
        ISO_Template = isoTemplate;
    }

    public void setFPArray(byte[] fpArray) {
        FPArray = fpArray;
    }
}
