/*
 * Forwards each received broadcast to MainService.getBattWidget(), but only while MainService
 * reports it is running and that widget exists.
 */
package com.pellezo.ledefy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetMainReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Otherwise the broadcast is silently dropped; the application context is passed on
        // instead of the receiver's own context.
        if (MainService.getIsRunning() && MainService.getBattWidget() != null)
            MainService.getBattWidget().onReceive(context.getApplicationContext(), intent);
    }
}
