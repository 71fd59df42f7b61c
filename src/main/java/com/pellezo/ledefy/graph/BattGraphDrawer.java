/*
 * Draws the battery log as a bar-chart bitmap. The constructor loads records through
 * BattWriter.ReadData and keeps only the newest _width/2 of them, so each record gets a 2-pixel
 * column. It then fixes the full-height scale from the longest discharge TimeInState. The public
 * Draw picks a scaling function, and the private Draw maps every duration through it relative to
 * the scaled maximum. That private Draw paints 30-minute guide lines, charge/discharge bars,
 * screen-on overlays, a label at every tenth Pcnt unit and the maximum time as text.
 */
package com.pellezo.ledefy.graph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.pellezo.ledefy.CX;
import com.pellezo.ledefy.R;

import java.util.List;

public class BattGraphDrawer {
	/**
	 * Records in file order, oldest first; after the constructor there are at most _width/2 of
	 * them.
	 */
	private List<BattLogData> _data;
	/**
	 * Full-height reference duration in ms; it stays 0 when the list is empty.
	 */
	private long _dataMaxValue;
	private int _width, _height;
	private CX _cx;
	
	public BattGraphDrawer(CX cx, int width, int height)
	{
		_width = width;
		_height = height;
		_data = BattWriter.ReadData(cx);
		_cx = cx;
		
		long v = 0;		
		// For example, a width of 480 keeps the last 240 records, which at 2 px each fill the
		// bitmap exactly.
		if (_data.size() > _width/2)
			_data = _data.subList(_data.size() - _width/2, _data.size());
		
		for(BattLogData d : _data)
		{
			if (d.TimeInState > v && !d.isCharging)
			{
				v = d.TimeInState;
			}
		}
		// Charging records are left out of the first pass, so a long charge does not flatten the
		// discharge bars; they count only when no discharge time exists.
		if (v == 0) //no discharge data, use all entries
		{
			for(BattLogData d : _data)
			{
				if (d.TimeInState > v)
				{
					v = d.TimeInState;
				}
			}
		}
		
		_dataMaxValue = v;
	}
	
	/**
	 * Turns ms into [h:]mm:ss, leaving the hour out when it is zero: 3,725,000 ms gives 3725 s,
	 * h=1, m=2, s=5, "1:02:05"; 65,000 ms gives "01:05".
	 */
	private String getFormattedTime(long millTime)
	{
		StringBuilder b = new StringBuilder();
		long minTime = millTime / 1000;
		long h = minTime / 3600;
		long m = minTime / 60 % 60;
		long s = minTime % 60;
		if (h > 0) b.append(h).append(":");
		if (m < 10) b.append("0");
		b.append(m).append(":");
		if (s < 10) b.append("0");
		b.append(s);
		
		return b.toString();
	}
	
	/**
	 * adjType 1 picks a square root, 2 picks log1p of whole minutes and any other value picks
	 * linear; getType's short name is shown in the saved label.
	 */
	public Bitmap Draw(int adjType, boolean isSave)
	{
		/* List of data adjustment functions */
		
		return adjType == 1 ? Draw(new DataAdjFunc() { //square root
							@Override
							public String getType() { return "sqr"; }
							@Override
							public double adjVal(long v) { return Math.sqrt(v); }
						}, isSave) :
				adjType == 2 ? Draw(new DataAdjFunc() { //logarithmic
							@Override
							public String getType() { return "log"; }
							@Override
							public double adjVal(long v) { return Math.log1p(v / 60000); }
						}, isSave) :
							Draw(new DataAdjFunc() { //linear
							@Override
							public String getType() { return "lin"; }
							@Override
							public double adjVal(long v) { return v; }
						}, isSave);
	}
	
	/**
	 * Every bar or line height is maxHeight * adjVal(duration) / adjVal(_dataMaxValue), so the
	 * function sets only the curve, not the scale.
	 */
	interface DataAdjFunc
	{
		double adjVal(long val);
		String getType();
	}
	
	private Bitmap Draw(DataAdjFunc func, boolean isSave)
	{
		Bitmap bmp = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		
		Canvas c = new Canvas(bmp);
		
		c.drawRGB(0, 0, 0);
				
		Paint pl = new Paint();
		pl.setColor(Color.argb(180, 255, 255, 0)); //end-of-series bar color
		
		Paint pd = new Paint();
		pd.setColor(Color.argb(180, 0, 255, 64)); //discharge color
		Paint pdd = new Paint();
		pdd.setColor(Color.argb(255, 0, 255, 64)); //discharge (top line)
		pdd.setStrokeWidth(0);
		pd.setStrokeWidth(0);
		
		Paint pc = new Paint();
		pc.setColor(Color.argb(180, 255, 127, 0)); //charge color
		Paint pcc = new Paint();
		pcc.setColor(Color.argb(255, 255, 127, 0)); //charge (top line)
		pc.setStrokeWidth(0);
		pcc.setStrokeWidth(0);
		
		Paint ps = new Paint();
		ps.setColor(Color.argb(100, 255, 255, 255)); //screen-on interval color
		ps.setStrokeWidth(0);
		
		Paint psep = new Paint();
		psep.setColor(Color.argb(255, 100, 100, 100)); //separator
		psep.setStrokeWidth(0);

		Paint psepB = new Paint();
		psepB.setColor(Color.argb(255, 100, 100, 100)); //separator (bigger)
		psepB.setStrokeWidth(1.3f);
		
		Paint ptext = new Paint();
		ptext.setColor(Color.WHITE);
		ptext.setTextSize(16);
		ptext.setTypeface(Typeface.DEFAULT);
		ptext.setFakeBoldText(false);
		ptext.setStrokeWidth(1);
		ptext.setAntiAlias(true);
		
		//graph part
		
		int maxHeight = _height - 20; //text space
		// Total pixel width used by columns, which may be less than _width when there are few
		// records.
		int maxSize = _data.size() * 2; //column = 2px
		
		//render separators
		
		double dataMaxValueAdj = func.adjVal(_dataMaxValue);
		
		long tmLine = 1800000;//30 min
		boolean isBold = false;
	
		while(tmLine < _dataMaxValue)
		{
			long v = (long)(maxHeight * func.adjVal(tmLine) / dataMaxValueAdj);
			c.drawLine(0, maxHeight - v, maxSize, maxHeight - v, isBold ? psepB : psep);
			tmLine += 1800000; //+30 min
			
			if (isBold)
			{
				isBold = false;
			}
			else
			{
				isBold = true;
			}
		}
		
		// Column i and i+1 both belong to record i/2.
		for(int i = 0; i < maxSize; i+=2)
		{
			BattLogData d = _data.get(i / 2);
			
			// Label Pcnt/10 at every multiple of 10, centred on the column, with a vertical guide.
			if (d.Pcnt % 10 == 0)
			{
				String pcntText = Integer.toString(d.Pcnt / 10);
				c.drawText(pcntText, (float)(0.8 + i - ptext.measureText(pcntText) / 2.0), _height - 4, ptext);
				c.drawLine(i, 0, i, maxHeight + 2, psep);
			}
			
			// For example, linear with 1 h in a 2 h scale and maxHeight 180 gives 90. Charging
			// records can exceed a discharge-based max; they are clipped and get no top highlight.
			long v = (long)(maxHeight * func.adjVal(d.TimeInState) / dataMaxValueAdj);
			boolean isOverflow = false;
			if (v > maxHeight)
			{
				v = maxHeight;
				isOverflow = true;
			}
			
			Paint drp = d.isCharging ? pc : pd; //normal color
			
			// The newest record is drawn in the end-of-series colour instead of its charge state
			// colour.
			if (maxSize - i <= 2)
				drp = pl;
			
			c.drawLine(i, maxHeight, i, maxHeight - v, drp);
			c.drawLine(i+1, maxHeight, i+1, maxHeight - v, drp);
			
			// Keeps at least 2 px, so the bright top line stays visible for very short states.
			if (v < 2) v=2;
			
			if (!isOverflow)
			{
				c.drawLine(i, maxHeight - v, i, (maxHeight-v)+2, d.isCharging ? pcc : pdd); //highlight top line, bright
				c.drawLine(i+1, maxHeight - v, i+1, (maxHeight - v)+2, d.isCharging ? pcc : pdd); //highlight top line, bright
			}
			
			if (d.TimeInScreenOn > 0)
			{
				// The translucent screen-on bar sits over the state bar on the same scale, clamped
				// to the plot height.
				long v2 = (long)Math.min(maxHeight * func.adjVal(d.TimeInScreenOn) / dataMaxValueAdj, maxHeight);
				
				//						   X1  Y1			X2		    Y2
				c.drawLine(i, maxHeight, i, maxHeight - v2, ps);
				c.drawLine(i+1, maxHeight, i+1, maxHeight - v2, ps);
			}	
		}
		
		String timeText = "max: " + getFormattedTime(_dataMaxValue);
		
		// Saved images also carry the app version string and the scaling name.
		if (isSave) timeText += " (" + _cx.get().getResources().getString(R.string.versionName) + ", " + func.getType() + ")";
		
		// Right-aligned 6 px from the edge, with its baseline at y=12.
		c.drawText(timeText, _width - 6 - ptext.measureText(timeText), 12, ptext);
		
		return bmp;
	}		
}
