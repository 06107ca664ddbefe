package com.newline.IndianAgent;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.dialogs.BackgroundServices;

import serialreader.MyService;

/**
 * The launcher: brings up the Cordova host on the start page from config.xml and starts the sync
 * and scanner services.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is the start page CordovaActivity reads from config.xml, so super.onCreate
        // must run before this line.
        loadUrl(launchUrl);
        // The sync service is started before MyService, and MainActivityTest expects that order.
        startService(new Intent(this, BackgroundServices.class));
        startService(new Intent(this, MyService.class));
    }
}
