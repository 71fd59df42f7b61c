/*
 * Writes the button backlight sysfs value, opening and closing the file on each write, and changes
 * the file's mode through RootManager when system brightness is broken or restored.
 */
package com.pellezo.ledefy;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class ButtonHighlighter {
	private static String BUTTON_FILE = "/sys/class/leds/button-backlight/brightness";

	public static void TurnOnButtons(Context context) {
		if (SettingsManager.isButtonBacklightEnabled(new CX(context))) {
			setBrightness(context, 1);
		}
	}
	/**
	 * This and RestoreSystemBrightness both write 0 before the mode change and differ only in the
	 * mode string.
	 */
	public static void BreakSystemBrightness(Context context) {
		setBrightness(context, 0);
		RootManager.setPermissions(context, BUTTON_FILE, "466");
	}
	public static void RestoreSystemBrightness(Context context) {
		setBrightness(context, 0);
		RootManager.setPermissions(context, BUTTON_FILE, "666");
	}



	/**
	 * Returns false when the file is missing or permissions cannot be got; exceptions are toasted.
	 */
	static boolean setBrightness(Context context, int value) {
		try {
			File file = new File(BUTTON_FILE);
			if (file.exists()) {
				if (!file.canWrite()) {
					if (!RootManager.initPermissions(context, BUTTON_FILE)) {
						return false;
					}
				}
				FileOutputStream os = new FileOutputStream(file, false);
				try {
					os.write(Integer.toString(value).getBytes());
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
