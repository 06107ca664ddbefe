/*
 * Runs as an Android service that watches USB attach, detach and permission broadcasts for two
 * scanner product IDs and keeps an acpl_FM220_SDK instance ready for them. onCreate reads the last
 * saved scanner type from shared preferences, builds the SDK with a matching telecom flag,
 * registers mUsbReceiver, and then requests USB permission for a scanner already plugged in or
 * initializes it. The receiver shares the manager, permission intent and SDK fields with onCreate.
 * Attach leads to a permission request or init, a granted permission leads to init, and detach
 * stops capture and uninitializes. onDestroy unregisters the receiver that onCreate registered, so
 * the two must stay paired.
 */
package serialreader;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;
import android.widget.Toast;

import com.pritetec.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.pritetec.access_computech_fm220_sdk.fm220_Capture_Result;
import com.pritetec.access_computech_fm220_sdk.fm220_Init_Result;
import com.newline.IndianAgent.MainActivity;
import com.newline.IndianAgent.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.dialogs.DebugLogger;

public class MyService extends IntentService implements FM220_Scanner_Interface
{
    /**
     * Action of the permission broadcast; onCreate and mUsbReceiver both build their PendingIntent
     * and filter from this one constant, so the system's grant or denial comes back to
     * mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.access.testappfm220.USB_PERMISSION";
    /**
     * FM220SDK is assigned in onCreate on every path, inside the device loop or after it, so the
     * receiver's calls on it rely on onCreate having run first.
     */
    private acpl_FM220_SDK FM220SDK; public CordovaWebView webView; public CordovaInterface cordova;
    private PendingIntent mPermissionIntent;
    /**
     * Cleared on detach and tested by onNewIntent; onCreate's loop uses a local of the same name,
     * so this field is not set there.
     */
    private UsbDevice usb_Dev;
    private UsbManager manager;
    private static final int NOTIFICATION_ID = -574543954;
    WebView webviewer;
    private static final String Telecom_Device_Key = "";
    private byte[] t1; private byte[] t2;
    public MyService()
    {
        super("Worker");

    }
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Checks only that an active network exists, not that any host is reachable.
        if (isNetworkConnected()) {


            invokeWS(intent);


        }

        // START_STICKY makes the system restart the service after a kill, calling onStartCommand
        // again with a null intent when no start request is pending.
        return START_STICKY;


    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws IllegalArgumentException, so dropping the registration there
        // would make this line throw.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }


    MediaPlayer myPlayer = null;
    public void invokeWS(final Intent intent){}
    /**
     * Posts a notification with the given title and text and the default notification sound;
     * tapping it opens MainActivity and removes the notification.
     */
    private void addNotification(Intent intent,String strErrorMsg, String titletext) {

        Context context = getApplicationContext();


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(titletext)
                        .setContentText(strErrorMsg)
                        .setSound(soundUri)
                        .setAutoCancel(true);
        Intent resultIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent with request code 0 and
        // replaces its extras instead of creating a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each call replaces the notification from the previous call instead
        // of adding another one.
        notificationManager.notify(0, builder.build());
    }

    private int getIconResId()
    {
        Context a_context = getApplicationContext();
        // Looks the resource up by name at run time; getIdentifier returns 0 when no drawable
        // named icon exists in this package.
        return a_context.getResources().getIdentifier("icon", "drawable", a_context.getPackageName());
    }

    private boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so this is false with no
        // connection and true as soon as any network is up, even one without internet access.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * getByName is given the host name of the service's URL. It does a blocking lookup, so it
     * must not run on the main thread.
     */
    public boolean isInternetAvailable() {
        try {

            // A failed lookup throws UnknownHostException, which the catch below turns into false.
            InetAddress ipAddr =  InetAddress.getByName(Uri.parse("https://service-host.example:4000").getHost());

            return !ipAddr.equals("");

        } catch (UnknownHostException e) {

            return false;

        }

    }

    /**
     * Handles the three actions registered in onCreate; each branch is a separate if that tests
     * the action, so at most one of them does work per broadcast.
     */
    public final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {



        public void onReceive(Context context, Intent intent) {
            DebugLogger.WriteToFile("start my service receiver");
            try{
                // Rebuilds the manager and permission PendingIntent from the receiving context on
                // every broadcast; with the same request code 1 and action, getBroadcast gives a
                // PendingIntent equal to the one from onCreate.
                manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
                // FLAG_RECEIVER_FOREGROUND, available from Jelly Bean on, lets the permission
                // result broadcast be delivered at foreground priority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    permissionIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                mPermissionIntent = PendingIntent.getBroadcast(context, 1, permissionIntent, 0);
            }
            catch (Exception ev) {
                DebugLogger.WriteToFile(ev.getMessage());
            }
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int pid = device.getProductId();
                int vid = device.getVendorId();

                // Both product IDs with this vendor ID count as a scanner; any other detached
                // device is ignored.
                if ((pid == 0x8225 || pid == 0x8220) && vid == 0x0BCA)
                {
                    // Disconnected
                    FM220SDK.stopCaptureFM220();
                    // Capture is stopped before uninitializing; usb_Dev is then cleared so
                    // onNewIntent sees no device.
                    FM220SDK.unInitFM220();
                    usb_Dev = null;
                    DebugLogger.WriteToFile("FM220 disconnected");
                }
            }



            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, so it only holds off other blocks that lock
                // this same receiver.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // EXTRA_PERMISSION_GRANTED defaults to false here, so a result broadcast
                    // without the extra is handled as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            int pid = device.getProductId();
                            int vid = device.getVendorId();
                            if ((pid == 0x8225 || pid == 0x8220) && vid == 0x0BCA) {

                                // Initializes the SDK built in onCreate on the device the user
                                // just approved, passing the device key constant.
                                fm220_Init_Result dwResult = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);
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
            // Attach first checks that the attached variant fits the telecom mode the SDK was
            // built with, then asks for permission or initializes.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null)
                    {
                        int pid = device.getProductId();
                        int vid = device.getVendorId();

                        // The SDK's telecom flag is fixed when onCreate constructs it; a mismatch
                        // here only shows a toast, and the permission request or init below still
                        // runs with the SDK as built.
                        if ((pid == 0x8225) && vid == 0x0BCA)
                        {
                            // Telecom version Connected
                            if (!FM220SDK.FM220isTelecom()) {
                                Toast.makeText(context, "Wrong device type application restart required!",
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        if ((pid == 0x8220) && vid == 0x0BCA)
                        {
                            // Telecom version not Connected
                            if (FM220SDK.FM220isTelecom()) {
                                Toast.makeText(context, "Wrong device type application restart required!",
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        if ((pid == 0x8225 || pid == 0x8220) && vid == 0x0BCA)
                        {
                            // Connected
                            if (!manager.hasPermission(device))
                            {
                                DebugLogger.WriteToFile("FM220 requesting permission");
                                manager.requestPermission(device, mPermissionIntent);
                            } else {
                                fm220_Init_Result dwResult = FM220SDK.InitScannerFM220(manager, device, Telecom_Device_Key);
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
        };
    };

    /**
     * Scanner callbacks post their tasks to the Cordova thread pool through the public cordova
     * field.
     */
    @Override
    public void ScannerProgressFM220(final boolean DisplayImage, final Bitmap bitmap, final boolean DisplayText, final String statusMessage) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

            }
        });
    }

    @Override
    public void ScanCompleteFM220(final fm220_Capture_Result result) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

            }
        });
    }

    @Override
    public void ScanMatchFM220(final fm220_Capture_Result result)
    {
        cordova.getThreadPool().execute(new Runnable()
        {
            public void run()
            {

            }
        });
    }

    /**
     * Runs once when the service is created, before onStartCommand, and sets up the receiver and
     * the SDK that the receiver depends on.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate() {
        super.onCreate();
        DebugLogger.WriteToFile("create myservice");
        boolean prev_type = false;
        int pid = 0; int vid = 0;
        SharedPreferences FM220Type = getSharedPreferences("last_FM220_type", MODE_PRIVATE);
        // Defaults to true when no type has been saved yet, so the first run assumes the telecom
        // variant.
        prev_type = FM220Type.getBoolean("FM220type", true);

        manager = (UsbManager)getSystemService(Context.USB_SERVICE);
        Intent permissionIntent = new Intent(MyService.ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            permissionIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        // Request code 1 and this action; the receiver later rebuilds an equal PendingIntent with
        // the same code and action.
        mPermissionIntent = PendingIntent.getBroadcast(getBaseContext(), 1, permissionIntent, 0);
        IntentFilter filter = new IntentFilter(MyService.ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_PERMISSION);

        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Registered before the device scan, so the permission result for a request made in the
        // loop below reaches the receiver.
        registerReceiver(mUsbReceiver, filter);
        boolean device_found = false; boolean telecom = true;
        // getDeviceList may be empty; then the loop does not run and the SDK is built after it.
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        Iterator<UsbDevice> it = deviceList.values().iterator();
        // This local hides the usb_Dev field of the same name, so the field keeps its value while
        // the loop runs.
        UsbDevice usb_Dev = null;

        while (it.hasNext())
        {
            usb_Dev = it.next();
            // get pids and vids
            pid = usb_Dev.getProductId();
            vid = usb_Dev.getVendorId();
            // Check here if Telecom Version
            if ((pid == 0x8225) && vid == 0x0BCA)
            {
                FM220SDK = new acpl_FM220_SDK(this.getApplicationContext(), this, true);
                telecom = true;
                // Writes the preference only when the type changed; apply saves it asynchronously.
                if (prev_type != telecom)
                {
                    SharedPreferences.Editor editor = FM220Type.edit();
                    editor.putBoolean("FM220type", telecom);
                    editor.apply();
                }
            } else {
                if ((pid == 0x8220) && vid == 0x0BCA)
                {
                    FM220SDK = new acpl_FM220_SDK(this.getApplicationContext(), this, false);
                    telecom = false;
                    if (prev_type != telecom)
                    {
                        SharedPreferences.Editor editor = FM220Type.edit();
                        editor.putBoolean("FM220type", telecom);
                        editor.apply();

                    }
                }
                else
                {
                    // A device that is not a scanner still replaces the SDK, built with the saved
                    // type, and the loop goes on to the next device.
                    FM220SDK = new acpl_FM220_SDK(this.getApplicationContext(), this, prev_type);
                    telecom = prev_type;
                }
            }


            // Only the first scanner found is handled; break stops the loop, so later scanners are
            // not initialized.
            if ((pid == 0x8225 || pid == 0x8220) && vid == 0x0BCA)
            {
                // Permission needed for access to device
                if (!manager.hasPermission(usb_Dev))
                {
                    // Permission not given
                    DebugLogger.WriteToFile("FM220 requesting permission");
                    manager.requestPermission(usb_Dev, mPermissionIntent);
                }
                else
                {
                    // Permission is already held, so the scanner is initialized now instead of
                    // waiting for a permission broadcast.
                    fm220_Init_Result dwResult = FM220SDK.InitScannerFM220(manager, usb_Dev, Telecom_Device_Key);
                    if (dwResult.getResult())
                    {
                        // FM220 ready for scanning
                        DebugLogger.WriteToFile("FM220 ready. " + dwResult.getSerialNo());
                    } else {

                        DebugLogger.WriteToFile("Error :-" + dwResult.getError());

                    }
                }
                device_found = true; break;
            }
        }
        // With no scanner attached the SDK is still built with the saved type, so the receiver can
        // use it once a scanner is plugged in.
        if (!device_found)
        {

            DebugLogger.WriteToFile("Pl connect FM220");
            FM220SDK = new acpl_FM220_SDK(this.getApplicationContext(), this, prev_type);
        }

    }
    /**
     * Acts only on an attached 0x8225 device while usb_Dev is null, and asks for permission when
     * it is missing; it does not initialize the scanner, which the receiver does once permission
     * is granted.
     */
    protected void onNewIntent(Intent intent)
    {

        DebugLogger.WriteToFile("start my service intent");
        try
        {
            // A null action throws here, and the catch below prints the exception.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            {
                if (usb_Dev == null)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        int pid = device.getProductId();
                        int vid = device.getVendorId();

                        if ((pid == 0x8225) && vid == 0x0BCA) {
                            // Telecom version connected
                            if(manager != null)
                            {
                                if (!manager.hasPermission(device)) {
                                    DebugLogger.WriteToFile("FM220 requesting permission");
                                    manager.requestPermission(device,
                                            mPermissionIntent);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }




    }


}
