/*
 * Keeps the app's settings in the private SharedPreferences file "main" and serves them through
 * static getters and setters, each bound to one fixed key. Reads go through an in-memory layer,
 * either the shared _cacheMap or a dedicated static field for a few keys, so only the first read
 * of a key in a process touches the file. Setters update the in-memory copy and then commit the
 * file, so later reads see the new value without reloading.
 */
package com.pellezo.ledefy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;

public final class SettingsManager {
	/**
	 * Each call opens the same "main" file in private mode, using the Context that the CX wrapper
	 * returns from get().
	 */
	private static SharedPreferences getSP(CX acw){
		return acw.get().getSharedPreferences("main", Context.MODE_PRIVATE);					
	}
	
	/**
	 * Process-wide cache from preference key to a boxed Boolean or Integer, where a null lookup
	 * means the key has not been read or written yet. A key must stay with one type, since the
	 * getters cast the stored object back and a mismatch would throw ClassCastException. Once a
	 * key is cached, values written to "main" by any path other than these setters are not seen.
	 */
	private static HashMap<String, Object> _cacheMap = new HashMap<String, Object>(); 
	
	/**
	 * Answers from the map when the key is present. On a miss it reads the file once and caches
	 * the result, so a first isWiFi call loads "wifi" and later calls never touch the file.
	 */
	static boolean getCachedBool(CX acw, String key, boolean _default){
		Object obj = _cacheMap.get(key);
		if (obj==null){
			boolean value =  getSP(acw).getBoolean(key, false);
			_cacheMap.put(key, value);
			return value;
		}
		return (boolean)obj;
	}
	
	/**
	 * The map is updated before the commit. commit() writes synchronously on the calling thread,
	 * and its boolean result is not checked.
	 */
	static void setCachedBool(CX acw, String key, boolean value){
		SharedPreferences sp = getSP(acw);
		SharedPreferences.Editor editor = sp.edit();
		_cacheMap.put(key, value);
		editor.putBoolean(key, value);
		editor.commit();
	}	
	
	/**
	 * Works the same way as getCachedBool, and the caller's default is what gets cached when the
	 * file has no entry. For example, getBrightnessMaxValue with nothing stored caches and returns
	 * 250.
	 */
	private static int getCachedInt(CX acw, String key, int _default){
		Object obj = _cacheMap.get(key);
		if (obj==null){
			int value =  getSP(acw).getInt(key, _default);
			_cacheMap.put(key, value);
			return value;
		}
		return (int)obj;
	}
	
	private static void setCachedInt(CX acw, String key, int value){
		SharedPreferences sp = getSP(acw);
		SharedPreferences.Editor editor = sp.edit();
		_cacheMap.put(key, value);
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static boolean isAutoBoot(CX acw){
		return getCachedBool(acw, "autoBoot", false);
	}
	
	public static void setAutoBoot(CX acw, boolean value){
		setCachedBool(acw, "autoBoot", value);
	}
	
	public static boolean isBluetooth(CX acw){
		return getCachedBool(acw, "bluetooth", false);
	}
	
	public static void setBluetooth(CX acw, boolean value){
		setCachedBool(acw, "bluetooth", value);
	}
	
	public static boolean isBattery(CX acw){
		return getCachedBool(acw, "battery", false);
	}
	
	public static void setBattery(CX acw, boolean value){
		setCachedBool(acw, "battery", value);
	}
	
	public static boolean isWiFi(CX acw){
		return getCachedBool(acw, "wifi", false);
	}
	
	public static void setWiFi(CX acw, boolean value){
		setCachedBool(acw, "wifi", value);
	}
	
	public static boolean isChargeOnly(CX acw){
		return getCachedBool(acw, "chargeOnly", false);
	}
	
	public static void setChargeOnly(CX acw, boolean value){
		setCachedBool(acw, "chargeOnly", value);
	}
	
	public static boolean isDisabled(CX acw){
		return getCachedBool(acw, "disabled", false);
	}
	
	public static void setDisabled(CX acw, boolean value){
		setCachedBool(acw, "disabled", value);
	}
	
	/**
	 * Here a nullable static field caches the value instead of _cacheMap. Null means not loaded
	 * yet, and the matching setter fills the field before committing.
	 */
	private static Boolean _isShowBattStatus = null;
	public static boolean isShowBattStatus(CX acw){
		if (_isShowBattStatus==null) 
			_isShowBattStatus = 
				getSP(acw).getBoolean("showBattStatus", false);
		return _isShowBattStatus;
	}
	
	public static void setShowBattStatus(CX acw, boolean value){
		_isShowBattStatus = value; // cache in static field 
		SharedPreferences sp = getSP(acw);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("showBattStatus", value);
		editor.commit();
	}
	
	/**
	 * Cached twice, in this field and, through getCachedInt, in _cacheMap under "battIconSkin".
	 * setBattIconSkin updates both copies so they stay equal.
	 */
	private static Integer _battIconSkin = null;	
	public static int getBattIconSkin(CX acw){
		if (_battIconSkin==null)
			_battIconSkin = getCachedInt(acw, "battIconSkin", 0);
		return _battIconSkin;
	}
	
	public static void setBattIconSkin(CX acw, int value){
		_battIconSkin = value;
		setCachedInt(acw, "battIconSkin", value);
	}
	
	private static Long _powerStateChanged = null;
	/**
	 * With nothing stored, the current time at the first call is cached but not written to the
	 * file. Later calls in the same process keep returning that moment until setPowerStateChanged
	 * runs. A fresh Date is built each time from the cached milliseconds, so changing the returned
	 * object leaves the cache alone.
	 */
	public static Date getPowerStateChanged(CX acw){
		if (_powerStateChanged==null)
			_powerStateChanged = 
				getSP(acw).getLong("powerStateChanged", (new Date()).getTime());
		
		Date result = new Date();
		result.setTime(_powerStateChanged);
		return result;
	}
	
	public static void setPowerStateChanged(CX acw, Date value){
		_powerStateChanged = value.getTime();
		SharedPreferences sp = getSP(acw);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("powerStateChanged", value.getTime());
		editor.commit();
	}
	
	private static Integer _powerStateLevel = null;
	/**
	 * Defaults to 100 when no level was ever stored, and like the icon skin it is held both here
	 * and in _cacheMap.
	 */
	public static int getPowerStateLevel(CX acw){
		if (_powerStateLevel==null)
			_powerStateLevel = getCachedInt(acw, "powerStateLevel", 100);
		return _powerStateLevel;
	}
	
	public static void setPowerStateLevel(CX acw, int value){
		_powerStateLevel = value;
		setCachedInt(acw, "powerStateLevel", value);
	}
	
	private static Boolean _isFlashLightOn = null;
	public static  boolean isFlashLightOn(CX acw){
		if (_isFlashLightOn==null) 
			_isFlashLightOn = 
				getSP(acw).getBoolean("FlashLightOn", false);
		return _isFlashLightOn;
	}
	
	public static void setFlashLightOn(CX acw, boolean value){
		_isFlashLightOn = value; // cache in static field 
		SharedPreferences sp = getSP(acw);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("FlashLightOn", value);
		editor.commit();
	}	
	
	public static  boolean isGpsTime(CX acw){
		return getCachedBool(acw, "gpsTime", false);
	}
	
	public static void setGpsTime(CX acw, boolean value){
		setCachedBool(acw, "gpsTime", value);
	}
	
	public static  boolean isLightEnabled(CX acw){
		return getCachedBool(acw, "lightEnabled", false);
	}
	
	public static void setLightEnabled(CX acw, boolean value){
		setCachedBool(acw, "lightEnabled", value);
	}
	
	public static  boolean isBacklightDisabled(CX acw){
		return getCachedBool(acw, "backlightDisabled", false);
	}
	
	public static void setBacklightDisabled(CX acw, boolean value){
		setCachedBool(acw, "backlightDisabled", value);
	}	
	
	private static Boolean _isLoggingEnabled = null;
	public static  boolean isLoggingEnabled(CX acw){
		if (_isLoggingEnabled==null) 
			_isLoggingEnabled = 
				getSP(acw).getBoolean("LoggingEnabled", false);
		return _isLoggingEnabled;
	}
	
	public static void setLoggingEnabled(CX acw, boolean value){
		_isLoggingEnabled = value; // cache in static field 
		SharedPreferences sp = getSP(acw);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("LoggingEnabled", value);
		editor.commit();
	}
	
	private static Boolean _isButtonBacklightEnabled = null;
	public static  boolean isButtonBacklightEnabled(CX acw){
		if (_isButtonBacklightEnabled==null) 
			_isButtonBacklightEnabled = 
				getSP(acw).getBoolean("ButtonBacklightEnabled", false);
		return _isButtonBacklightEnabled;
	}
	
	public static void setButtonBacklightEnabled(CX acw, boolean value){
		_isButtonBacklightEnabled = value; // cache in static field 
		SharedPreferences sp = getSP(acw);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("ButtonBacklightEnabled", value);
		editor.commit();
	}	
	
	/**
	 * Brightness bounds default to 10 and 250 and the speed to 23 when unset. The setters apply no
	 * range checks.
	 */
	public static int getBrightnessMinValue(CX acw){
		return getCachedInt(acw, "brightness_minvalue", 10);
	}

	public static int getBrightnessMaxValue(CX acw){
		return getCachedInt(acw, "brightness_maxvalue", 250);
	}
	
	public static int getBrightnessSpeedValue(CX acw){
		return getCachedInt(acw, "brightness_speedvalue", 23);
	}
	
	public static void setBrightnessMinValue(CX acw, int value){
		setCachedInt(acw, "brightness_minvalue", value);
	}	
	
	public static void setBrightnessMaxValue(CX acw, int value){
		setCachedInt(acw, "brightness_maxvalue", value);
	}
	
	public static void setBrightnessSpeedValue(CX acw, int value){
		setCachedInt(acw, "brightness_speedvalue", value);
	}
	
	public static boolean getLockSystemBrightness(CX acw){
		return getCachedBool(acw, "brightness_locksystem", false);
	}
	
	public static void setLockSystemBrightness(CX acw, boolean value){
		setCachedBool(acw, "brightness_locksystem", value);
	}	
	
	public static boolean getBattFullStateCustom(CX acw){
		return getCachedBool(acw, "battfullstatecustom", false);
	}
	
	public static void setBattFullStateCustom(CX acw, boolean value){
		setCachedBool(acw, "battfullstatecustom", value);
	}
	
	public static int getBatteryGraphDrawType(CX acw){
		return getCachedInt(acw, "batterygraph_drawtype", 0);
	}
	
	public static void setBatteryGraphDrawType(CX acw, int value){
		setCachedInt(acw, "batterygraph_drawtype", value);
	}
	
	public static boolean getHighBrightness(CX acw){
		return getCachedBool(acw, "high_brightness", false);
	}
	
	public static void setHighBrightness(CX acw, boolean value){
		setCachedBool(acw, "high_brightness", value);
	}	
		
}
