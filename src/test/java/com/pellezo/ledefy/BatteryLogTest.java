/*
 * Covers the battery log `battdata.txt` in the app's private files. The service appends records to
 * it, `BattWriter.ReadData` turns them into graph points and trims the file, and MainActivity
 * shows the graph with a context menu for draw type, save and clear. A record is a line holding a
 * timestamp, a letter and a number. `writeLog` prepares such files by hand.
 */
package com.pellezo.ledefy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pellezo.ledefy.graph.BattLogData;
import com.pellezo.ledefy.graph.BattWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BatteryLogTest extends DeviceTestCase {
	/**
	 * Returns "" when the file does not exist, so a deleted log and an empty one compare the same.
	 */
	private String log() throws Exception {
		File f = app.getFileStreamPath("battdata.txt");
		// The multiline pattern removes the leading number and space from every line, e.g. "1000 d
		// 60\n" becomes "d 60\n". Timestamps therefore never take part in assertions.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())).replaceAll("(?m)^\\d+ ", "") : "";
	}

	private void writeLog(String lines) throws Exception {
		Files.write(app.getFileStreamPath("battdata.txt").toPath(), lines.getBytes());
	}

	/**
	 * Builds the menu the activity would show for the graph view, so items can be looked up by
	 * their ids: 100 Save, 104 Clear, and 101 to 103 for the draw type.
	 */
	private Menu graphMenu(MainActivity a) {
		Menu menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu((ContextMenuBuilder) menu, a.findViewById(R.id.imgGraphView), null);
		return menu;
	}

	@Test
	public void serviceLogsBatteryScreenAndStarts() throws Exception {
		SettingsManager.setLoggingEnabled(cx, true);
		startService();
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// "r 1" and "s 1" come from the service start, "c 57" from the charging broadcast, then "s
		// 0" and "s 1" from screen off and on. The broadcast carries no level extra, so the 57 is
		// not read from the intent.
		assertEquals("r 1\ns 1\nc 57\ns 0\ns 1\n", log());
		List<BattLogData> graph = BattWriter.ReadData(cx);
		// Only the charging record becomes a graph point: 57 percent, marked as charging.
		assertEquals(1, graph.size());
		assertEquals(57, graph.get(0).Pcnt);
		assertTrue(graph.get(0).isCharging);
	}

	@Test
	public void graphFollowsLoggingAndItsMenuSetsTheDrawType() throws Exception {
		SettingsManager.setLoggingEnabled(cx, true);
		writeLog("1000 d 60\n2000 d 59\n");
		MainActivity a = openMain();
		ImageView graph = (ImageView) a.findViewById(R.id.imgGraphView);
		assertEquals(View.VISIBLE, graph.getVisibility());
		int width = a.getWindowManager().getDefaultDisplay().getWidth();
		// The graph bitmap is 20 pixels narrower than the display.
		assertEquals(width - 20, ((BitmapDrawable) graph.getDrawable()).getBitmap().getWidth());

		Menu menu = graphMenu(a);
		assertEquals("Save", menu.findItem(100).getTitle());
		assertEquals("Clear", menu.findItem(104).getTitle());
		// With no stored draw type, item 101 is the current one and is disabled. Picking 103
		// stores draw type 2, redraws the graph into a new drawable and disables 103 instead.
		assertFalse(menu.findItem(101).isEnabled());
		assertTrue(menu.findItem(102).isEnabled() && menu.findItem(103).isEnabled());
		Object before = graph.getDrawable();
		a.onContextItemSelected(menu.findItem(103));
		assertEquals(2, app.getSharedPreferences("main", 0).getInt("batterygraph_drawtype", 0));
		assertNotSame(before, graph.getDrawable());
		assertFalse(graphMenu(a).findItem(103).isEnabled());

		// Unticking logging hides the graph.
		a.findViewById(R.id.cbLoggingEnabled).performClick();
		assertEquals(View.GONE, graph.getVisibility());
	}

	/**
	 * Native graphics makes Bitmap compression produce real PNG bytes, which the header checks
	 * below read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void saveWritesThePngToExternalStorage() throws Exception {
		SettingsManager.setLoggingEnabled(cx, true);
		writeLog("1000 d 60\n2000 d 59\n");
		MainActivity a = openMain();
		a.onContextItemSelected(graphMenu(a).findItem(100));
		// External storage is not mounted at first, so Save only shows the error toast. Once it is
		// mounted, exactly one file appears in the "ledefy" folder.
		assertEquals("Can't write file to external storage", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.onContextItemSelected(graphMenu(a).findItem(100));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ledefy").listFiles();
		assertEquals(1, saved.length);
		// The name is "bg_", eight digits, a dash, six digits and ".png". The file begins with the
		// PNG signature byte 0x89 followed by "PNG".
		assertTrue(saved[0].getName().matches("bg_\\d{8}-\\d{6}\\.png"));
		assertEquals("File Saved: " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals((byte) 0x89, Files.readAllBytes(saved[0].toPath())[0]);
		assertEquals("PNG", new String(Files.readAllBytes(saved[0].toPath()), 1, 3));
	}

	@Test
	public void clearAsksFirstAndEmptiesTheLog() throws Exception {
		SettingsManager.setLoggingEnabled(cx, true);
		writeLog("1000 d 60\n");
		MainActivity a = openMain();
		a.onContextItemSelected(graphMenu(a).findItem(104));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button must leave the log untouched. Only the positive button after the
		// second Clear empties it.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("d 60\n", log());

		a.onContextItemSelected(graphMenu(a).findItem(104));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", log());
	}

	@Test
	public void readDataMergesRestartsFillsStepsAndTrims() throws Exception {
		// The "r" lines mark restarts and the "s" lines mark screen changes between the discharge
		// records.
		writeLog("1000 r 1\n1000 d 60\n2000 s 1\n3000 s 0\n4000 d 60\n5000 r 1\n5000 s 0\n"
				+ "11000 d 59\n20000 d 56\n26000 d 55\n");
		List<BattLogData> graph = BattWriter.ReadData(cx);
		// One point per percent from 60 down to 55 is expected. The drop from 59 at 11000 to 56 at
		// 20000 is split into three steps of 3000 ms for 59, 58 and 57, and 56 gets 20000 to
		// 26000, i.e. 6000. 60 is expected to get 6000 ms and 1000 ms of screen-on time. The last
		// point's time is not checked.
		int[] pcnt = { 60, 59, 58, 57, 56, 55 };
		long[] time = { 6000, 3000, 3000, 3000, 6000 };
		assertEquals(pcnt.length, graph.size());
		for (int i = 0; i < pcnt.length; i++) {
			assertEquals(pcnt[i], graph.get(i).Pcnt);
			assertFalse(graph.get(i).isCharging);
			if (i < time.length)
				assertEquals(time[i], graph.get(i).TimeInState);
		}
		assertEquals(1000, graph.get(0).TimeInScreenOn);

		StringBuilder lines = new StringBuilder();
		// 1301 records go in and ReadData leaves the last 800. The first line kept is therefore
		// record 1301 − 800 + 1 = 502.
		for (int i = 1; i <= 1301; i++)
			lines.append(i).append(" d 50\n");
		writeLog(lines.toString());
		BattWriter.ReadData(cx);
		String[] kept = new String(Files.readAllBytes(app.getFileStreamPath("battdata.txt").toPath())).split("\n");
		assertEquals(800, kept.length);
		assertEquals("502 d 50", kept[0]);
	}
}
