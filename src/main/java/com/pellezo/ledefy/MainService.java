/*
 * Background service that, at creation, registers receivers for battery, Bluetooth, Wi-Fi, GPS
 * time, light-based brightness and screen on/off according to the settings, and unregisters them
 * on destroy. A static running flag and static references (the instance, the battery widget and
 * the brightness handler) let the activity and other classes query the service and post foreground
 * notifications without binding. Settings are read only in onCreate, so changing which receivers
 * run needs a stop and restart. onDestroy also turns off every LED source and cancels the status
 * icon.
 */
package com.pellezo.ledefy;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.pellezo.ledefy.graph.BattWriter;

public class MainService extends Service {
	/**
	 * Set to true in onCreate after the disabled check, and to false in onDestroy.
	 */
	private static boolean _isRunning = false;
	
	public static boolean getIsRunning() {
		return _isRunning;
	}
	
	private static void setIsRunning(boolean value) {
		_isRunning = value;
	}
	
	/**
	 * Created on every successful onCreate whatever the settings, and cleared in onDestroy. It is
	 * null while the service is stopped, so callers must check for null.
	 */
	private static BattWidget _battWidgetReceiver = null;
	
	/**
	 * Non-null only while the service runs with the light option on.
	 */
	private static BrightnessHandler _brightnessHandler = null;
	
	private Binder _binder = new LocalBinder();
	
	private BatteryReceiver _batReceiver = null;
	private BluetoothReceiver _btReceiver = null;
	private WifiReceiver _wifiReceiver = null;
	private GpsTracker _gpsReceiver = null;
	private ScreenOnOffReceiver _screenReceiver = null;

	/**
	 * Gives local clients that bind this instance back through getService. onBind returns it.
	 */
	public class LocalBinder extends Binder {
		MainService getService() { return MainService.this; }
	}
	
	@Override
	public IBinder onBind(Intent oIntent) {
		return _binder;
	}
	
	public static BattWidget getBattWidget() {
		return _battWidgetReceiver;
	}
	
	public static BrightnessHandler getBrightnessHandler() {
		return _brightnessHandler;
	}
	
	
	@Override
	public void onCreate() {
		// Set before the disabled check, so it is assigned even when the service then stops
		// itself. onDestroy clears it.
		_instance = this;
		final CX oContext = new CX(this);
		
		if (SettingsManager.isDisabled(oContext)) {
			stopSelf();
			return;
		}
		
		// A second onCreate while the static flag is still set skips registration, so receivers
		// are not registered twice.
		if (getIsRunning())
			return; // already initialized
		setIsRunning(true);
	        
		// Battery events feed both the LED and the logging, so either setting registers this
		// receiver.
		if (SettingsManager.isBattery(oContext) || SettingsManager.isLoggingEnabled(oContext)) {
	         _batReceiver = new BatteryReceiver();
	         IntentFilter f = new IntentFilter();
	         f.addAction(Intent.ACTION_BATTERY_CHANGED);
	         f.addAction(Intent.ACTION_POWER_CONNECTED);
	         f.addAction(Intent.ACTION_POWER_DISCONNECTED);
	         oContext.get().registerReceiver(_batReceiver, f);
		}
		
		if (SettingsManager.isBluetooth(oContext)) {
	          _btReceiver = new BluetoothReceiver();
	          IntentFilter f = new IntentFilter();
	          f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	          f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	          oContext.get().registerReceiver(_btReceiver, f);
		}

		if (SettingsManager.isWiFi(oContext)) {
			_wifiReceiver = new WifiReceiver();
	          IntentFilter f = new IntentFilter();
	          f.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	          f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	          oContext.get().registerReceiver(_wifiReceiver, f);
		}
		
		if (SettingsManager.isGpsTime(oContext)) {
			_gpsReceiver = new GpsTracker();
			_gpsReceiver.Register(oContext);
		}
		
		if (SettingsManager.isLightEnabled(oContext)) {
			_brightnessHandler = new BrightnessHandler();
			_brightnessHandler.Register(oContext);
		}
	
		// Battery widget receiver, updated once right away
		_battWidgetReceiver = new BattWidget();
     	_battWidgetReceiver.onReceive(oContext.get(), new Intent());
		
	
		// The screen on/off receiver is registered whatever the settings.
		_screenReceiver = new ScreenOnOffReceiver();
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_SCREEN_ON);
     	oContext.get().registerReceiver(_screenReceiver, f);
     	
		BattWriter.WriteStartData(oContext);
     	
     	Toast.makeText(getApplicationContext(), "ledefy service started", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onDestroy() {
		final CX oContext = new CX(this);
		_instance = null;
		// The flag is cleared before teardown, so getIsRunning already reads false while receivers
		// are being unregistered.
		setIsRunning(false);

		Toast.makeText(getApplicationContext(), "ledefy service stopping", Toast.LENGTH_SHORT).show();
		// Only the receivers that onCreate registered are non-null, so each check mirrors the
		// choice made there.
		if (_batReceiver != null)
			oContext.get().unregisterReceiver(_batReceiver);
		if (_btReceiver != null)
	         oContext.get().unregisterReceiver(_btReceiver);
		if (_wifiReceiver != null)
	         oContext.get().unregisterReceiver(_wifiReceiver);
		if (_gpsReceiver != null)
			 _gpsReceiver.UnRegister(oContext);
	    if (_brightnessHandler != null)
	    	_brightnessHandler.UnRegister(oContext);
	    if (_screenReceiver != null)
	    	oContext.get().unregisterReceiver(_screenReceiver);

		_batReceiver = null;
		_btReceiver = null;
		_wifiReceiver = null;
		_battWidgetReceiver = null;
		_gpsReceiver = null;
		_brightnessHandler = null;
		_screenReceiver = null;
		
		// Color 0 cancels each source's LED notification and resets its stored color to 0.
		LedManager.setBatteryColor(oContext, 0);
		LedManager.setBluetoothColor(oContext, 0);
		LedManager.setWifiColor(oContext, 0);

		IconDrawer.Cancel(oContext);
	}
	
	@Override
	public void onLowMemory() {
		Toast.makeText(getApplicationContext(), "ledefy low memory", Toast.LENGTH_SHORT).show();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	 private static MainService _instance = null;
	 
	 /**
	  * Does nothing while no instance exists. Otherwise it puts the service in the foreground with
	  * notification n.
	  */
	 public static void showNotification(int id, Notification n)
	 {
		 if (_instance != null)
			 _instance.startForeground(id, n);
	 }
	 
	 public static void clearNotification()
	 {
		 if (_instance != null)
			 _instance.stopForeground(true);
	 }
}
