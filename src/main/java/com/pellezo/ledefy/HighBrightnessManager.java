/*
 * Switches a backlight sysfs flag by writing 1 or 0 to its file, asking RootManager for permission
 * when it is not writable; returns true only once the write completes, and toasts exceptions.
 */
package com.pellezo.ledefy;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class HighBrightnessManager {

	private static String FILE_HIGH_BR = "/sys/class/leds/lcd-backlight/als";

	public static boolean setMaxBrightness(Context context, boolean isOn) {
		try {
			File file = new File(FILE_HIGH_BR);
			if (file.exists()) {
				if (!file.canWrite()) {
					if (!RootManager.initPermissions(context, FILE_HIGH_BR)) {
						return false;
					}
				}
				FileOutputStream os = new FileOutputStream(file, false);
				try {
					os.write(Integer.toString(isOn ? 1 : 0).getBytes());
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
}
