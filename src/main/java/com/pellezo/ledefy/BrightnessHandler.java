/*
 * Runs an automatic backlight loop: a light-sensor listener turns each lux reading into a target
 * level, and a worker thread started on screen-on or a synthetic START averages those targets and
 * steps the LCD backlight sysfs value towards them one unit per write. Screen-off or STOP ends the
 * thread and unregisters the sensor listener. All state lives in static fields shared by the
 * receiver and that thread, and a new start replaces the running thread. With the
 * lock-system-brightness setting on, the file's mode is changed through RootManager on register
 * and changed back on unregister, and screen-off writes 0.
 */
package com.pellezo.ledefy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Scanner;

public class BrightnessHandler extends BroadcastReceiver implements
		SensorEventListener {

	private static FileLock _flock = null;
	/**
	 * Stream to the backlight file that setBrightness opens once and reuses for each later write,
	 * until a write throws or UnRegister closes it.
	 */
	private static FileOutputStream _os = null;
	/**
	 * Target level the worker steers towards; each new average is compared with it to count stable
	 * readings.
	 */
	private static int _screenBrightness = 20;
	/**
	 * Level last written, or read from the file at start; the ramp moves it one unit at a time.
	 */
	private static int _currentBrightness = 20;
	/**
	 * Sum and count of sensor targets since the worker's last tick; the worker divides them and
	 * resets both to zero.
	 */
	private static int _adjustedBrightnessSum = 20;
	private static int _adjustedBrightnessLast = 20;
	private static int _adjustedBrightnessCnt = 0;
	/**
	 * Consecutive ticks with an unchanged target, and consecutive ticks with the target more than
	 * _speedChange below the current level.
	 */
	private static int _simCount = 0;
	private static int _decCount = 0;
	/**
	 * Forces the next tick to ramp straight to the target; set on start and on UPDATE, cleared
	 * after each tick.
	 */
	private static boolean _isFirstRun = false;
	private static int _minBrightness = 10;
	private static int _maxBrightness = 250;
	/**
	 * Threshold in brightness units: a larger rise ramps at once, a larger drop ramps after four
	 * ticks, and a value below 10 shortens the idle sleep to 500 ms.
	 */
	private static int _speedChange = 23;
	private static volatile Thread _t = null;
	private static volatile boolean _tShouldStop = false;
	private static String LED_FILE = "/sys/class/leds/lcd-backlight/brightness";
	private CX _cx;

	/**
	 * Since no SCREEN_ON broadcast arrives for a screen that is already on, a synthetic START
	 * begins the ramp at once.
	 */
	public void Register(CX cx) {
		IntentFilter f;

		f = new IntentFilter();
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_SCREEN_ON);
		cx.get().registerReceiver(this, f);

		if (SettingsManager.getLockSystemBrightness(cx)) {
			changeFilePermissions(cx.get(), true);
		}
		PowerManager m = (PowerManager) cx.get().getSystemService(
				Context.POWER_SERVICE);
		if (m.isScreenOn()) {
			onReceive(cx.get(), new Intent("START"));
		}
	}

	/**
	 * STOP runs first so the worker and sensor end before the receiver goes; closing the cached
	 * stream makes a later Register reopen the file.
	 */
	public void UnRegister(CX cx) {
		onReceive(cx.get(), new Intent("STOP"));
		cx.get().unregisterReceiver(this);
		if (_os != null) {
			try {
				_os.close();
			} catch (IOException e) {
			}
			_os = null;
		}
		if (SettingsManager.getLockSystemBrightness(cx)) {
			changeFilePermissions(cx.get(), false);
			try {
				Settings.System.putInt(cx.get().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Settings.System.getInt(cx.get().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
			} catch (Settings.SettingNotFoundException e) {
			}
		}

	}

	private void changeFilePermissions(Context context, boolean isEnabled) {
		RootManager.setPermissions(context, LED_FILE, isEnabled?"466":"666");
	}

	/**
	 * Only the first light sensor listed is used; with none, no readings arrive and the worker
	 * keeps reusing _adjustedBrightnessLast.
	 */
	private void registerSensor(CX cx) {
		_cx = cx;
		SensorManager m = (SensorManager) cx.get().getSystemService(
				Context.SENSOR_SERVICE);
		List<Sensor> l = m.getSensorList(Sensor.TYPE_LIGHT);
		if (l != null && l.size() > 0) {
			m.registerListener(this, l.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void unregisterSensor(CX cx) {
		SensorManager m = (SensorManager) cx.get().getSystemService(
				Context.SENSOR_SERVICE);
		m.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Worked example with min 10 and max 250: 402 lux gives sqrt(400) = 20, then 10 + 240 * 20
		// / 60 = 90, then 92 after the offset. Below 2 lux the root is taken of 0, giving the
		// minimum plus the offset. From about 3602 lux the value is capped at 60.
		double dValue = Math.sqrt(Math.max(event.values[0] - 2, 0));
		double maxLuxRoot = 60f;
		if (dValue > maxLuxRoot)
			dValue = maxLuxRoot;

		int vAdj = (int) (_minBrightness + (_maxBrightness - _minBrightness)
				* dValue / maxLuxRoot);
		if (vAdj > 250)
			vAdj = 250;
		if (vAdj < 0)
			vAdj = 0;
		// After the clamp and this offset the target lies between 2 and 252.
		vAdj += 2;
		_adjustedBrightnessLast = vAdj;
		_adjustedBrightnessSum += vAdj;
		++_adjustedBrightnessCnt;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			CX cx = new CX(context);
			// UPDATE only reloads the limits and speed and forces one immediate ramp; the thread
			// and sensor stay as they are.
			if ("UPDATE".equals(intent.getAction())) {
				_minBrightness = SettingsManager.getBrightnessMinValue(cx);
				_maxBrightness = SettingsManager.getBrightnessMaxValue(cx);
				_speedChange = SettingsManager.getBrightnessSpeedValue(cx);
				_isFirstRun = true;
				return;
			}
			// UPDATEL reapplies the lock mode to match the setting and matches no later branch.
			if ("UPDATEL".equals(intent.getAction())) {
				changeFilePermissions(context, SettingsManager.getLockSystemBrightness(cx));
			}
			boolean isTrueScreenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());

			if (isTrueScreenOn || "START".equals(intent.getAction())) {
				_isFirstRun = true;

				_tShouldStop = false;
				_currentBrightness = getBrightness(context);
				_screenBrightness = _currentBrightness;
				// With the lock on, a real screen-on starts from 0, so the first ramp climbs from
				// zero and the worker's first sleep is 80 ms instead of 350.
				if (SettingsManager.getLockSystemBrightness(cx) && isTrueScreenOn) {
					_currentBrightness = 0;
					_screenBrightness = 0;
				}
				// The average restarts empty, so until a reading arrives the target is
				// _minBrightness + 2.
				_simCount = 0;
				_decCount = 0;
				_adjustedBrightnessCnt = 0;
				_adjustedBrightnessSum = 0;
				_minBrightness = SettingsManager.getBrightnessMinValue(cx);
				_maxBrightness = SettingsManager.getBrightnessMaxValue(cx);
				_speedChange = SettingsManager.getBrightnessSpeedValue(cx);
				_adjustedBrightnessLast = _minBrightness + 2;
				_cx = new CX(context);
				_t = new Thread(new Runnable() {

					@Override
					public void run() {
						// Once a tick does not ramp this becomes 500 or 2000 ms and stays so for
						// the rest of this thread's life.
						int sleepTime = _currentBrightness == 0 ? 80 : 350;
						for (;;) {
							if (sleepTime > 0) {
								try {
									Thread.sleep(sleepTime);
								} catch (InterruptedException e) {
								}
							}
							// A thread replaced by a later start ends too, even if the flag was reset.
							if (_tShouldStop || _t != Thread.currentThread())
								break;
							// Example: readings 90, 94 and 92 since the last tick average to 92;
							// with no readings the last one is reused.
							int ab = _minBrightness;
							if (_adjustedBrightnessCnt > 0)
								ab = _adjustedBrightnessSum / _adjustedBrightnessCnt;
							else
								ab = _adjustedBrightnessLast;
							_adjustedBrightnessCnt = 0;
							_adjustedBrightnessSum = 0;
							// For ints this means equal, so one target repeated five times in a
							// row triggers a ramp even when the change is small.
							if (Math.abs(_screenBrightness - ab) < 1)
								_simCount++;
							else
								_simCount = 0;

							_screenBrightness = ab;
							// Example with speed 23 and current 100: a target of 125 ramps at
							// once, 70 needs four such ticks in a row, and 110 waits for five
							// repeats.
							if ((_currentBrightness - _screenBrightness) > _speedChange)
								_decCount++;
							else
								_decCount = 0;

							// Step towards the target on first run, on a large increase,
							// on a sustained large decrease or on a stable reading
							if (_isFirstRun
									|| ((_screenBrightness - _currentBrightness) > _speedChange)
									|| (((_currentBrightness - _screenBrightness) > _speedChange) && _decCount >= 4)
									|| _simCount >= 5) {
								_simCount = 0;
								// Each unit is written separately with no pause, so a 40-unit
								// change is 40 writes within one tick.
								while (_currentBrightness != _screenBrightness) {
									if (_currentBrightness > _screenBrightness) {
										_currentBrightness--;
									} else if (_currentBrightness < _screenBrightness) {
										_currentBrightness++;
									}
									setBrightness(_cx.get(),
											_currentBrightness);
								}
							} else {
								if (_speedChange < 10) {
									sleepTime = 500;
								} else {
									sleepTime = 2000;
								}
							}
							// Clearing it here means UPDATE or a start forces exactly one
							// immediate ramp.
							_isFirstRun = false;
						}
					}

				});
				registerSensor(new CX(context));
				_t.start();
			}
			boolean isTrueScreenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
			if (isTrueScreenOff || "STOP".equals(intent.getAction())) {
				// The interrupt cuts short the worker's sleep, so it sees the flag without waiting
				// out up to 2000 ms.
				_tShouldStop = true;
				if (_t != null) {
					_t.interrupt();
				}
				if (isTrueScreenOff && SettingsManager.getLockSystemBrightness(cx)) {
					setBrightness(context, 0);
				}
				unregisterSensor(cx);
			}
		} catch (Exception e) {
			Toast.makeText(context, "?" + e.getMessage(),
					4000).show();
		}
	}

	/**
	 * Parses the first line of the backlight file as an int; returns -1 when the file is missing,
	 * unreadable or not a number, and a start then takes -1 as the current level.
	 */
	private static int getBrightness(Context context) {
		try {

			File file = new File(LED_FILE);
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

	private static void setBrightnessDirect(FileOutputStream os, int value)
			throws IOException {
		os.write(Integer.toString(value).getBytes());
	}

	/**
	 * Writes the value as decimal text with no newline. The first call opens the file, asking
	 * RootManager.initPermissions when it is not writable, and later calls reuse the stream.
	 * Returns false when the file is missing, permissions cannot be got or a write throws; on a
	 * throw the cached stream is dropped so the next call reopens the file.
	 */
	static boolean setBrightness(Context context, int value) {
		try {
			if (value == 0) {
				Log.i("xxx", "asdfg");
			}
			if (_os != null) {
				setBrightnessDirect(_os, value);
				return true;
			} else {
				File file = new File(LED_FILE);
				if (file.exists()) {
					if (!file.canWrite()) {
						if (!RootManager.initPermissions(context, LED_FILE)) {
							return false;
						}
					}
					_os = new FileOutputStream(file, false);
					setBrightnessDirect(_os, value);
					return true;
				}
			}
		} catch (Exception ex) {
			if (_flock != null) {
				try {
					_flock.release();
				} catch (IOException e) {
				}
			}
			_os = null;
			_flock = null;
			// The ramp calls this from its worker thread, which has no Looper to show a toast.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, ex.getMessage(), 4000).show();
				}
			});
		}
		return false;
	}

}
