package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * Callbacks through which acpl_FM220_SDK reports capture progress, a finished capture and the
 * outcome of a capture-and-match.
 */
public interface FM220_Scanner_Interface {

    void ScannerProgressFM220(boolean DisplayImage, Bitmap bitmap, boolean DisplayText, String statusMessage);

    void ScanCompleteFM220(fm220_Capture_Result result);

    /**
     * Ends a capture-and-match. When the finger differs, getResult is false and the error reads
     * "Please put right finger".
     */
    void ScanMatchFM220(fm220_Capture_Result result);
}
