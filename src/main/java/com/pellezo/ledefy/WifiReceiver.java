/*
 * Keeps the LED's Wi-Fi colour in step with Wi-Fi broadcasts. It shows fully opaque cyan while a
 * network is connected, and colour 0 when the connection drops or the radio is in any state but
 * enabled.
 */
package com.pellezo.ledefy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	CX acw = new CX(context);
	    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
	        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
	        	LedManager.setWifiColor(acw, Color.argb(255, 0, 255, 255));
	        else 
	        	LedManager.setWifiColor(acw, 0);
	        
	    }
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
        	// A missing extra falls back to disabled, so the colour is set to 0 in that case too.
        	int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        	if (state != WifiManager.WIFI_STATE_ENABLED)
        		LedManager.setWifiColor(acw, 0);
        }
    }
}
