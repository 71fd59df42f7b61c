/*
 * Settings screen for the LED and brightness service. Each checkbox is loaded from SettingsManager
 * in onCreate and written back in onCheckedChanged, which also stops MainService where needed and
 * probes access before keeping some options on. The start and stop buttons drive MainService, and
 * their enabled state is rebuilt from its static running flag in onResume and after each change.
 * When logging is on, a battery graph is drawn into an ImageView sized to the screen. Its
 * long-press context menu saves the graph as a PNG, clears the logged data, or picks one of three
 * draw types stored as 0, 1 and 2.
 */
package com.pellezo.ledefy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pellezo.ledefy.graph.BattGraphDrawer;
import com.pellezo.ledefy.graph.BattWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener, Spinner.OnItemSelectedListener, View.OnLongClickListener {
	
	/**
	 * Shows the requested permission name in a long toast on every call, then runs the normal
	 * check, which may still throw.
	 */
	@Override
	public void enforceCallingOrSelfPermission (String permission, String message) {
		Toast.makeText(this, permission, Toast.LENGTH_LONG).show();
		super.enforceCallingOrSelfPermission(permission, message);
	}
	
	/**
	 * The box is checked before this activity becomes its listener, so loading stored values does
	 * not fire onCheckedChanged and rewrite the settings.
	 */
	private CheckBox initCheckBox(int id, boolean value)
	{
		CheckBox cb = (CheckBox) findViewById(id);
		cb.setChecked(value);
		cb.setOnCheckedChangeListener(this);
		return cb;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        CX oContext = new CX(this);
        
        setContentView(R.layout.main);
        
        Button startService = (Button) findViewById(R.id.btnStart);
        Button stopService = (Button) findViewById(R.id.btnStop);

        initCheckBox(R.id.cbAutoBoot, SettingsManager.isAutoBoot(oContext));
    	// The stored flag means "disabled", so the Enabled box shows its inverse.
    	initCheckBox(R.id.cbEnabled, !SettingsManager.isDisabled(oContext));
    	initCheckBox(R.id.cbBluetooth, SettingsManager.isBluetooth(oContext));
    	initCheckBox(R.id.cbChargeOnly, SettingsManager.isChargeOnly(oContext));
    	initCheckBox(R.id.cbWifi, SettingsManager.isWiFi(oContext));
    	initCheckBox(R.id.cbBattStatus, SettingsManager.isShowBattStatus(oContext));
    	CheckBox cbBattery = initCheckBox(R.id.cbBattery, SettingsManager.isBattery(oContext));
    	CheckBox cbGpsTime = initCheckBox(R.id.cbGpsTime, SettingsManager.isGpsTime(oContext));
    	CheckBox cbLightSensor = initCheckBox(R.id.cbLightSensor, SettingsManager.isLightEnabled(oContext));
    	initCheckBox(R.id.cbLoggingEnabled, SettingsManager.isLoggingEnabled(oContext));
		CheckBox cbButtonBacklight = initCheckBox(R.id.cbButtonBacklight, SettingsManager.isButtonBacklightEnabled(oContext));
		CheckBox cbBatteryFullCustom = initCheckBox(R.id.cbBatteryFullCustom, SettingsManager.getBattFullStateCustom(oContext));
		CheckBox cbHighBrightness = initCheckBox(R.id.cbHighBrightness, SettingsManager.getHighBrightness(oContext));
		CheckBox cbDisableButtonBacklight = initCheckBox(R.id.cbDisableButtonBacklight, SettingsManager.isBacklightDisabled(oContext));
		
		View btnConfigBrightness = findViewById(R.id.btnConfigBrightness);
		
		ImageView imgGraphView = (ImageView) findViewById(R.id.imgGraphView);
         
        startService.setOnClickListener(this);
        stopService.setOnClickListener(this);
        btnConfigBrightness.setOnClickListener(this);
        imgGraphView.setOnClickListener(this);
        // A long press on the graph opens the menu built in onCreateContextMenu.
        registerForContextMenu(imgGraphView);

        // If battery is disabled, battery full also disables
        cbBatteryFullCustom.setEnabled(cbBattery.isChecked());
        
        // GPS time and high brightness are unavailable on old API levels
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
	        cbGpsTime.setEnabled(false);
	        cbHighBrightness.setEnabled(false);
        }
        
        // Make "onlyroot" things visible only to tagged device
        if (!Build.MODEL.equals("MB525") && !Build.MODEL.equals("ME525")) {
        	// On any other model the root-only options are greyed out and high brightness is
        	// hidden entirely. The boxes still show their stored values.
        	cbLightSensor.setEnabled(false);
        	cbButtonBacklight.setEnabled(false);
        	cbHighBrightness.setVisibility(View.GONE);
        	cbDisableButtonBacklight.setEnabled(false);
        }
        // The brightness configuration button is shown only while the light sensor box is checked.
        // onCheckedChanged repeats this toggle.
        if (cbLightSensor.isChecked())
        	btnConfigBrightness.setVisibility(View.VISIBLE);
        else
        	btnConfigBrightness.setVisibility(View.GONE);
        
        // Spinner battery icon skin
        Spinner ddlBattIconSkin = (Spinner) findViewById(R.id.ddlBattIconSkin);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.BattIconSkin, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddlBattIconSkin.setAdapter(adapter);
        // The stored skin is a position in the BattIconSkin array. It is applied before the
        // listener is attached.
        ddlBattIconSkin.setSelection(SettingsManager.getBattIconSkin(oContext));
        ddlBattIconSkin.setOnItemSelectedListener(this);
    
	    // --- version caption ---
        TextView lbCap = (TextView) findViewById(R.id.tb1);
        // The caption joins the app name and version resources. setText can overwrite it later.
        lbCap.setText(getResources().getString(R.string.app_name) +" version "+ getResources().getString(R.string.versionName));
    }
    
    public void setText(String text)
    {
    	TextView lbCap = (TextView) findViewById(R.id.tb1);
    	lbCap.setText(text);
    }

	@Override
	public void onClick(View v) {
		// These are separate ifs, but the ids are distinct, so at most one branch runs per click.
		if (v.getId() == R.id.btnStart)
		{
			// The buttons are switched from the action just requested, not read back from
			// MainService.
			startService(new Intent(this, MainService.class));
			setServiceState(true);
		}
		if (v.getId() == R.id.btnStop)
		{
			stopService(new Intent(this, MainService.class));
			setServiceState(false);
		}
		if (v.getId() == R.id.btnConfigBrightness)
		{
			BrightnessConfiguratorDialog.ShowDialog(this);
		}
	}
	
	/**
	 * The Enabled setting wins: with it unchecked, both buttons are off whatever the running
	 * state. Otherwise exactly one button is usable; for example, running=true leaves only Stop
	 * enabled.
	 */
	private void setServiceState(boolean running)
	{
		Button start = (Button) findViewById(R.id.btnStart);
        Button stop = (Button) findViewById(R.id.btnStop);
        CheckBox cbEnabled = (CheckBox) findViewById(R.id.cbEnabled);
        if (!cbEnabled.isChecked())
        {
	        start.setEnabled(false);
	        stop.setEnabled(false);
        }
        else
        {
        	if (running)
        	{
        		start.setEnabled(false);
                stop.setEnabled(true);
        	}
        	else
        	{

	        	start.setEnabled(true);
	            stop.setEnabled(false);
        	}
        }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The running flag is static, so returning to the screen shows starts and stops made while
		// the activity was in the background.
		setServiceState(MainService.getIsRunning());
		
		DrawBattGraph();
	}
	
	private void DrawBattGraph()
	{
		ImageView imgGraphView = (ImageView) findViewById(R.id.imgGraphView);
		final CX oContext = new CX(this);
		
		if (!SettingsManager.isLoggingEnabled(oContext)) { // if logging is disabled
			imgGraphView.setVisibility(View.GONE); // hide graph completely
		} else {
			// make visible if logging is enabled
			imgGraphView.setVisibility(View.VISIBLE);
				
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int height = getWindowManager().getDefaultDisplay().getHeight();
			// The bitmap is (width - 20) by width/2. For example, a 480-pixel-wide display gives
			// 460x240. The view centres it rather than scaling it.
			BattGraphDrawer bgd = new BattGraphDrawer(oContext, width - 20, width/2);
			imgGraphView.setScaleType(ImageView.ScaleType.CENTER);
			ViewGroup.LayoutParams llp = imgGraphView.getLayoutParams();
			// The height is clamped to the display height. A 480x800 portrait screen gives a
			// 480x240 view, and width/2 wins unless the width is more than twice the height.
			llp.height = Math.min(width/2, height);
			llp.width = width;
			imgGraphView.setImageBitmap(bgd.Draw(SettingsManager.getBatteryGraphDrawType(oContext), false));
			// The params are changed in place and then set again, so the view lays itself out at
			// the new size.
			imgGraphView.setLayoutParams(llp);
		}
	}

	/**
	 * Renders the graph at full width (width by width/2, with no 20-pixel margin). It writes the
	 * graph as a PNG under a ledefy folder on external storage and reports the outcome by toast.
	 */
	private void SaveBattGraph() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	mExternalStorageAvailable = true;
        }

        if (!mExternalStorageAvailable)
        {
        	Toast.makeText(this, "Can't write file to external storage", Toast.LENGTH_SHORT).show();
        }
        else
        {
        	final CX oContext = new CX(this);
        	
        	int width = getWindowManager().getDefaultDisplay().getWidth();
			BattGraphDrawer bgd = new BattGraphDrawer(oContext, width, width/2);
			Bitmap bi = bgd.Draw(SettingsManager.getBatteryGraphDrawType(oContext), true);
	        
        	String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        	File ledefyDir = new File(mFileName+"/ledefy/");
        	// A failed mkdir is ignored. If the folder cannot exist, opening the file fails and
        	// the FileNotFoundException branch reports it.
        	ledefyDir.mkdir();
        	// The quoted parts are literal text. Two saves within the same second get the same
        	// name, and the later one overwrites the earlier.
        	SimpleDateFormat sdf = new SimpleDateFormat("'bg_'yyyyMMdd'-'HHmmss");
        	String fname = sdf.format(new Date());
            mFileName = mFileName+"/ledefy/" + fname + ".png";
            FileOutputStream os = null;

            try {
                os = new FileOutputStream(mFileName);
                // PNG is lossless, so the quality value of 100 has no effect.
                bi.compress(Bitmap.CompressFormat.PNG, 100, os);
                Toast.makeText(this, "File Saved: " + mFileName, Toast.LENGTH_LONG).show();
                os.close();
            } catch (FileNotFoundException e) {
                Toast.makeText(this, "Can't write file " + mFileName, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final CX oContext = new CX(this);
		
		// cb is the same view as buttonView, so cb.isChecked() matches isChecked.
		final CheckBox cb = (CheckBox) buttonView;
		if (buttonView.getId() == R.id.cbAutoBoot)
			SettingsManager.setAutoBoot(oContext, cb.isChecked());
		if (buttonView.getId() == R.id.cbBluetooth)
			SettingsManager.setBluetooth(oContext, cb.isChecked());
		if (buttonView.getId() == R.id.cbBattery) {
			SettingsManager.setBattery(oContext, cb.isChecked());
			// Same rule as in onCreate: the battery-full option is usable only while the battery
			// option is on.
			findViewById(R.id.cbBatteryFullCustom).setEnabled(cb.isChecked());
			}
		if (buttonView.getId() == R.id.cbWifi)
			SettingsManager.setWiFi(oContext, cb.isChecked());
		if (buttonView.getId() == R.id.cbEnabled)
		{
			SettingsManager.setDisabled(oContext, !cb.isChecked());
			// Unchecking stops a running service. setServiceState(false) then disables both
			// buttons, or enables only Start when the box is re-checked.
			if (!(cb.isChecked()) && MainService.getIsRunning())
				stopService(new Intent(this, MainService.class));
			setServiceState(false);
		}
		if (buttonView.getId() == R.id.cbChargeOnly)
			SettingsManager.setChargeOnly(oContext, cb.isChecked());
		if (buttonView.getId() == R.id.cbBatteryFullCustom)
			SettingsManager.setBattFullStateCustom(oContext, cb.isChecked());
		if (buttonView.getId() == R.id.cbLightSensor)
		{
			// The explanatory alert appears only the first time. The cached flag is set before the
			// dialog is shown, so later toggles skip it.
			boolean disp = SettingsManager.getCachedBool(oContext, "AdLightDisplayed", false);
			if (!disp)
			{
				SettingsManager.setCachedBool(oContext, "AdLightDisplayed", true);
				new AlertDialog.Builder(this)
		    	.setTitle("ledefy")
		    	.setMessage(R.string.alertAutoBrightnessMessage)
		        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .show();
			}
			
			// The service is stopped on every toggle, on or off, because BrightnessHandler is
			// registered only when MainService is created.
			if (MainService.getIsRunning())
				stopService(new Intent(this, MainService.class));
			setServiceState(false);
			
			// checking access
			if (cb.isChecked())
			{
				Toast.makeText(this, "Checking access for SET brightness", Toast.LENGTH_SHORT).show();
				// A failed trial write unchecks the box, which re-enters this handler with the box
				// unchecked. That nested call hides the button and stores false, and the outer
				// call then stores false again.
				if (!BrightnessHandler.setBrightness(oContext.get(), SettingsManager.getBrightnessMinValue(oContext)))
					cb.setChecked(false);
				else
				{
					// On success, the system brightness is left in manual mode at level 1 rather
					// than restored.
					android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
							android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 1);
					Toast.makeText(this, "Looks fine!", Toast.LENGTH_SHORT).show();
				}
			}
			
			// make configuration visible
			View btnConfigBrightness = findViewById(R.id.btnConfigBrightness);
			if (cb.isChecked())
				btnConfigBrightness.setVisibility(View.VISIBLE);
	        else
	        	btnConfigBrightness.setVisibility(View.GONE);
			
			// save result if success
			SettingsManager.setLightEnabled(oContext, cb.isChecked());
		}
		if (buttonView.getId() == R.id.cbGpsTime)
		{
			boolean disp = SettingsManager.getCachedBool(oContext, "AdGPSDisplayed", false);
			if (!disp)
			{
				SettingsManager.setCachedBool(oContext, "AdGPSDisplayed", true);
				new AlertDialog.Builder(this)
		    	.setTitle("ledefy")
		    	.setMessage(R.string.alertGpsMessage)
		        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .show();
			}
			
			// The flag is stored both before and after the access check. It therefore ends as the
			// box's final state, for example false when setTime fails.
			SettingsManager.setGpsTime(oContext, cb.isChecked());
			// Unlike the light sensor branch, the buttons are reset only when the service was
			// actually running.
			if (MainService.getIsRunning())
			{
				stopService(new Intent(this, MainService.class));
				setServiceState(false);
			}
			
			// checking access
			if (cb.isChecked())
				{
					Toast.makeText(this, "Checking access for SET time", Toast.LENGTH_SHORT).show();
					// A trial GpsTracker.setTime call with 0 probes access. On failure the box is
					// unchecked, which re-enters this handler with false.
					if (!GpsTracker.setTime(oContext.get(), 0))
						cb.setChecked(false);
					else
					{
						Toast.makeText(this, "Looks fine!", Toast.LENGTH_SHORT).show();
					}
				}
			SettingsManager.setGpsTime(oContext, cb.isChecked());
			}
		if (buttonView.getId() == R.id.cbBattStatus) {
			SettingsManager.setShowBattStatus(oContext, cb.isChecked());
			
			if (cb.isChecked()) {
				// Feeds an empty Intent to the service's BattWidget, the same way MainService
				// updates it at start. Nothing happens while the service is stopped.
				if (MainService.getBattWidget() != null)
	         		MainService.getBattWidget().onReceive(this, new Intent());	
			}
			else {
				// Turning the status off cancels the icon at once, even with the service stopped.
				IconDrawer.Cancel(oContext);
			}
		}
		if (buttonView.getId() == R.id.cbLoggingEnabled) {
			SettingsManager.setLoggingEnabled(oContext, cb.isChecked());
			// The redraw shows or hides the graph right away, to match the new setting.
			DrawBattGraph();
		}
		if (buttonView.getId() == R.id.cbButtonBacklight)
			SettingsManager.setButtonBacklightEnabled(oContext, cb.isChecked());
		if (buttonView.getId() == R.id.cbDisableButtonBacklight) {
			SettingsManager.setBacklightDisabled(oContext, cb.isChecked());
			if (cb.isChecked()) {
				// The backlight change is applied at once, not at the next service start.
				ButtonHighlighter.BreakSystemBrightness(oContext.get());
			} else {
				ButtonHighlighter.RestoreSystemBrightness(oContext.get());
			}
		}
		if (buttonView.getId() == R.id.cbHighBrightness) {
			SettingsManager.setHighBrightness(oContext, cb.isChecked());
			// The new maximum-brightness state is applied to the system immediately as well as
			// stored.
			HighBrightnessManager.setMaxBrightness(oContext.get(), cb.isChecked());
			}
	}

	@Override
	public void onItemSelected(AdapterView<?> oView, View arg1, int arg2,
			long arg3) {
		if (oView.getId() == R.id.ddlBattIconSkin)
		{
			final CX oContext = new CX(this);
			// The adapter position is the stored skin index. The widget is redrawn only while the
			// service runs and the status icon is enabled.
			SettingsManager.setBattIconSkin(oContext, oView.getSelectedItemPosition());
			
			if (MainService.getBattWidget() != null)
				 if (SettingsManager.isShowBattStatus(oContext))
		       		MainService.getBattWidget().onReceive(oContext.get(), new Intent());	
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * Ids 101 to 103 are contiguous, so onContextItemSelected maps them to draw types 0 to 2 by
	 * subtraction. SAVE and CLEAR fall outside that range.
	 */
	private static final int CONTEXT_MENU_BATT_GRAPH_SAVE = 100;
	private static final int CONTEXT_MENU_BATT_GRAPH_CLEAR = 104;
	private static final int CONTEXT_MENU_BATT_GRAPH_LINEAR = 101;
	private static final int CONTEXT_MENU_BATT_GRAPH_SQUARE = 102;
	private static final int CONTEXT_MENU_BATT_GRAPH_LOG = 103;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.imgGraphView) {
			final int drawType = SettingsManager.getBatteryGraphDrawType(new CX(this));
			menu.setHeaderTitle("Options");
			menu.add(0, CONTEXT_MENU_BATT_GRAPH_SAVE, 0, R.string.battGraphSave);
			menu.add(0, CONTEXT_MENU_BATT_GRAPH_CLEAR, 0, R.string.battGraphClear);
			// The item for the current draw type is disabled; for example, type 1 greys out
			// Square.
			menu.add(0, CONTEXT_MENU_BATT_GRAPH_LINEAR, 0, R.string.battGraphLinear).setEnabled(drawType != 0);
			menu.add(0, CONTEXT_MENU_BATT_GRAPH_SQUARE, 0, R.string.battGraphSquare).setEnabled(drawType != 1);
			menu.add(0, CONTEXT_MENU_BATT_GRAPH_LOG, 0, R.string.battGraphLog).setEnabled(drawType != 2);
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == CONTEXT_MENU_BATT_GRAPH_SAVE) {
			SaveBattGraph();
		}
		// For example, SQUARE (102) stores draw type 1.
		if (item.getItemId() >= CONTEXT_MENU_BATT_GRAPH_LINEAR && item.getItemId() <= CONTEXT_MENU_BATT_GRAPH_LOG) {
			SettingsManager.setBatteryGraphDrawType(new CX(this), item.getItemId() - CONTEXT_MENU_BATT_GRAPH_LINEAR);
			DrawBattGraph();
		}
		if (item.getItemId() == CONTEXT_MENU_BATT_GRAPH_CLEAR) {
			// Clearing asks for confirmation first. Only the Clear button erases the logged data
			// and redraws the graph.
			new AlertDialog.Builder(this)
	    	.setTitle("ledefy")
	    	.setMessage(R.string.alertClearBattGraph)
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .setPositiveButton("Clear", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					BattWriter.ClearData(new CX(MainActivity.this));
	            	DrawBattGraph();
	            }
	        })
	        .show();
		}
		// Every item, handled here or not, is also passed to the superclass, and its result is
		// returned.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == R.id.btnConfigBrightness) {
			
		}
		// Returning false marks the long click as not consumed.
		return false;
	}
	

	
	
}
