/*
 * Exposes a USB fingerprint scanner to JavaScript as a Cordova plugin with two actions: one starts
 * a capture and one matches two templates. The manager, device, permission intent and SDK are
 * static, so the plugin instance and the instances Machinecall builds for each USB broadcast share
 * them. handleUsbEvent records the device and initializes the SDK on attach or granted permission,
 * and the execute actions then reuse that device and build a new SDK. Results reach JavaScript
 * through connectResponse, a single callback kept open so progress text, the template and the
 * image can all arrive on it.
 */
package serialreader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.pritetec.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.pritetec.access_computech_fm220_sdk.fm220_Capture_Result;
import com.pritetec.access_computech_fm220_sdk.fm220_Init_Result;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.dialogs.DebugLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serialreader extends CordovaPlugin implements FM220_Scanner_Interface  {

    public static final String TAG = "Serialreader";
    private static final String ACTION_REQUEST_PERMISSION = "requestPermission";
    /**
     * Set by every USB event handled in handleUsbEvent, detach included, and read by both execute
     * actions.
     */
    public static UsbDevice device;
    public static UsbManager manager;
    public static PendingIntent mPermissionIntent;
    /**
     * This must equal the action of the PendingIntent built in handleUsbEvent, or permission
     * results never reach the registered filter.
     */
    public static final String ACTION_USB_PERMISSION = "com.aj.LabhgangaApp.USB_PERMISSION";
    public static String signaturedata;
    private static acpl_FM220_SDK FM220SDK;
    /**
     * Set in initialize to the instance that Cordova created.
     */
    public static Serialreader instance;

    PluginResult.Status statusOK = PluginResult.Status.OK;
    PluginResult.Status statusERROR = PluginResult.Status.ERROR;

    /**
     * Callback of the latest requestPermission or requestmatch call; later scanner callbacks send
     * their results to it.
     */
    private CallbackContext connectResponse = null;
    private static final String ACTION_REQUEST_MATCH = "requestmatch";
    private byte[] t1; private byte[] t2;
    private static final String Telecom_Device_Key = "";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "Action: " + action);

        // optJSONObject returns null when the first argument is missing or is not a JSON object.
        JSONObject arg_object = args.optJSONObject(0);
        if (ACTION_REQUEST_PERMISSION.equals(action)) {

            requestPermission(arg_object, callbackContext);
            return true;

        }
        else if(ACTION_REQUEST_MATCH.equals(action)){
            requestmatch(arg_object,callbackContext);
            return true;
        }
        else
            return false;
    }

    /**
     * Example: resultMsg("1", "Finger matched", "1") gives {"msgid":"1","msgtext":"Finger
     * matched","msgno":"1"}; a JSONException is only printed and the object built so far is
     * returned.
     */
    public JSONObject resultMsg(String msgid,String msgtext,String msgno) {

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("msgid", msgid);
            jsonObj.put("msgtext", msgtext);
            jsonObj.put("msgno", msgno);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    public void returnResult(PluginResult.Status status, String msgid,String msgtext,String msgno){
        // The message is always wrapped in a PluginResult sent with statusOK.
        PluginResult result=new PluginResult(statusOK,resultMsg(msgid,msgtext,msgno));
        // Keeping the callback lets one JavaScript callback receive several results, such as
        // progress text followed by the template and the image.
        result.setKeepCallback(true);

        // connectResponse must be set by requestPermission or requestmatch first. A scanner
        // callback that arrives earlier throws a NullPointerException.
        connectResponse.sendPluginResult(result);
    }

    /**
     * Does not ask for USB permission. When permission is already held it builds a non-telecom
     * SDK, initializes it on the static device and starts a capture; otherwise it answers success
     * with " no permission".
     */
    private void requestPermission(JSONObject arg_object, CallbackContext callbackContext) {

        try {

            if(manager.hasPermission(device)){

                int pid = device.getProductId();
                int vid = device.getVendorId();
                DebugLogger.WriteToFile("pid" + pid);
                DebugLogger.WriteToFile("vid" + vid);

                // Set before the SDK starts, so the progress and completion callbacks have a
                // callback to send to.
                connectResponse=callbackContext;

                Log.d("Serialreader", "onCallUSB");
                // Replaces the static SDK on each call with a non-telecom instance that reports
                // back to this plugin.
                FM220SDK = new acpl_FM220_SDK(this.cordova.getContext().getApplicationContext(), this, false);
                DebugLogger.WriteToFile("vid after");

                fm220_Init_Result dwResult = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);
                if (dwResult.getResult()) {
                    DebugLogger.WriteToFile("FM220 ready. " + dwResult.getSerialNo());
                } else {
                    DebugLogger.WriteToFile("Error :-" + dwResult.getError());
                    // On a failed init the error goes back and the method returns, so no capture
                    // is started.
                    callbackContext.error("Error  " + dwResult.getError());
                    return;
                }

                // Results come back later through ScannerProgressFM220 and ScanCompleteFM220 on
                // connectResponse.
                FM220SDK.CaptureFM220(2,true,false);


                // Logged as soon as the capture is started, before any result arrives.
                DebugLogger.WriteToFile("Call complete");

            }
            else
                callbackContext.success(" no permission");
        } catch (Exception e) {
            callbackContext.error("Error  "+e.getMessage().toString());
        }
    }

    /**
     * Expects an argument shaped like {"opts":[{"t1":…,"t2":…}]} with two template strings; a
     * missing key throws a JSONException before the permission check.
     */
    private void requestmatch(JSONObject arg_object, CallbackContext callbackContext) {

        try {

            JSONArray options = arg_object.getJSONArray("opts");
            JSONObject optsObj = options.getJSONObject(0);

            String template1 =optsObj.getString("t1");
            String template2 =optsObj.getString("t2");

            if (manager.hasPermission(device)) {


                int pid = device.getProductId();
                int vid = device.getVendorId();
                DebugLogger.WriteToFile("pid" + pid);
                DebugLogger.WriteToFile("vid" + vid);

                connectResponse = callbackContext;

                Log.d("Serialreader", "onCallUSB");
                FM220SDK = new acpl_FM220_SDK(this.cordova.getContext().getApplicationContext(), this, false);
                DebugLogger.WriteToFile("vid after");

                // Matching runs synchronously here, and the answer goes out through returnResult
                // on the new connectResponse with msgno "1" and one of two texts.
                if (FM220SDK.MatchFM220String(template1, template2)) {
                    returnResult(statusOK,"1", "Finger matched","1");
                } else {
                    returnResult(statusOK,"1", "Finger not matched","1");
                }

                DebugLogger.WriteToFile("Call complete Match");

            } else {

                // Without permission the templates are not compared, and a success with " no
                // permission" is returned.
                callbackContext.success(" no permission");

            }
        } catch (Exception e) {
            callbackContext.error("Error  " + e.getMessage().toString());
        }
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.d("Serialreader", "initialize()");
        instance = this;
        try {

            IntentFilter filter = new IntentFilter(Serialreader.ACTION_USB_PERMISSION);
            filter.addAction(ACTION_USB_PERMISSION);

            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

            // This registers usbBroadcastLogger, which only logs. The static Machinecall class is a
            // different receiver.
            cordova.getActivity().registerReceiver(usbBroadcastLogger, filter);


            manager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        }
        catch (Exception ev)
        {
            DebugLogger.WriteToFile(ev.getMessage());
        }

        // The base initialize is called last, after the receiver is registered.
        super.initialize(cordova, webView);
    }

    @Override
    public void onDestroy() {
        try {
            // Matches the registration in initialize; an exception here, such as for a receiver
            // that was never registered, is only logged.
            cordova.getActivity().unregisterReceiver(usbBroadcastLogger);
        }
        catch (Exception ev)
        {
            DebugLogger.WriteToFile(ev.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Receiver that hands each broadcast to a new Serialreader; because the USB state is static,
     * that instance works on the same manager, device, permission intent and SDK as the plugin.
     */
    static public class Machinecall extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            Serialreader s = new Serialreader();

            s.handleUsbEvent(context, intent);

        }

        protected void onCreate(Bundle savedInstanceState) {
            DebugLogger.WriteToFile("Start OnCreate");

        }

    }

    /**
     * Logs each broadcast and does nothing else; the USB handling is in handleUsbEvent.
     */
    protected final BroadcastReceiver usbBroadcastLogger = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                DebugLogger.WriteToFile("Start BroardCastRecevirer only");

            } catch (Exception ev) {

            }
        }
    };





    @Override
    public void ScannerProgressFM220(final boolean DisplayImage, final Bitmap bitmap, final boolean DisplayText, final String statusMessage) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (DisplayText) {
                    returnResult(statusOK,"1",statusMessage,"4");

                }
            }
        });
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT breaks the output
     * into lines, unlike the NO_WRAP template.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Sends two results on one callback: the ISO template first with msgno "3", then the PNG image
     * with msgno "1". The template string is encoded with no line breaks.
     */
    @Override
    public void ScanCompleteFM220(final fm220_Capture_Result result) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                // Keeps the template in the field t1 as well as sending it.
                t1=result.getISO_Template();
                DebugLogger.WriteToFile("scan complete enter");
                // A failed capture has no template or image; its text already went out as progress.
                if (t1 == null) return;
                returnResult(statusOK, "1",  Base64.encodeToString(t1, Base64.NO_WRAP), "3");

                // The image goes out second on the same kept callback, after the template.
                returnResult(statusOK,"1",BitMapToString(result.getScanImage()),"1");


            }
        });
    }

    @Override
    public void ScanMatchFM220(final fm220_Capture_Result result) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

               DebugLogger.WriteToFile("next if match enter");
                if(result.getResult())
                    returnResult(statusOK,"1","Finger matched"+ "Success NFIQ:" + result.getNFIQ(),"1");
                else
                    returnResult(statusOK,"1","Finger not matched"+result.getError(),"1");




            }
        });
    }


    /**
     * Refreshes the static manager and permission PendingIntent, then handles detach, permission
     * result and attach in that order. An exception in either try block is logged rather than
     * thrown.
     */
    public void handleUsbEvent(Context context, Intent intent ) {

        Log.d(TAG, "onReceiveUSB");

        try{
            manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                permissionIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            // From Jelly Bean on, FLAG_RECEIVER_FOREGROUND has the permission result broadcast
            // delivered at foreground priority.
            mPermissionIntent = PendingIntent.getBroadcast(context, 1, permissionIntent, 0);
        }
        catch (Exception ev) {
            DebugLogger.WriteToFile(ev.getMessage());
        }

        try {
            DebugLogger.WriteToFile("Start call mess");
            String action = intent.getAction();
            DebugLogger.WriteToFile(action);

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // The detached device replaces the static device, so later execute calls see it
                // until another event arrives.
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int pid = device.getProductId();
                int vid = device.getVendorId();
                DebugLogger.WriteToFile("pid" + pid);
                DebugLogger.WriteToFile("vid" + vid);

                // The SDK is static and is built in requestPermission, requestmatch or the attach
                // and permission events below. A detach before any of them throws, and the outer
                // catch logs the exception.
                if ((pid == 0x8225 || pid == 0x8220) && vid == 0x0BCA) {
                    // Disconnected
                    FM220SDK.stopCaptureFM220();
                    FM220SDK.unInitFM220();

                    DebugLogger.WriteToFile("FM220 disconnected");


                }
            }
            DebugLogger.WriteToFile("next if");


            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // For a permission result the static device becomes the broadcast's device,
                    // which may be null.
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            int pid = device.getProductId();
                            int vid = device.getVendorId();
                            if ((pid == 0x8225 || pid == 0x8220) && vid == 0x0BCA) {
                                // Builds a non-telecom SDK only when none exists yet; an existing
                                // SDK is reused in whatever mode it was built.
                                if (FM220SDK == null) FM220SDK = new acpl_FM220_SDK(context.getApplicationContext(), this, false);
                                fm220_Init_Result dwResult = FM220SDK.InitScannerFM220(manager, device, "");
                                if (dwResult.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready. " + dwResult.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + dwResult.getError());
                                }
                            }
                        }

                    } else {
                        DebugLogger.WriteToFile("User Blocked USB connection");
                        DebugLogger.WriteToFile("FM220 ready");
                    }
                }
            }
            DebugLogger.WriteToFile("next if 2");
            // Only pid 0x8220 is acted on here; an attached 0x8225 device is stored in device and
            // logged, but gets no permission request or init.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    DebugLogger.WriteToFile("next if 2 enter");
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        int pid = device.getProductId();
                        int vid = device.getVendorId();
                        DebugLogger.WriteToFile("pid" + pid);
                        DebugLogger.WriteToFile("vid" + vid);

                        DebugLogger.WriteToFile("if next condition");
                        if ((pid == 0x8220) && vid == 0x0BCA) {


                            // Without permission the request is sent with mPermissionIntent, and
                            // initialization waits for the permission branch above on the
                            // resulting broadcast.
                            if (!manager.hasPermission(device)) {
                                DebugLogger.WriteToFile("FM220 requesting permission");
                                manager.requestPermission(device, mPermissionIntent);
                            }

                            else {
                                DebugLogger.WriteToFile("enter condition");

                                if (FM220SDK == null) FM220SDK = new acpl_FM220_SDK(context.getApplicationContext(), this, false);
                                fm220_Init_Result dwResult = FM220SDK.InitScannerFM220(manager, device, "");
                                if (dwResult.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready. " + dwResult.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + dwResult.getError());
                                }
                            }
                        }
                    }
                }
            }
            DebugLogger.WriteToFile("next if 3");
        }
        catch (Exception ev) {
            DebugLogger.WriteToFile(ev.getMessage());
        }

    }

}
