/*
 * Keeps a private text log, battdata.txt, of battery events, one "time flag value" line each, and
 * rebuilds it into one BattLogData record per percentage state. WriteData appends single lines and
 * WriteStartData appends the restart and current-screen lines. Both write only while logging is
 * enabled. ReadData replays the lines in order, tracking screen-on intervals, timing each state
 * from its start to the next change and filling skipped percentage steps. It rewrites the file
 * down to its last 800 lines once it exceeds 1300. ClearData empties the file.
 */
package com.pellezo.ledefy.graph;

import android.content.Context;
import android.os.PowerManager;

import com.pellezo.ledefy.CX;
import com.pellezo.ledefy.SettingsManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class BattWriter {
	/**
	 * Writes "r" then "s" with 1 or 0, so ReadData can reset the open state's start time and the
	 * screen-on tracking.
	 */
	public static void WriteStartData(CX cx) //call on service start (r/restart line and s/current screen state line)
	{
		if (SettingsManager.isLoggingEnabled(cx))
		{
			WriteData(cx, 'r', 1);
			WriteData(cx, 's', ((PowerManager)cx.get().getSystemService(Context.POWER_SERVICE)).isScreenOn() ? 1 : 0);
		}
	}
	
	/**
	 * Appends a line such as "123456 d 534"; if the file can't be opened, the event is dropped
	 * without notice.
	 */
	public static void WriteData(CX cx, char flag, int value) //value=pcnt, c=charge, d=discharge, s=screen on/off, r=restart
	{
		if (SettingsManager.isLoggingEnabled(cx))
		{
			FileOutputStream os;
			try {
				os = cx.get().openFileOutput("battdata.txt", Context.MODE_APPEND | Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				return;
			}
			
			StringBuilder res = new StringBuilder();
			res.append(System.currentTimeMillis());
			res.append(" ");
			res.append(flag);
			res.append(" ");
			res.append(value);
			res.append("\n");
			
			try {
				os.write(res.toString().getBytes());
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A missing file yields an empty list. Each line must have three space-separated fields, or
	 * the indexing and parsing throw.
	 */
	public static List<BattLogData> ReadData(CX cx)
	{
		List<BattLogData> resList = new ArrayList<BattLogData>();
		
		try 
		{
			FileInputStream is = cx.get().openFileInput("battdata.txt");
			
			Scanner scanner = new Scanner(is);
			
			// The initial prev has Pcnt 0, so it is never emitted; prevPrev is the last record
			// added to the list.
			BattLogData prev = new BattLogData();
			BattLogData prevPrev = null;
			
			// Start time of the current screen-on period; 0 means the screen is off.
			long screenOnStartTime = 0;
			
			int stringCount = 0;
			
			while (scanner.hasNextLine()) 
			{
				stringCount++;
				String[] split = scanner.nextLine().split(" ");
				BattLogData data = new BattLogData();
				
				if ("s".equals(split[1])) //screen on/off
				{
					boolean isScreenOn = "1".equals(split[2]);
					
					long tm = Long.parseLong(split[0]);
					
					if (isScreenOn)
					{
						screenOnStartTime = tm;
					}
					else if (screenOnStartTime > 0)
					{
						// On screen-off after a screen-on, the on period is added to prev's
						// accumulated screen-on time.
						screenOnStartTime = tm - screenOnStartTime + prev.TimeInScreenOn;
						prev.TimeInScreenOn = screenOnStartTime;
						screenOnStartTime = 0;
					}
					
					continue;
				}

				if ("r".equals(split[1])) //restart
				{
					// Resets the open state's start to the restart time, so its duration is
					// measured from the restart.
					if (prev.Pcnt > 0) //skip restart indicators in the beginning of file
					{
						prev.StartTime = Long.parseLong(split[0]);
					}
					
					continue;
				}
				
				data.isCharging = "c".equals(split[1]);
								
				data.Pcnt = Integer.parseInt(split[2]);
				data.StartTime = Long.parseLong(split[0]);
				
				// Repeated lines with the same percent and charge state are ignored, so a state
				// keeps its first StartTime.
				if (prev.Pcnt != data.Pcnt || prev.isCharging != data.isCharging)
				{
					prev.TimeInState = data.StartTime - prev.StartTime;
					
					// A screen-on period spanning the change is split: prev is credited up to
					// data.StartTime, and counting restarts there for the new state.
					if (screenOnStartTime > 0)
					{
						screenOnStartTime = data.StartTime - screenOnStartTime + prev.TimeInScreenOn;
						prev.TimeInScreenOn = screenOnStartTime;
						screenOnStartTime = data.StartTime;
					}
					
					if (prev.TimeInScreenOn > prev.TimeInState) //data integrity check
						prev.TimeInScreenOn = prev.TimeInState;
					
					if (prev.Pcnt > 0) //skip 0% values
					{
						if (prevPrev != null)
						{
							int diff = prevPrev.Pcnt - prev.Pcnt;
							
							// For example, prevPrev 540 discharging and prev 537 gives diff 3.
							// prevPrev's time, already in the list, becomes a third of itself, and
							// 539 and 538 are inserted with that time and no screen-on time. The
							// loop stops before duplicating 537.
							if (Math.abs(diff) > 1) //fill in skipped percentage steps
							{
								long tia = 0, tisoa = 0;
								// Time is split only when the step direction matches prevPrev's
								// charge state; otherwise the filled steps get 0 ms.
								if (prevPrev.isCharging && diff < 0 || !prevPrev.isCharging && diff > 0) //charging, discharging
								{
									tia = Math.abs(prevPrev.TimeInState / diff);
									prevPrev.TimeInState = tia; prevPrev.TimeInScreenOn = tisoa;
								}
								
								int diffm = diff > 0 ? -1 : 1; //step towards prev.Pcnt
								
								while(prevPrev.Pcnt != prev.Pcnt) {
									int newVal = prevPrev.Pcnt + diffm;
									prevPrev = new BattLogData();
									prevPrev.Pcnt = newVal; prevPrev.isCharging = prev.isCharging;
									prevPrev.StartTime = prev.StartTime;
									prevPrev.TimeInState = tia; prevPrev.TimeInScreenOn = tisoa;
								
									if (prevPrev.Pcnt == prev.Pcnt)
										break;
									
									resList.add(prevPrev);
								}
							}
						}

						resList.add(prev);
						
						prevPrev = prev;
					}
					
					prev = data;
				}
			}
			
			//add last
			if (prev != null && prev.Pcnt > 0 && (prevPrev==null || prev.Pcnt!=prevPrev.Pcnt)) {
				if (prevPrev != null)
				{
					int diff = prevPrev.Pcnt - prev.Pcnt;
					
					if (Math.abs(diff) > 1) //fill in skipped percentage steps
					{
						long tia = Math.abs(prevPrev.TimeInState / diff); 
						long tisoa = Math.abs(prevPrev.TimeInScreenOn / diff);
						prevPrev.TimeInState = tia; prevPrev.TimeInScreenOn = tisoa;
						
						int diffm = diff > 0 ? -1 : 1; //step towards prev.Pcnt
						
						while(prevPrev.Pcnt != prev.Pcnt) {
							int newVal = prevPrev.Pcnt + diffm;
							prevPrev = new BattLogData();
							prevPrev.Pcnt = newVal; prevPrev.isCharging = diffm > 0;
							prevPrev.StartTime = prev.StartTime;
							prevPrev.TimeInState = tia; prevPrev.TimeInScreenOn = tisoa;
							
							if (prevPrev.Pcnt == prev.Pcnt)
								break;
							
							resList.add(prevPrev);
						}
					}
				}
				
				prev.TimeInScreenOn = 0; //not save the last screen-on period
				
				if (prev.StartTime > 0)
				{
					prev.TimeInState = System.currentTimeMillis() - prev.StartTime;
				}
				
				resList.add(prev);
			}
			
			is.close();
			
			// The count includes every line type, so screen and restart lines also trigger
			// trimming.
			if (stringCount > 1300) trimFile(cx, stringCount);
		} 
		catch (FileNotFoundException e) {} 
		catch (IOException e) {}	
		
		return resList;
	}
	
	/**
	 * Re-reads the whole file and rewrites it without append, keeping only the last 800 lines; cap
	 * only sizes the buffer.
	 */
	private static void trimFile(CX cx, int cap)
	{
		List<String> l = new ArrayList<String>(cap + 2);
		
		try {
			FileInputStream is = cx.get().openFileInput("battdata.txt");
			Scanner scanner = new Scanner(is);
			
			while (scanner.hasNextLine()) {
				l.add(scanner.nextLine());
			}
		
			is.close();
		
			l = l.subList(l.size() - 800, l.size());
			
			FileOutputStream os = cx.get().openFileOutput("battdata.txt", Context.MODE_PRIVATE);
			
			for(String s : l) { os.write(s.getBytes()); os.write("\n".getBytes()); }
			
			os.close();
		
		} 
		catch (FileNotFoundException e) {
		} 
		catch (IOException e) {
		}
	}
	
	/**
	 * Opening without append truncates the file to zero length.
	 */
	public static void ClearData(CX cx)
	{
		try {
			FileOutputStream os = cx.get().openFileOutput("battdata.txt", Context.MODE_PRIVATE);
			os.close();
		} catch (IOException e) {
		}
	}
}
