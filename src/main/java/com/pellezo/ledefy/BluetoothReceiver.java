/*
 * Sets the Bluetooth LED colour to solid blue when an ACL link connects and to 0 when one
 * disconnects, ignoring every other broadcast.
 */
package com.pellezo.ledefy;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

public class BluetoothReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		CX cx = new CX(context);
		
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
			LedManager.setBluetoothColor(cx, Color.argb(0xFF, 0, 0, 0xFF));
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
			LedManager.setBluetoothColor(cx, 0);
		}  
	}
}
