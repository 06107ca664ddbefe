package com.pritetec.access_computech_fm220_sdk;

/**
 * Outcome of InitScannerFM220: success, the numbered error text and the device serial number.
 */
public class fm220_Init_Result {

    private boolean Result;
    /**
     * Error starts empty. On failure it holds a code followed by " :-", e.g. "102 :- ...", which
     * the tests check.
     */
    private String Error = "";
    private String SerialNo = "";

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

    public String getSerialNo() {
        return SerialNo;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }
}
