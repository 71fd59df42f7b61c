package com.pellezo.ledefy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pellezo.ledefy.graph.BattWriter;

/**
 * Reacts only while MainService is running. Screen off is logged as 's' with 0 and screen on as
 * 's' with 1. Only screen off rebuilds the LED colours and turns the buttons on.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        // ignore if the service is not running
		if (MainService.getIsRunning()==false)
			return;
		
        // forward to the widget if it exists
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) 
        {
            BattWidget widget = MainService.getBattWidget();
			if (widget != null)
        		widget.onReceive(context, intent);
        	
			// record screen off
        	BattWriter.WriteData(new CX(context),
        			's',
        			0);		
        	
        	// recreate all led colours after screen off
			LedManager.recreateAllColors(new CX(context));
			
			// turn on buttons
			ButtonHighlighter.TurnOnButtons(context);
        }
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) 
        {
            BattWidget widget = MainService.getBattWidget();
			if (widget != null)
        		widget.onReceive(context, intent);
        	// Same record key as screen off, with 1 marking the screen turning on.
        	BattWriter.WriteData(
        			new CX(context),
        			's',
        			1);		
        }
    }
}
