/*
 * Reads battery data from the kernel power_supply uevent file into instance fields, formats it,
 * posts a notification through IconDrawer and redraws every placed instance of this widget.
 * onReceive is the entry point: after the base class dispatches standard widget broadcasts, it
 * stops early when no widget exists and the battery status setting is off, caching that result in
 * the static _notActive until onUpdate clears it. Screen-off unregisters the per-minute time-tick
 * receiver, and screen-on or user-present registers it again. Every other broadcast that gets
 * through ends in updateWidget. Other classes call updateAndGetChargeValue to get a fresh charge
 * level.
 */
package com.pellezo.ledefy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

public class BattWidget extends AppWidgetProvider {

	/**
	 * Action set on the tap PendingIntent; onReceive matches it to start MainService.
	 */
	private static String INTENT_ACTION_CLICK = "CLICK_ACTION";

	/**
	 * True while this instance is registered for ACTION_TIME_TICK; it stops a second registration
	 * and a second unregistration.
	 */
	private boolean _isRegistered;
	/**
	 * Last values parsed by updateData; these defaults show until the first successful read, and
	 * _chargeValueInt stays -1 until a numeric charge is parsed.
	 */
	private String _chargeValue = "0";
	private int _chargeValueInt = -1;
	private String _chargeTemp = "0°";
	private int _chargeTempInt = 0;
	private String _chargeVolt = "0V";
	private String _chargeSign = "";
	private String _chargeTextStatus = "";

	/**
	 * Longest raw POWER_SUPPLY_TEMP string seen; static, so it is shared by all instances.
	 */
	private static int _tempParamMaxLength = 0;

	/**
	 * Null means not yet checked. True means no widgets exist and the battery status is off, so
	 * onReceive skips all work until onUpdate clears it or the battery status is turned on.
	 */
	private static Boolean _notActive;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Clearing the cached flag makes the next onReceive count widgets again.
		_notActive = null;
	}
	
	/**
	 * Parses KEY=VALUE lines into a map, splitting at the first '=' so a value may itself contain
	 * '='. Empty lines, lines without '=' and lines starting with '=' are skipped, and a repeated
	 * key keeps its last value.
	 */
	private Map<String, String> readFile(File f) throws FileNotFoundException {
		Map<String, String> r = new HashMap<String, String>();
		
		Scanner scanner = new Scanner(new FileInputStream(f));
       	try {
       		while (scanner.hasNextLine()) {
       			String line = scanner.nextLine();
   				if (line != null && line.length() > 0) {
   					int idx = line.indexOf('=');
   					if (idx > 0) {
   						r.put(line.substring(0, idx), line.substring(idx + 1));
   					}
   				}
	        }
       	} finally {
       		// Closes the scanner and its stream even when reading throws.
       		scanner.close();
		}
		return r;
	}
	
	private void updateData() {
        File f = new File("/sys/class/power_supply/battery/uevent");
        // A missing or unreadable file leaves every field at its previous value.
        if (f.exists() && f.canRead()) {
			try {
            	Map<String, String> props = readFile(f);
            	
            	String charge = props.get("POWER_SUPPLY_CHARGE_COUNTER");
            	// Prefers the charge counter and falls back to capacity when the counter is absent
            	// or "0".
            	if (charge == null || "0".equals(charge)) {
            		charge = props.get("POWER_SUPPLY_CAPACITY");
            	}
            	// "??" is shown as text while _chargeValueInt keeps its old number. parseInt needs
            	// a plain integer, and only FileNotFoundException is caught below.
            	if (charge == null) {
            		charge = "??";
            	} else {
            		_chargeValueInt = Integer.parseInt(charge);
            	}
            	
            	_chargeValue = charge;
            	
            	String temp = props.get("POWER_SUPPLY_TEMP");
            	
            	if (temp == null) temp = "0";
            	
            	_tempParamMaxLength = Math.max(temp.length(), _tempParamMaxLength);
            	
            	// Drops the last digit, e.g. "285" becomes "28" and is shown as 28°; a single
            	// digit is kept as is.
            	if (temp.length() > 1) {
            		temp = temp.substring(0, temp.length() - 1);
            	}
            	_chargeTempInt = Integer.parseInt(temp);
            	_chargeTemp = temp + "°";
            	
            	String volt = props.get("POWER_SUPPLY_VOLTAGE_NOW");
            	if (volt == null) volt = "0";
            	// Forces exactly four digits, cutting longer values and right-padding shorter
            	// ones. For example, "4123000" becomes "4.123V" and "37" becomes "3700", then
            	// "3.700V".
            	if (volt.length() > 4) volt = volt.substring(0, 4);
            	if (volt.length() < 4) 	volt += "0000".substring(volt.length());
            	
            	_chargeVolt = volt.substring(0, 1) + "." + volt.substring(1, 4) + "V";

            	_chargeTextStatus = props.get("POWER_SUPPLY_STATUS");
            	// ↯ while charging, ↑ when full, otherwise empty.
            	if ("Charging".equalsIgnoreCase(_chargeTextStatus)) {
            		_chargeSign = "↯";
            	} else
            	if ("Full".equalsIgnoreCase(_chargeTextStatus)) {
            		_chargeSign = "↑";
            	} else {
            		_chargeSign = "";
            	}
			} catch (FileNotFoundException e) {
			}
        }
	}
	
	/**
	 * Truncates to whole minutes and gives H:MM, or D.HH:MM above 1440 minutes. For example, 1501
	 * minutes gives "1.01:01", 65 minutes gives "1:05", and exactly 1440 gives "24:00".
	 */
	private String getFormattedTime(long millTime) {
		StringBuilder b = new StringBuilder();
		long minTime = millTime / 1000 / 60;
		
		if (minTime > 1440) {
			b.append(minTime / 1440).append(".");
			minTime = minTime % 1440;
			if (minTime / 60 < 10) b.append("0");
		}
		
		b.append(minTime / 60).append(":");
		if (minTime % 60 < 10) b.append("0");
		b.append(minTime % 60);
		
		return b.toString();
	}
	
	public int getChargeValue() {
		return _chargeValueInt;
	}
	
	/**
	 * Rereads the file and returns the level, or -1 if no numeric level was ever parsed.
	 */
	public int updateAndGetChargeValue() {
		updateData();
		return getChargeValue();
	}
	
	private void updateWidget(CX cx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {		
		final int count = appWidgetIds.length;
		// Otherwise the cached fields are shown without rereading the file.
		if (count > 0 || (SettingsManager.isShowBattStatus(cx) && MainService.getIsRunning())) {
			updateData();
		}
		
		// Uptime excludes deep sleep while elapsedRealtime includes it, so the percentage is the
		// awake share since boot; 3 h awake out of 12 h gives 25%.
		final long actTimeUnscaled = SystemClock.uptimeMillis();
		final long totTime = SystemClock.elapsedRealtime();

		StringBuilder b1 = new StringBuilder();
		StringBuilder b2 = new StringBuilder();

		b1.append(_chargeTextStatus).append(". ");
		b2.append(_chargeTemp + " " + _chargeVolt + " ").append(getFormattedTime(actTimeUnscaled));
		
		b2.append(" (").append(actTimeUnscaled * 100 / totTime).append("%)");
		
		// Elapsed time and level change since the last power connect or disconnect, both recorded
		// by BatteryReceiver.
		long timeDiff = new Date().getTime() - SettingsManager.getPowerStateChanged(cx).getTime();
		long levDiff = _chargeValueInt - SettingsManager.getPowerStateLevel(cx);
		
		boolean isDischarging = levDiff < 0;
		if (isDischarging) levDiff = -levDiff;
		
		// Skipped when the level has not moved, which also avoids dividing by zero. For example,
		// 60 min for 6 points gives 10 min per point, and 16:40 for 100%.
		if (levDiff > 0) {
			long pcntTime = timeDiff / levDiff; // ms per percent
			
			b2.append(" ");
			b2.append(getFormattedTime(timeDiff));
			b2.append("/").append(getFormattedTime(pcntTime * 100));
			
			// how much percent need to charge /discharge?
			int rValue = _chargeValueInt;
			// Charging counts the points left up to 100, clamped at 0; discharging counts the
			// points left down to 0.
			if (!isDischarging) {
				rValue = 100 - rValue;
				if (rValue < 0) rValue = 0;
			}
			
			Date dt = new Date();
			
			b1.append(" ").append(getFormattedTime(rValue * pcntTime));
			
			// time zone
			TimeZone tz = TimeZone.getDefault ();
			// Local time of day in ms. Adding the remaining time gives the predicted end clock
			// time, so 22:00 plus 3 h shows "1.01:00", meaning the next day.
			long endTime = (dt.getTime() + tz.getOffset(dt.getTime())) % (24 * 60 * 60 * 1000);
			
			endTime += rValue * pcntTime;
			
			b1.append("/").append(getFormattedTime(endTime));
		}
		// The notification is posted even when no widget exists.
		IconDrawer.Notify(cx, _chargeValueInt, b1.toString(), b2.toString());
		
		for (int i = 0; i < count; i++) {
			int appWidgetId = appWidgetIds[i];

			Intent intent = new Intent(cx.get(), getClass());
			intent.setAction(INTENT_ACTION_CLICK);
	        // Request code 0 and FLAG_UPDATE_CURRENT make all widget instances share one
	        // PendingIntent.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(cx.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews views = new RemoteViews(cx.get().getPackageName(), R.layout.battwidget);

			views.setTextViewText(R.id.tbPcnt, _chargeValue);
			views.setTextViewText(R.id.tbCharging, _chargeSign);
			
			// At 50% or more, green stays full and red and blue fade from 255 at 50% to 175 at
			// 100%. Below 50%, red stays full and green and blue fade to 175 at 0%.
			if (_chargeValueInt >= 50) {
				int val = 50 - (100 - _chargeValueInt);
				val = 255 - val * 16 / 10;
				views.setInt(R.id.tbPcnt, "setTextColor", 0xFF00FF00 | val | (val << 16));
			} else {
				int val = 50 - _chargeValueInt;
				val = 255 - val * 16 / 10;
				views.setInt(R.id.tbPcnt, "setTextColor", 0xFFFF0000 | val | (val << 8));
			}

			views.setTextViewText(R.id.tbTop, _chargeTemp);
			// Each degree away from 24 takes 8 from two channels. This gives white at 24°, pure
			// red from 56° up and pure blue from -8° down.
			if (_chargeTempInt >= 24) {
				int val = _chargeTempInt - 24;
				val = 255 - val * 16 / 2;
				if (val < 0) val = 0;
				views.setInt(R.id.tbTop, "setTextColor", 0xFFFF0000 | val | (val << 8));
			} else {
				int val = 24 - _chargeTempInt;
				val = 255 - val * 16 / 2;
				if (val < 0) val = 0;
				views.setInt(R.id.tbTop, "setTextColor", 0xFF0000FF | (val << 16) | (val << 8));
			}

			views.setTextViewText(R.id.tbBottom, _chargeVolt);
			
			// Tapping the percentage broadcasts INTENT_ACTION_CLICK back to this class.
			views.setOnClickPendingIntent(R.id.tbPcnt, pendingIntent);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	public boolean isActive() {
		return _isRegistered;
	}

	/**
	 * ACTION_TIME_TICK arrives once a minute, so a registered instance refreshes every minute
	 * while the screen is on.
	 */
	private void registerHimself(CX cx) {
		if (!_isRegistered) {
			_isRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			cx.get().registerReceiver(this, filter);
		}
	}

	private int[] getAppWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), BattWidget.class.getName());
        return appWidgetManager.getAppWidgetIds(thisAppWidget);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        // The base class routes standard widget broadcasts to onUpdate and onDeleted before the
        // checks below.
        super.onReceive(context, intent);

        // not active on this device
        if (_notActive != null && _notActive && !SettingsManager.isShowBattStatus(new CX(context))) {
        	return;
        }

        CX cx = new CX(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(cx.get());
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), BattWidget.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        // No widgets and the status display off: caches the inactive state and does nothing.
        if (appWidgetIds.length == 0 && !(SettingsManager.isShowBattStatus(cx))) {

        	_notActive = true;
        	return;
        }
        
        // A tap starts the service only when it is not running and not disabled, then falls
        // through to refresh.
        if (INTENT_ACTION_CLICK.equals(intent.getAction()) && !MainService.getIsRunning() &&
        	!SettingsManager.isDisabled(cx)) {
			cx.get().startService(new Intent(cx.get(), MainService.class));
        } 

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
        	return;
        }

        // unregisterReceiver throws if this instance is not registered, so the exception is
        // swallowed. Returns without redrawing.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        	_isRegistered = false;

        	try {
            	cx.get().unregisterReceiver(this);
            } catch(Exception t) {
            }

        	return;
        }

        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			registerHimself(cx);
        }

        // Time ticks, battery changes forwarded by BatteryReceiver and any other broadcast reach
        // this point.
        updateWidget(cx, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		CX cx = new CX(context);

		int[] ids = getAppWidgetIds(cx.get());
        // Unregisters only when the last widget is gone, the status display is off and a
        // registration exists.
        if (ids.length == 0 && !(SettingsManager.isShowBattStatus(cx)) && _isRegistered) {
        	_isRegistered = false;
        	cx.get().unregisterReceiver(this);
        }
	}
}
