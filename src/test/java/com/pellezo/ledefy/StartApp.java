package com.pellezo.ledefy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start (README): launches MainActivity from the real manifest and resources and prints what
 * the main screen shows. Run it alone with -Dtest=StartApp.
 */
public class StartApp extends DeviceTestCase {
	@Test
	public void start() {
		print(openMain().getWindow().getDecorView());
	}

	private void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String state = v.isEnabled() ? "" : "(disabled) ";
		if (v instanceof CompoundButton)
			System.out.println((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + state + ((TextView) v).getText());
		else if (v instanceof TextView)
			System.out.println(state + ((TextView) v).getText());
		else if (v instanceof Spinner)
			System.out.println("Battery icon skin: " + ((Spinner) v).getSelectedItem());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
