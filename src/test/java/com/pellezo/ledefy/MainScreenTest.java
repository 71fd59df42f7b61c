/*
 * Checks MainActivity against stored preferences and the service. The screen must open with saved
 * settings and its version line, and each box click must store its preference. Disabling must stop
 * the service, and Start and Stop must run and end MainService. Receivers are found through
 * Robolectric's list of registered receivers, and the preferences live in the "main" file.
 */
package com.pellezo.ledefy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends DeviceTestCase {
	private boolean checked(MainActivity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	/**
	 * Returns true if any currently registered receiver is an instance of the given class.
	 */
	private boolean registered(Class<? extends BroadcastReceiver> c) {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (c.isInstance(w.broadcastReceiver))
				return true;
		return false;
	}

	@Test
	public void opensWithTheSavedSettings() throws Exception {
		// The preferences are written before the activity opens. "disabled" true must show
		// `cbEnabled` unticked, and the skin spinner must select position 3.
		app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putBoolean("bluetooth", true)
				.putBoolean("disabled", true).putBoolean("showBattStatus", true).putInt("battIconSkin", 3).commit();
		MainActivity a = openMain();
		assertTrue(checked(a, R.id.cbBluetooth));
		assertTrue(checked(a, R.id.cbBattStatus));
		assertFalse(checked(a, R.id.cbEnabled));
		assertFalse(checked(a, R.id.cbWifi));
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("ledefy version " + version, ((TextView) a.findViewById(R.id.tb1)).getText().toString());
		assertEquals(3, ((Spinner) a.findViewById(R.id.ddlBattIconSkin)).getSelectedItemPosition());
	}

	@Test(expected = SecurityException.class)
	public void enforcingAPermissionItLacksThrows() {
		// The app does not hold CAMERA in this setup, so enforcing it throws SecurityException.
		openMain().enforceCallingOrSelfPermission(android.Manifest.permission.CAMERA, "camera");
	}

	@Test
	public void togglingStoresTheSettingAndDisablingStopsTheService() {
		MainActivity a = openMain();
		a.findViewById(R.id.cbBluetooth).performClick();
		a.findViewById(R.id.cbChargeOnly).performClick();
		assertTrue(app.getSharedPreferences("main", 0).getBoolean("bluetooth", false));
		assertTrue(app.getSharedPreferences("main", 0).getBoolean("chargeOnly", false));

		startService();
		// With the service running, unticking Enabled stores disabled, greys out Start and Stop,
		// and stops MainService.
		a.findViewById(R.id.cbEnabled).performClick();
		assertTrue(app.getSharedPreferences("main", 0).getBoolean("disabled", false));
		assertFalse(a.findViewById(R.id.btnStart).isEnabled());
		assertFalse(a.findViewById(R.id.btnStop).isEnabled());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void startRunsTheServiceAndStopEndsIt() {
		SettingsManager.setBluetooth(cx, true);
		MainActivity a = openMain();
		// The intent Start sent is the one used to build the service. With only Bluetooth on, the
		// Bluetooth and screen receivers register but the Wi-Fi receiver does not.
		a.findViewById(R.id.btnStart).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create();
		assertTrue(registered(BluetoothReceiver.class));
		assertTrue(registered(ScreenOnOffReceiver.class));
		assertFalse(registered(WifiReceiver.class));
		assertEquals("ledefy service started", ShadowToast.getTextOfLatestToast());

		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(3));

		// Stop must ask MainService to end. Destroying it must unregister its receivers and cancel
		// LED notification 3.
		a.findViewById(R.id.btnStop).performClick();
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertFalse(registered(BluetoothReceiver.class));
		assertFalse(registered(ScreenOnOffReceiver.class));
		assertNull(shadowOf(nm).getNotification(3));
	}
}
