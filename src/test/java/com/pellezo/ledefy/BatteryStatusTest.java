/*
 * Checks battery readouts outside the main screen. It covers the home-screen widget and its tap,
 * the foreground status icon and its skins, and the widget owned by MainService becoming active on
 * unlock. The update broadcast carries no battery extras, yet the widget must show 57 percent, 32°
 * and 3.912V. Notification id 10 holds the status icon.
 */
package com.pellezo.ledefy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

public class BatteryStatusTest extends DeviceTestCase {
	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsTheBatteryAndItsTapStartsTheService() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(BattWidget.class, R.layout.battwidget);
		// Sending the update straight to BattWidget with the id of the created widget makes it
		// fill that widget's views.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, BattWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		View v = widgets.getViewFor(id);
		assertEquals("57", text(v, R.id.tbPcnt));
		assertEquals("32°", text(v, R.id.tbTop));
		assertEquals("3.912V", text(v, R.id.tbBottom));

		// A tap on the percentage must start MainService once the main looper has run the click.
		v.findViewById(R.id.tbPcnt).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void statusIconShowsTheLevelInTheChosenSkin() {
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
		MainActivity a = openMain();
		((Spinner) a.findViewById(R.id.ddlBattIconSkin)).setSelection(2);
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.cbBattStatus).performClick();
		assertEquals(10, shadowOf(service.get()).getLastForegroundNotificationId());
		int icon = shadowOf(service.get()).getLastForegroundNotification().icon;
		assertEquals("b57", app.getResources().getResourceEntryName(icon));

		// Unticking the box must take the service out of the foreground.
		a.findViewById(R.id.cbBattStatus).performClick();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void unlockStartsTheMinuteTickOfTheServicesWidget() {
		SettingsManager.setShowBattStatus(cx, true);
		startService();
		// The service's widget stays inactive until ACTION_USER_PRESENT arrives.
		assertFalse(MainService.getBattWidget().isActive());
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(MainService.getBattWidget().isActive());
	}

	@Test
	public void eachSkinPicksTheIconForTheLevelAndCapsAtItsLast() {
		SettingsManager.setShowBattStatus(cx, true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Skins 0 to 4 map to the icon families n, w, b, dw and db, whose highest icons are 100 or
		// 105. Looping to one past that checks the cap, e.g. skin 1 at level 106 still shows w105.
		String[] families = { "n", "w", "b", "dw", "db" };
		int[] last = { 100, 105, 105, 100, 100 };
		for (int skin = 0; skin < families.length; skin++) {
			SettingsManager.setBattIconSkin(cx, skin);
			for (int level = 0; level <= last[skin] + 1; level++) {
				IconDrawer.Notify(cx, level, "", "");
				String name = app.getResources().getResourceEntryName(shadowOf(nm).getNotification(10).icon);
				assertEquals(families[skin] + Math.min(level, last[skin]), name);
			}
		}
	}
}
