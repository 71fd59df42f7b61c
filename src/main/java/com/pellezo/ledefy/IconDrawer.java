/*
 * Posts or clears the ongoing battery notification under id 10, going through MainService while
 * that service runs and through NotificationManager otherwise.
 */
package com.pellezo.ledefy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class IconDrawer {
	public static void Notify(CX cx, int level, String title,
			String text) {
		// Nothing is posted when the battery-status setting is off.
		if (SettingsManager.isShowBattStatus(cx)) {
			NotificationManager nm = (NotificationManager) cx.get()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The icon id is the chosen skin's zero-level drawable plus level, capped at that
			// skin's last drawable; for example level 42 on skin 0 gives n0 + 42, skins 1 and 2
			// cap at 105, and any other skin id keeps the app icon.
			int icon = R.drawable.icon;
			int skinID = SettingsManager.getBattIconSkin(cx);
			if (skinID == 0) {
				icon = R.drawable.n0 + level;
				if (icon > R.drawable.n100) {
					icon = R.drawable.n100;
				}
			}
			if (skinID == 1) {
				icon = R.drawable.w0 + level;
				if (icon > R.drawable.w105) {
					icon = R.drawable.w105;
				}
			}
			if (skinID == 2) {
				icon = R.drawable.b0 + level;
				if (icon > R.drawable.b105) {
					icon = R.drawable.b105;
				}
			}
			if (skinID == 3) {
				icon = R.drawable.dw0 + level;
				if (icon > R.drawable.dw100) {
					icon = R.drawable.dw100;
				}
			}
			if (skinID == 4) {
				icon = R.drawable.db0 + level;
				if (icon > R.drawable.db100) {
					icon = R.drawable.db100;
				}
			}
			Notification n = new Notification(icon, "",
					System.currentTimeMillis());

			n.when = 0;
			// The no-clear and ongoing flags keep the user from dismissing the notification.
			n.flags = Notification.FLAG_NO_CLEAR
					| Notification.FLAG_ONGOING_EVENT;
			Intent intent = new Intent(cx.get(), MainActivity.class);
			PendingIntent sender = PendingIntent.getActivity(cx.get(), 0,
					intent, 0);
			n.setLatestEventInfo(cx.get(), title, text, sender);
			if (MainService.getIsRunning()) {
				MainService.showNotification(10, n);
			} else {
				nm.notify(10, n);
			}
		}
	}

	public static void Cancel(CX cx) {
		if (MainService.getIsRunning()) {
			MainService.clearNotification();
		} else {
			NotificationManager nm = (NotificationManager) cx.get()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(10);
		}
	}

}
