package com.pellezo.ledefy.graph;

/**
 * One graph entry: a single battery level held in one charge state.
 */
public class BattLogData
{
	public int Pcnt;           //0=0.0%, 1000=100.0%
	public boolean isCharging; 
	public long TimeInState;   //in millis
	/**
	 * Capped at TimeInState when read.
	 */
	public long TimeInScreenOn;//in millis
	public long StartTime;     //in millis (System.currentTimeMillis)
}
