/*
 * Wraps the current content directory in an FREObject on every call. If building the object fails,
 * the failure is logged and null is returned, so ActionScript sees null in that case too.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;

/**
 * Returns the content directory, or null before setGlobalVars. ActionScript calls it as "getContentDirectory".
 */
public class GetContentDirectoryFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			return FREObject.newObject(AppGlobals.CONTENT_DIRECTORY);
		} catch (Exception e) {
			Logger.Write(this, e);
			return null;
		}
	}
}
