/*
 * Checks the LED notifications and the receivers that start the service. Battery, Bluetooth and
 * Wi-Fi states light notifications 2, 3 and 4. Power disconnects are stored in preferences. Boot
 * and charge-only mode start or stop MainService. SMS and an idle phone post the lit LEDs again.
 * Every state change goes through `broadcast`, so receivers have run before each assertion.
 */
package com.pellezo.ledefy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LedAndStartupTest extends DeviceTestCase {
	/**
	 * Returns null when no notification with that id is posted, which is how a switched-off LED is
	 * checked.
	 */
	private Notification led(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private void battery(int status, int level) {
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	private Intent wifi(NetworkInfo.State state) {
		// A Wi-Fi NetworkInfo that is available and in the given state, wrapped in a network-state
		// broadcast.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void batteryLedShowsTheChargeAndPowerChangesAreStored() throws Exception {
		SettingsManager.setBattery(cx, true);
		startService();
		battery(BatteryManager.BATTERY_STATUS_CHARGING, 85);
		// Charging at 85 expects red 15 * 255 / 20 = 191 with full green. At 50 the LED is plain
		// red, and a full battery at 97 is plain green.
		assertEquals(Color.argb(0xFF, 15 * 0xFF / 20, 0xFF, 0), led(2).ledARGB);
		battery(BatteryManager.BATTERY_STATUS_CHARGING, 50);
		assertEquals(Color.RED, led(2).ledARGB);
		battery(BatteryManager.BATTERY_STATUS_FULL, 97);
		assertEquals(Color.GREEN, led(2).ledARGB);
		// With the custom full state on, the expected red uses 10, not 15, and the uevent file now
		// reports capacity 90 while the intent says 100.
		SettingsManager.setBattFullStateCustom(cx, true);
		write(UEVENT, "POWER_SUPPLY_CAPACITY=90\nPOWER_SUPPLY_STATUS=Full\n");
		battery(BatteryManager.BATTERY_STATUS_FULL, 100);
		assertEquals(Color.argb(0xFF, 10 * 0xFF / 20, 0xFF, 0), led(2).ledARGB);
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 90);
		assertNull(led(2));

		// Disconnecting power stores the last level, 90, and a change time no earlier than this
		// moment.
		long before = System.currentTimeMillis();
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(90, app.getSharedPreferences("main", 0).getInt("powerStateLevel", 0));
		assertTrue(app.getSharedPreferences("main", 0).getLong("powerStateChanged", 0) >= before);
	}

	@Test
	public void bluetoothAndWifiLeds() {
		SettingsManager.setBluetooth(cx, true);
		SettingsManager.setWiFi(cx, true);
		startService();
		// Bluetooth connect shows blue on id 3, and disconnect removes it.
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		assertEquals(Color.BLUE, led(3).ledARGB);
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertNull(led(3));

		// Wi-Fi connected shows cyan on id 4. Connecting removes it, and so does the Wi-Fi state
		// turning to disabling.
		broadcast(wifi(NetworkInfo.State.CONNECTED));
		assertEquals(Color.CYAN, led(4).ledARGB);
		broadcast(wifi(NetworkInfo.State.CONNECTING));
		assertNull(led(4));
		broadcast(wifi(NetworkInfo.State.CONNECTED));
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_DISABLING));
		assertNull(led(4));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenAutoBootIsOnAndNotDisabled() {
		// Boot starts nothing with the default settings, and still nothing while disabled is set.
		// It starts MainService only once auto-boot is on and disabled is off.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		SettingsManager.setAutoBoot(cx, true);
		SettingsManager.setDisabled(cx, true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		SettingsManager.setDisabled(cx, false);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void chargeOnlyModeFollowsThePower() {
		// In charge-only mode, power connected starts MainService and power disconnected stops it.
		SettingsManager.setChargeOnly(cx, true);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void smsAndIdlePhonePostTheLitLedsAgain() {
		SettingsManager.setBluetooth(cx, true);
		startService();
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The LED is cancelled by hand, so only a repost can bring it back. SMS reposts it,
		// ringing does not, and the idle state posts it again.
		nm.cancel(3);
		broadcast(new Intent(StartupReceiver.SMS_RECEIVED_ACTION));
		assertEquals(Color.BLUE, led(3).ledARGB);
		nm.cancel(3);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertNull(led(3));
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals(Color.BLUE, led(3).ledARGB);
	}

	@Test
	public void gpsTimeChecksAccessAndSetsTheClockFromFixes() {
		MainActivity a = openMain();
		CheckBox box = (CheckBox) a.findViewById(R.id.cbGpsTime);
		// The click runs the access check and must leave the box ticked with `gpsTime` stored.
		box.performClick();
		assertTrue(box.isChecked());
		assertTrue(app.getSharedPreferences("main", 0).getBoolean("gpsTime", false));

		// Under Robolectric, SystemClock.setCurrentTimeMillis moves its own clock, the one that
		// uptimeMillis reads; the access check above has already set it to the wall clock.
		startService();
		// The fix time is 5250 ms ahead of now. After it arrives the clock must have moved by at
		// least 5000 ms and the toast must start with "Sync Time: 5.".
		long now = System.currentTimeMillis();
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setTime(now + 5250);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertTrue(SystemClock.uptimeMillis() >= now + 5000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sync Time: 5."));
	}
}
