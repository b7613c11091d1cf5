/*
 * Wraps AppGlobals.EXTERNAL_STORAGE_DIRECTORY in an FREObject on every call. If that fails, the
 * failure is logged and null is returned.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;

/**
 * Returns the external storage directory. ActionScript calls it as "getExternalStorageDirectory".
 */
public class GetExternalStorageFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			return FREObject.newObject(AppGlobals.EXTERNAL_STORAGE_DIRECTORY);
		} catch (Exception e) {
			Logger.Write(this, e);
			return null;
		}
	}
}
