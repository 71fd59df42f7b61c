/*
 * Reacts to battery broadcasts by setting the battery LED colour from status and level and
 * forwarding the intent to the widget instance that MainService holds. When logging is enabled, it
 * also writes a charging or discharging sample through BattWriter. On power connect or disconnect
 * it stores the current level and time in SettingsManager, which BattWidget later uses to estimate
 * charge and discharge rates.
 */
package com.pellezo.ledefy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;

import com.pellezo.ledefy.graph.BattWriter;

import java.util.Date;

public class BatteryReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CX cx = new CX(context); 

		boolean isBattLed = SettingsManager.isBattery(cx);
		// When set, the level comes from the widget's file read instead of the intent's
		// EXTRA_LEVEL.
		boolean isBattLedCustom = SettingsManager.getBattFullStateCustom(cx);

		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// Both extras default to 0 when missing.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			// The three statuses are checked separately; any other status leaves the LED and
			// widget alone but is still logged.
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				if (isBattLed) {
					if (isBattLedCustom && MainService.getBattWidget() != null) {
						level = MainService.getBattWidget().updateAndGetChargeValue();
					}
					setBattStateLed(cx, level, true);
				}
				updateWidget(cx, intent);		

			}
			if (status == BatteryManager.BATTERY_STATUS_FULL) {
				if (isBattLed) {
					if (isBattLedCustom) {
						if (MainService.getBattWidget() != null) {
							level = MainService.getBattWidget().updateAndGetChargeValue();
						}
						setBattStateLed(cx, level, true);
					} else {
						// Without the custom level, a full battery is always shown as 100, which
						// gives green.
						setBattStateLed(cx, 100, true);
					}
				}
				updateWidget(cx, intent);
			}
			if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
				if (isBattLed) {
					LedManager.setBatteryColor(cx, 0);
				}
				updateWidget(cx, intent);
			}
			if (SettingsManager.isLoggingEnabled(cx)) {
				BattWidget bw = MainService.getBattWidget();
				// A fresh instance is used only to read the file when the service holds none; any
				// status other than discharging is logged as 'c'.
				if (bw == null) bw = new BattWidget();
				BattWriter.WriteData(cx, status != BatteryManager.BATTERY_STATUS_DISCHARGING ? 'c' : 'd', bw.updateAndGetChargeValue());
			}
		}
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) ||
			intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			// Stays 0 when the service holds no widget instance.
			int value = 0;
			if (MainService.getBattWidget() != null) {
				value = MainService.getBattWidget().updateAndGetChargeValue();
			}
			SettingsManager.setPowerStateLevel(cx, value);
			SettingsManager.setPowerStateChanged(cx, new Date());
		}
	}
	
	/**
	 * Below 80 the LED is full red. From 80 to 99 red falls from 255 toward 0 with green full,
	 * passing yellow at 80 and 127 red at 90. At 100 or above it is pure green, and 0 turns it
	 * off.
	 */
	private void setBattStateLed(CX cx, int level, boolean isCharging) {
		if (isCharging) {
			if (level < 60)
				LedManager.setBatteryColor(cx, Color.argb(0xFF, 0xFF, 0x00, 0));
			else
				if (level < 80)
					LedManager.setBatteryColor(cx, Color.argb(0xFF, 0xFF, 0x00, 0));
				else
				if (level < 100)
					LedManager.setBatteryColor(cx, Color.argb(0xFF, (100 - level) * 0xFF / 20, 0xFF, 0));
				else
					LedManager.setBatteryColor(cx, Color.argb(0xFF, 0, 0xFF, 0));
		} else {
			LedManager.setBatteryColor(cx, 0);
		}
	}

	private void updateWidget(CX cx, Intent intent) {
		// Forwarded only while the widget is registered for time ticks, that is after a screen-on.
		if (MainService.getBattWidget() != null && MainService.getBattWidget().isActive()) {
			MainService.getBattWidget().onReceive(cx.get(), intent);
		}
	}
}
