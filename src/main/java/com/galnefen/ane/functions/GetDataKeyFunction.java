/*
 * Computes the key once and keeps it in AppGlobals.DATA_KEY, so later calls return the same text
 * without hashing again. The UUID comes from GetDeviceUUIDFunction.getDeviceUuid, which stores it
 * in preferences. Any failure is logged and null is returned.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;
import com.galnefen.ane.utils.GenericUtils;

/**
 * Returns the data key, the MD5 of the device UUID. ActionScript calls it as "GetDataKey".
 */
public class GetDataKeyFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			if (AppGlobals.DATA_KEY == null)
				AppGlobals.DATA_KEY = GenericUtils.getMD5(GetDeviceUUIDFunction.getDeviceUuid(freContext.getActivity()));
			return FREObject.newObject(AppGlobals.DATA_KEY);
		} catch (Exception e) {
			Logger.Write(this, e);
			return null;
		}
	}
}
