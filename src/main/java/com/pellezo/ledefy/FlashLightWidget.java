/*
 * Drives a home-screen widget that toggles the spotlight LED through its sysfs file. Each
 * broadcast reads the LED's value, changes it for the two click actions, then redraws every
 * instance of the widget with the on or off layout. Clicking the whole widget toggles between 0
 * and 1, while the extra area present only in the on layout raises the level towards half the
 * hardware maximum.
 */
package com.pellezo.ledefy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Scanner;

public class FlashLightWidget extends AppWidgetProvider {

	private static String INTENT_ACTION_CLICK = "FL_CLICK_ACTION";
	private static String INTENT_ACTION_CLICK_ADD = "FL_CLICK_ACTION_ADD";
	private static String FLASH_FILE = "/sys/class/leds/spotlight/brightness";
	private static String FLASH_FILE_MAX_BR = "/sys/class/leds/spotlight/max_brightness";
	/**
	 * Cached hardware maximum; 0 means not yet read, and once set, the fallback 1 included, the
	 * file is not read again in this process.
	 */
	private static int _maxBrightness = 0;

	private void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds,
			boolean isEnabled) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			Intent intent = new Intent(context, getClass());
			intent.setAction(INTENT_ACTION_CLICK);
			// Both pending intents use request code 0, but their different actions keep them
			// distinct, so FLAG_UPDATE_CURRENT does not make one replace the other.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			int layoutId = isEnabled ? R.layout.fl_layout_on
					: R.layout.fl_layout_off;
			RemoteViews views = new RemoteViews(context.getPackageName(),
					layoutId);
			views.setOnClickPendingIntent(R.id.flAllLayout, pendingIntent);
			if (isEnabled) {
				Intent intent2 = new Intent(context, getClass());
				intent2.setAction(INTENT_ACTION_CLICK_ADD);
				PendingIntent pendingIntent2 = PendingIntent.getBroadcast(
						context, 0, intent2,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.sleeveOn, pendingIntent2);
			}
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * A missing file or a read failure falls back to 1, which holds the CLICK_ADD level at 1.
	 */
	private int getMaxFlash(Context context) {
		if (_maxBrightness > 0) {
			return _maxBrightness;
		}
		try {

			File file = new File(FLASH_FILE_MAX_BR);
			if (file.exists() && file.canRead()) {
				Scanner fileScanner = new Scanner(new FileInputStream(file));
				try {
					String line = fileScanner.nextLine();

					_maxBrightness = Integer.parseInt(line);
					return _maxBrightness;
				} finally {
					fileScanner.close();
				}
			}
		} catch (Exception ex) {
		}
		_maxBrightness = 1;
		return _maxBrightness;
	}

	/**
	 * Returns the spotlight's current value, or -1 when the file is missing, unreadable or not a
	 * number.
	 */
	private int getFlash(Context context) {
		try {

			File file = new File(FLASH_FILE);
			if (file.exists() && file.canRead()) {
				Scanner fileScanner = new Scanner(new FileInputStream(file));
				try {
					String line = fileScanner.nextLine();

					return Integer.parseInt(line);
				} finally {
					fileScanner.close();
				}
			}
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), 4000).show();
		}
		return -1;
	}

	/**
	 * Writes the value as decimal text, opening and closing the file each time; false when the
	 * file is missing, permissions cannot be got or the write throws.
	 */
	private boolean setFlash(Context context, int flashValue) {
		try {
			File file = new File(FLASH_FILE);
			if (file.exists()) {
				if (!file.canWrite()) {
					if (!RootManager.initPermissions(context, FLASH_FILE)) {
						return false;
					}
				}
				FileOutputStream os = new FileOutputStream(file, false);
				try {
					os.write(Integer.toString(flashValue).getBytes());
				} finally {
					os.close();
				}
				return true;
			}
		} catch (Exception ex) {
			Toast.makeText(context, ex.getMessage(), 4000).show();
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget callbacks first, and every action except
		// deletion then also reaches the redraw below.
		super.onReceive(context, intent);
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent
				.getAction())) {
		} else {
			boolean isEnabled = false;
			if (INTENT_ACTION_CLICK.equals(intent.getAction())) {
				int enabledState = getFlash(context);
				// A missing or unreadable LED ends here without redrawing.
				if (enabledState < 0) {
					Toast.makeText(context, "flash not found", 4000)
							.show();
					return;
				}
				if (enabledState == 0) {
					// The on layout is shown only if the write succeeded.
					isEnabled = setFlash(context, 1);
				} else {
					setFlash(context, 0);
					isEnabled = false;
				}
			}
			if (INTENT_ACTION_CLICK_ADD.equals(intent.getAction())) {
				int enabledState = getFlash(context);
				// When the LED is off this click changes nothing and the widget is redrawn off.
				if (enabledState > 0) {
					isEnabled = true;
					int max = getMaxFlash(context);
					// Example with max 255: level 1 becomes 1 + 31 + 1 = 33, then 65, 97 and 129,
					// which is capped to 128 where later clicks stay.
					enabledState = enabledState + max / 8 + 1;
					if (enabledState > max/2 + 1)
						enabledState = max/2 + 1;

					setFlash(context, enabledState);
				}
			}

			// For any other action every widget is redrawn for the LED's current state.
			if (!INTENT_ACTION_CLICK.equals(intent.getAction())
					&& !INTENT_ACTION_CLICK_ADD.equals(intent.getAction()))
				isEnabled = getFlash(context) > 0;
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(),
					FlashLightWidget.class.getName());
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(thisAppWidget);
			updateWidget(context, appWidgetManager, appWidgetIds, isEnabled);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
}
