/*
 * Relays each incoming push message's "message" value as a broadcast with the DISPLAY_MESSAGE
 * action, which MessageActivity listens for to reload its list.
 */
package com.ns.gpsthaistar;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Intent intent = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
        intent.putExtra("message", data.getString("message"));
        sendBroadcast(intent);
    }
}
