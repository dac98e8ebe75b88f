/*
 * Holds the monitor's mutable settings and state: the lifecycle state, the check-in and check-out
 * periods, the last check-out time and a timestamp history. The getters and setters do no checks
 * or locking.
 */
package com.albedor.android.girders.security.antidebugging;

public class Adb {
	
	private AdbState state;
	private long periodCheckIn;
	private long periodCheckOut;
	private long lastCheckOut;
	private long[] history;

	public Adb() {
		state = AdbState.STOPPED;
		// default values, must be overwritten
		periodCheckIn = 5;
		periodCheckOut = 1;
		lastCheckOut = -1;
		history = new long[5];
	}

	public AdbState getState() {
		return state;
	}
	
	public void setState(AdbState state) {
		this.state = state;
	}
	
	public long getPeriodCheckIn() {
		return periodCheckIn;
	}
	
	public void setPeriodCheckIn(long periodCheckIn) {
		this.periodCheckIn = periodCheckIn;
	}
	
	public long getPeriodCheckOut() {
		return periodCheckOut;
	}
	
	public void setPeriodCheckOut(long periodCheckOut) {
		this.periodCheckOut = periodCheckOut;
	}
	
	public long getLastCheckOut() {
		return lastCheckOut;
	}
	
	public void setLastCheckOut(long lastCheckOut) {
		this.lastCheckOut = lastCheckOut;
	}

	/**
	 * Replaces the array with a new zero-filled one of hSize entries, so earlier values are
	 * discarded.
	 */
	public void setHistory(int hSize) {
		history = new long[hSize];
	}

	/**
	 * Returns the live array, so callers read and write its slots directly.
	 */
	public long[] getHistory() {
		return this.history;
	}
}
