/*
 * Drives automatic backlight control under Robolectric. It covers the light-sensor checkbox in
 * MainActivity, BrightnessHandler ramping the backlight file after a sensor event, its worker
 * thread ending at screen-off, a failed write being reported, and the brightness dialog that
 * stores min, max and speed. Each test reads the backlight file restored by DeviceTestCase. The
 * tests also read BrightnessHandler's private statics `_t`, `_adjustedBrightnessLast`,
 * `_minBrightness` and `_speedChange` by reflection, so renaming those fields breaks these tests.
 */
package com.pellezo.ledefy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

public class AutoBrightnessTest extends DeviceTestCase {
	@Test
	public void checkingTheLightSensorChecksBacklightAccess() throws Exception {
		ShadowBuild.setModel("MB525");
		MainActivity a = openMain();
		CheckBox box = (CheckBox) a.findViewById(R.id.cbLightSensor);
		// With the backlight file gone, the access check must fail. The click then leaves the box
		// unchecked, the preference off and the configure button hidden.
		new File(BACKLIGHT).delete();
		box.performClick();
		assertFalse(box.isChecked());
		assertFalse(SettingsManager.isLightEnabled(cx));
		assertEquals(View.GONE, a.findViewById(R.id.btnConfigBrightness).getVisibility());

		// Once the file exists again the same click succeeds. The app is expected to write 10 to
		// it, switch the system brightness mode to manual with value 1, and store `lightEnabled`
		// in the "main" preferences.
		write(BACKLIGHT, "100");
		box.performClick();
		assertTrue(box.isChecked());
		assertEquals("10", read(BACKLIGHT));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(app.getSharedPreferences("main", 0).getBoolean("lightEnabled", false));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnConfigBrightness).getVisibility());
	}

	@Test
	public void serviceRampsTheBacklightToTheLightAndStopsAtScreenOff() throws Exception {
		SettingsManager.setLightEnabled(cx, true);
		SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowSensors.addSensor(light);
		startService();
		BrightnessHandler handler = MainService.getBrightnessHandler();
		// One reading of 402 starts the ramp. The loop below polls up to 50 times 100 ms, about
		// five seconds, for the final step 92 to appear.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 402 }).build());
		// The handler keeps its stream open, so the plain file holds each step of the ramp in turn.
		for (int i = 0; i < 50 && !read(BACKLIGHT).endsWith("92"); i++)
			Thread.sleep(100);
		// The file must start with 99 and end with 92 right after 93 or 91, so the whole run of
		// steps is checked, not only the last value.
		assertTrue(read(BACKLIGHT).matches("99.*(93|91)92"));

		// Screen-off has to end the worker within three seconds and remove the handler from the
		// sensor listeners.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Thread worker = (Thread) staticField(BrightnessHandler.class, "_t").get(null);
		worker.join(3000);
		assertFalse(worker.isAlive());
		assertFalse(shadowSensors.hasListener(handler));
	}

	@Test
	public void darkRoomKeepsTheMinimumAndAFailedWriteIsShown() throws Exception {
		SettingsManager.setLightEnabled(cx, true);
		// With a minimum of 30, a reading of 1 is expected to leave 32 in
		// `_adjustedBrightnessLast`. That value is already set when `sendSensorEventToListeners`
		// returns.
		SettingsManager.setBrightnessMinValue(cx, 30);
		ShadowSensorManager shadowSensors = shadowOf((SensorManager) app.getSystemService(SensorManager.class));
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowSensors.addSensor(light);
		// A directory at the backlight path makes every write to it fail. The finally block
		// removes the empty directory again.
		new File(BACKLIGHT).delete();
		new File(BACKLIGHT).mkdir();
		try {
			startService();
			int shown = ShadowToast.shownToastCount();
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 1 }).build());
			assertEquals(32, staticField(BrightnessHandler.class, "_adjustedBrightnessLast").get(null));
			Thread worker = (Thread) staticField(BrightnessHandler.class, "_t").get(null);
			// Each pass idles the main looper so that work queued on it runs and the error toast
			// can be shown. The wait gives up after about five seconds.
			for (int i = 0; i < 50 && ShadowToast.shownToastCount() == shown; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			// The toast names the backlight path, and the worker must still be running after the
			// failed write.
			assertTrue(ShadowToast.getTextOfLatestToast().contains(BACKLIGHT));
			assertTrue(worker.isAlive());
		} finally {
			new File(BACKLIGHT).delete();
		}
	}

	@Test
	public void dialogShowsAndSavesTheLimitsForTheRunningHandler() throws Exception {
		ShadowBuild.setModel("MB525");
		SettingsManager.setLightEnabled(cx, true);
		// The seek bars do not show the stored numbers as they are. Min 20 appears as 80 and max
		// 200 as 184, while speed 30 stays 30.
		SettingsManager.setBrightnessMinValue(cx, 20);
		SettingsManager.setBrightnessMaxValue(cx, 200);
		SettingsManager.setBrightnessSpeedValue(cx, 30);
		startService();
		MainActivity a = openMain();
		a.findViewById(R.id.btnConfigBrightness).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(dialog).getView();
		SeekBar min = (SeekBar) v.findViewById(R.id.bs_sb_min);
		SeekBar max = (SeekBar) v.findViewById(R.id.bs_sb_max);
		SeekBar speed = (SeekBar) v.findViewById(R.id.bs_sb_speed);
		assertEquals(80, min.getProgress());
		assertEquals(184, max.getProgress());
		assertEquals(30, speed.getProgress());

		// Pushing min to the end of its range and max and speed to zero is expected to store min
		// 250, max raised to the same 250, and speed 2. The running handler's statics must take
		// the new min and speed too.
		min.setProgress(1000);
		max.setProgress(0);
		speed.setProgress(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button queued on the main looper before the preferences are
		// read.
		ShadowLooper.idleMainLooper();
		android.content.SharedPreferences main = app.getSharedPreferences("main", 0);
		assertEquals(250, main.getInt("brightness_minvalue", 0));
		assertEquals(250, main.getInt("brightness_maxvalue", 0));
		assertEquals(2, main.getInt("brightness_speedvalue", 0));
		assertEquals(250, staticField(BrightnessHandler.class, "_minBrightness").get(null));
		assertEquals(2, staticField(BrightnessHandler.class, "_speedChange").get(null));
	}
}
