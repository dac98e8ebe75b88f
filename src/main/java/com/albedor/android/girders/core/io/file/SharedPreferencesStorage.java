/*
 * Wraps Android SharedPreferences to read and write strings, ints, longs and booleans, and to
 * remove keys, in one named preferences file opened in private mode. Every call looks the file up
 * by the current prefsName, so calling setPrefsName changes which file all later reads and writes
 * use. Each write goes through its own editor and commit.
 */
package com.albedor.android.girders.core.io.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.albedor.android.girders.core.GirdersApp;

public class SharedPreferencesStorage {
	
	/**
	 * Name of the default preferences file, used until setPrefsName replaces it.
	 */
	private String prefsName = "public_storage";
	
	protected String getPrefsName() {
		return prefsName;
	}

	public void setPrefsName(String prefsName) {
		this.prefsName = prefsName;
	}
	
	public String readString(String key, String defValue) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		
		// Returns defValue when the key is absent; a value stored under the key with another type
		// makes getString throw ClassCastException.
		return settings.getString(key, defValue);
	}
	
	public void storeString(String key, String value) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		
		editor.putString(key, value);
		
		// commit writes synchronously, so the value is persisted before this method returns.
		editor.commit();
	}
	
	public int readInt(String key, int defValue) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		
		return settings.getInt(key, defValue);
	}
	
	public void storeInt(String key, int value) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		
		editor.putInt(key, value);
		
		editor.commit();
	}
	
	public long readLong(String key, long defValue) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		
		return settings.getLong(key, defValue);
	}
	
	public void storeLong(String key, long value) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		
		editor.putLong(key, value);
		
		editor.commit();
	}
	
	public boolean readBoolean(String key, boolean defValue) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		
		return settings.getBoolean(key, defValue);
	}
	
	public void storeBoolean(String key, boolean value) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		
		editor.putBoolean(key, value);
		
		editor.commit();
	}
	
	/**
	 * Removing a key that is not present leaves the file unchanged, and later reads of the key
	 * return their default.
	 */
	public void deleteData(String key) {
		SharedPreferences settings = GirdersApp.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		
		Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
}
