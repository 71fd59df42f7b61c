/*
 * Builds a dialog with three seek bars for minimum brightness, maximum brightness and speed, plus
 * a system-lock checkbox, all loaded from SettingsManager. Each bar's listener converts progress
 * into the stored scale and shows it as a percent label. Save repeats the conversion, clamps and
 * stores the values. It then asks a running BrightnessHandler to reload with "UPDATE", and with
 * "UPDATEL" as well when the lock choice changed. Close discards the edits.
 */
package com.pellezo.ledefy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class BrightnessConfiguratorDialog {
	public static void ShowDialog(final Activity context) {
		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.brightness_selector, (ViewGroup)context.findViewById(R.id.bs_root_layout));
		
		final SeekBar sbMin = (SeekBar)layout.findViewById(R.id.bs_sb_min);
		final SeekBar sbMax = (SeekBar)layout.findViewById(R.id.bs_sb_max);
		final SeekBar sbSpeed = (SeekBar)layout.findViewById(R.id.bs_sb_speed);
		
		final TextView lbMin = (TextView)layout.findViewById(R.id.bs_lb_min);
		final TextView lbMax = (TextView)layout.findViewById(R.id.bs_lb_max);
		final TextView lbSpeed = (TextView)layout.findViewById(R.id.bs_lb_speed);
		
		final CX cx = new CX(context);
		
		final CheckBox cbLock = (CheckBox)layout.findViewById(R.id.cbBrBlockSystem); 
		cbLock.setChecked(SettingsManager.getLockSystemBrightness(cx));
		
		sbMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Stored units run 0–250 and the label divides by 2.5, so progress 100 stores 25
				// and shows "10.0%".
				int min = sbMin.getProgress() / 4;
				float minF = min / 2.5f;
				lbMin.setText(new DecimalFormat("00.0").format(minF) + "%");
			}
		});
		
		sbMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maximum starts at 62; progress 100 stores 137 and shows "54.8%".
				int max = (sbMax.getProgress() * 3 / 4) + 62;
				float maxF = max / 2.5f;
				lbMax.setText(new DecimalFormat("00.0").format(maxF) + "%");
			}
		});

		sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int v = sbSpeed.getProgress();
				// The label shows 1.25 times the progress, truncated, so 40 shows "50.0%".
				v = (int)(v * 1.25f);
				lbSpeed.setText(new DecimalFormat("00.0").format(v) + "%");
			}
		});
				
		// Listeners are attached first so these calls can update the labels. Each line inverts its
		// listener's formula, e.g. a maximum of 137 gives progress 100; integer truncation can
		// shift a round trip by one unit.
		sbMin.setProgress(SettingsManager.getBrightnessMinValue(cx) * 4);
		sbMax.setProgress((SettingsManager.getBrightnessMaxValue(cx) - 62) * 4 / 3);
		sbSpeed.setProgress(SettingsManager.getBrightnessSpeedValue(cx));
		
		new AlertDialog.Builder(context)
		.setView(layout)
		.setTitle("ledefy")
		.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int min = sbMin.getProgress() / 4;
				int max = (sbMax.getProgress() * 3 / 4) + 62;
				int speed = sbSpeed.getProgress();
				
				// Keeps min at least 0, max between min and 250, and speed at least 2.
				if (min < 0) min = 0;
				if (max < min) max = min;
				if (max > 250) max = 250;
				if (speed < 2) speed = 2;
				
				SettingsManager.setBrightnessMinValue(cx, min);
				SettingsManager.setBrightnessMaxValue(cx, max);
				SettingsManager.setBrightnessSpeedValue(cx, speed);
								
				// The warning appears while the "AdBrightnessLock" flag is unset, and only its
				// Close button sets the flag.
				if (cbLock.isChecked() && !SettingsManager.getCachedBool(cx, "AdBrightnessLock", false)) {
					new AlertDialog.Builder(context)
					.setTitle("ledefy")
					.setMessage(R.string.alertAutoBrightnessSystemLockMessage)
					.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SettingsManager.setCachedBool(cx, "AdBrightnessLock", true);
						}
					}).show();
				}
				
				// Computed before saving: true when the checkbox differs from the stored lock.
				boolean shouldChangeLock = cbLock.isChecked() ^ SettingsManager.getLockSystemBrightness(cx); 
								
				SettingsManager.setLockSystemBrightness(cx, cbLock.isChecked());				
				BrightnessHandler bh = MainService.getBrightnessHandler();
				// The handler exists only while MainService runs; otherwise the saved values are
				// just stored.
				if (bh != null) {
					bh.onReceive(cx.get(), new Intent("UPDATE"));
					if (shouldChangeLock) {
						bh.onReceive(cx.get(), new Intent("UPDATEL"));
					}
				}
			}
		})
		.show();
	}
}
