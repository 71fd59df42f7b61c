/*
 * Checks features that drive kernel LED and light files. The flashlight widget writes the
 * spotlight file and swaps its layout. The high-brightness box and the boot broadcast write the
 * ALS file. The button backlight is lit at screen-off and can be locked by changing the file's
 * mode. Each step is verified by reading the file back.
 */
package com.pellezo.ledefy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class KernelFilesTest extends DeviceTestCase {
	@Test
	public void flashlightWidgetSwitchesAndRaisesTheSpotlight() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(FlashLightWidget.class, R.layout.fl_layout_off);
		// The click action turns the flash on at level 1 and shows a layout containing `sleeveOn`.
		// A click on `sleeveOn` raises the level to 33.
		broadcast(new Intent(app, FlashLightWidget.class).setAction("FL_CLICK_ACTION"));
		assertEquals("1", read(SPOTLIGHT));
		View brighter = widgets.getViewFor(id).findViewById(R.id.sleeveOn);
		assertNotNull(brighter);

		brighter.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("33", read(SPOTLIGHT));

		// A tap on the whole layout turns the flash off, writes 0 and returns to the layout
		// without `sleeveOn`.
		widgets.getViewFor(id).findViewById(R.id.flAllLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0", read(SPOTLIGHT));
		assertNull(widgets.getViewFor(id).findViewById(R.id.sleeveOn));

		// With the spotlight file gone, the next tap only shows "flash not found".
		new File(SPOTLIGHT).delete();
		widgets.getViewFor(id).findViewById(R.id.flAllLayout).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("flash not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void highBrightnessFollowsTheBoxAndTheBoot() throws Exception {
		ShadowBuild.setModel("MB525");
		MainActivity a = openMain();
		a.findViewById(R.id.cbHighBrightness).performClick();
		assertEquals("1", read(ALS));
		a.findViewById(R.id.cbHighBrightness).performClick();
		assertEquals("0", read(ALS));

		// The preference is set directly, and the boot broadcast alone must write 1 to the ALS
		// file again.
		SettingsManager.setHighBrightness(cx, true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("1", read(ALS));
	}

	@Test
	public void buttonBacklightLightsAtScreenOffAndCanBeLockedOut() throws Exception {
		ShadowBuild.setModel("MB525");
		SettingsManager.setButtonBacklightEnabled(cx, true);
		startService();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("1", read(BUTTON));

		MainActivity a = openMain();
		// Locking writes 0 and leaves the file as r--rw-rw-, so the owner can no longer write it.
		// Unticking restores rw-rw-rw-.
		a.findViewById(R.id.cbDisableButtonBacklight).performClick();
		assertEquals("0", read(BUTTON));
		assertEquals("r--rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(BUTTON))));
		a.findViewById(R.id.cbDisableButtonBacklight).performClick();
		assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(BUTTON))));
	}
}
