/*
 * Returns the UUID that getDeviceUuid keeps. It is cached in AppGlobals.DEVICE_UUID for the
 * process and in SharedPreferences across restarts, and GetDataKeyFunction hashes the same value.
 * Any failure is logged and null is returned.
 */
package com.galnefen.ane.functions;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;

import java.util.UUID;

/**
 * Returns the device UUID. ActionScript calls it as "GetDeviceUuid".
 */
public class GetDeviceUUIDFunction implements FREFunction {
	private static final String KEY_DEVICE_UUID = "device_uuid";

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			return FREObject.newObject(getDeviceUuid(freContext.getActivity()));
		} catch (Exception e) {
			Logger.Write(this, e);
			return null;
		}
	}

	/**
	 * A random UUID made on first use and kept in the app's preferences, so that it stays the
	 * same after a restart.
	 */
	static String getDeviceUuid(Context context) {
		// Once the global is set, preferences are not read again in this process.
		if (AppGlobals.DEVICE_UUID == null) {
			SharedPreferences prefs = context.getSharedPreferences(AppGlobals.PREFERENCES_NAME, Context.MODE_PRIVATE);
			String uuid = prefs.getString(KEY_DEVICE_UUID, null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				// apply writes in the background, but the global is set at once, so the next call
				// gets the same UUID.
				prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply();
			}
			AppGlobals.DEVICE_UUID = uuid;
		}
		return AppGlobals.DEVICE_UUID;
	}
}
