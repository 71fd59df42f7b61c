/*
 * Reacts to system broadcasts. At boot it may start MainService and reapplies the brightness and
 * backlight settings. Power connect and disconnect start or stop the service in charge-only mode.
 * An incoming SMS, or the phone going idle, re-blinks the LED colours while the service runs.
 */
package com.pellezo.ledefy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class StartupReceiver extends BroadcastReceiver {

	  public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  	CX acw = new CX(context);
	        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) 
	        {
	            // Autostart needs autoBoot on and the disabled flag off. The brightness and
	            // backlight steps below run whether or not the service starts.
	            if (SettingsManager.isAutoBoot(acw) && !SettingsManager.isDisabled(acw))
					acw.get().startService(new Intent(context, MainService.class));
	            
	            if (SettingsManager.getHighBrightness(acw))
	                HighBrightnessManager.setMaxBrightness(context, true);
	            
	            if (SettingsManager.isBacklightDisabled(acw))
	            	ButtonHighlighter.BreakSystemBrightness(acw.get());
	        }
	        else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) 
	        {
	        	boolean disabled = SettingsManager.isDisabled(acw);
	        	if (!disabled){
    				LedManager.blinkBluetoothColor(acw);
    				LedManager.blinkWifiColor(acw);
	        	} 
	        		
				// In charge-only mode the service runs only while power is connected. The
				// disconnect branch stops it under the same two conditions.
				if (
						SettingsManager.isChargeOnly(acw) && !disabled
						)
					acw.get().startService(
							new Intent(acw.get(), MainService.class));				
	        }
	        else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
	        {
				if (SettingsManager.isChargeOnly(acw) && !SettingsManager.isDisabled(acw))
					acw.get().stopService(
							new Intent(acw.get(), MainService.class));				
	        }
	        else if(SMS_RECEIVED_ACTION.equals(intent.getAction())) {
	        	if (MainService.getIsRunning() == false)
	        		return;
	        	
				LedManager.blinkBatteryColor(acw);
				LedManager.blinkBluetoothColor(acw);
    			LedManager.blinkWifiColor(acw);
            }
	        else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())){
	        	
				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	        	if (MainService.getIsRunning() == false)
	        		return;	
				// Idle means no call is ringing or active, so the LEDs are re-blinked once a call
				// ends.
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
				{
		        	LedManager.blinkBatteryColor(acw);
    				LedManager.blinkBluetoothColor(acw);
    				LedManager.blinkWifiColor(acw);
				}	  	        	
	        }
	  }
}
