/*
 * Passes the first argument to Logger under the tag AIR. A missing or non-string argument is
 * caught and logged, and the result is always null.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.Logger;

/**
 * Writes its argument to the log. ActionScript calls it as "log".
 */
public class LogFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			Logger.Write("AIR", freObjects[0].getAsString());
		} catch (Exception e) {
			Logger.Write(this, e);
		}
		return null;
	}
}
