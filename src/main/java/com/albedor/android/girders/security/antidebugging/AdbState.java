/*
 * States in declared order; findNextState returns the next one by ordinal, or null after STOPPED.
 */
package com.albedor.android.girders.security.antidebugging;

public enum AdbState {
	
	RUNNING, TERMINATE, TERMINATING, STOPPED;
	
	public static AdbState findNextState(AdbState s) {
		for (AdbState state : values()) {
			if (state.ordinal() - s.ordinal() == 1) {
				return state;
			}
		}
		return null;
	}
	
}
