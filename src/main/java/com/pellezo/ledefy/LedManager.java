/*
 * Drives the notification LED for three sources: battery, Bluetooth and Wi-Fi. Each source has its
 * own notification id (2, 3 and 4), so its light can be posted or cancelled without touching the
 * others. The last color for each source is kept in a static field, where 0 means off. The set
 * methods post or cancel only when the color changes, the blink methods cancel and repost the
 * stored color, and recreateAllColors reposts every non-zero color.
 */
package com.pellezo.ledefy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class LedManager
{
	/**
	 * Last color per source, shared by every caller in the process. 0 means no light is posted.
	 */
	private static int _batteryColor = 0;
	private static int _bluetoothColor = 0;
	private static int _wifiColor = 0;
	
	private static void setColor(CX oContext, int color, int idx)
	{
		if (color == 0)
		{
			ClearLight(oContext, idx);
		}
		else
		{
			FlashLight(oContext, color, idx);
		}
	}
	
	private static void blinkColor(CX oContext, int color, int idx)
	{
		if (color != 0)
		{
			// A zero color is skipped. Otherwise id idx is cancelled and then posted again with
			// the same color.
			setColor(oContext, 0, idx);
			setColor(oContext, color, idx);
		}
	}
	
	private static void recreateColor(CX oContext, int color, int idx)
	{
		if (color != 0)
		{
			setColor(oContext, color, idx);
		}
	}

	public static void setBatteryColor(CX oContext, int color)
	{
		// An unchanged color causes no repost, but the field is stored either way.
		if (color != _batteryColor)
		{
			setColor(oContext, color, 2);
		}
		_batteryColor = color;
	}
	
	public static void blinkBatteryColor(CX oContext)
	{
		blinkColor(oContext, _batteryColor, 2);
	}
	
	public static void setBluetoothColor(CX oContext, int color)
	{
		if (color != _bluetoothColor)
		{
			setColor(oContext, color, 3);
		}
		_bluetoothColor = color;
	}
	
	public static void blinkBluetoothColor(CX oContext)
	{
		blinkColor(oContext, _bluetoothColor, 3);
	}
	
	public static void setWifiColor(CX oContext, int color)
	{
		if (color != _wifiColor)
		{
			setColor(oContext, color, 4);
		}
		_wifiColor = color;
	}
	
	public static void blinkWifiColor(CX oContext)
	{
		blinkColor(oContext, _wifiColor, 4);
	}
	
	public static void recreateAllColors(CX oContext)
	{
		recreateColor(oContext, _batteryColor, 2);
		recreateColor(oContext, _bluetoothColor, 3);
		recreateColor(oContext, _wifiColor, 4);
	}
	
	private static void FlashLight(CX oContext, int color, int idx)
	{
		NotificationManager manager = (NotificationManager) oContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = new Notification();
		notif.ledARGB = color;
		notif.flags = Notification.FLAG_SHOW_LIGHTS;
		notif.ledOnMS = 1;
		notif.ledOffMS = 0;
		// Posting under an id that is already showing replaces that source's earlier light.
		manager.notify(idx, notif);
	}
	
	private static void ClearLight(CX oContext, int idx)
	{
		NotificationManager manager = (NotificationManager) oContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(idx);
	}
}
