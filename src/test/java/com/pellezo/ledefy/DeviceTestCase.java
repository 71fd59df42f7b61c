/*
 * Base of every test class here. Before each test it stops a running BrightnessHandler worker,
 * clears the static fields of six app classes, and copies the stub device files back over
 * /sys/class. It then hands out the Application and a CX built on it. The helpers read and write
 * those files, reach private statics, deliver broadcasts and build MainService or MainActivity.
 */
package com.pellezo.ledefy;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Base of the tests: the app's static state and the device stand-in's files (stubs/device) start
 * afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestCase {
	/**
	 * Device files that tests read and write. They are fresh copies at the start of each test.
	 */
	static final String UEVENT = "/sys/class/power_supply/battery/uevent";
	static final String BACKLIGHT = "/sys/class/leds/lcd-backlight/brightness";
	static final String ALS = "/sys/class/leds/lcd-backlight/als";
	static final String BUTTON = "/sys/class/leds/button-backlight/brightness";
	static final String SPOTLIGHT = "/sys/class/leds/spotlight/brightness";

	protected Application app;
	protected CX cx;

	@Before
	public void resetAppAndDevice() throws Exception {
		if (!new File("/sys/class/.device-stub").isDirectory())
			throw new IllegalStateException("run the tests inside stubs/device");
		// The old worker is stopped first, so a thread left over from the previous test cannot
		// write to the files while they are being restored.
		Thread t = (Thread) staticField(BrightnessHandler.class, "_t").get(null);
		if (t != null) {
			staticField(BrightnessHandler.class, "_tShouldStop").set(null, true);
			t.interrupt();
			t.join(5000);
		}
		// Maps are emptied and other static fields are reset to 0, false or null by type. String
		// fields are left as they are.
		for (Class<?> c : new Class<?>[] { SettingsManager.class, LedManager.class, MainService.class,
				BattWidget.class, FlashLightWidget.class, BrightnessHandler.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || f.getType() == String.class)
					continue;
				f.setAccessible(true);
				if (f.get(null) instanceof Map)
					((Map<?, ?>) f.get(null)).clear();
				else
					f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
			}
		}
		// The trailing "/." copies the stub directory's contents, hidden entries included. "-a"
		// keeps their modes, so permissions changed by an earlier test are put back.
		new ProcessBuilder("cp", "-a", "/sys/class/.device-stub/.", "/sys/class/").start().waitFor();
		app = RuntimeEnvironment.getApplication();
		cx = new CX(app);
	}

	static Field staticField(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void write(String path, String value) throws Exception {
		Files.write(Paths.get(path), value.getBytes());
	}

	static String read(String path) throws Exception {
		// The trim drops the trailing newline, so a file holding "1\n" compares equal to "1".
		return new String(Files.readAllBytes(Paths.get(path))).trim();
	}

	/**
	 * Receivers run only when the main looper is idled, so the work of the broadcast is done
	 * before the caller asserts.
	 */
	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only `onCreate` runs; `onStartCommand` is not called.
	 */
	static MainService startService() {
		return Robolectric.buildService(MainService.class).create().get();
	}

	/**
	 * `setup()` takes the activity through create, start and resume until it is visible, so its
	 * views are ready to click.
	 */
	static MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
}
