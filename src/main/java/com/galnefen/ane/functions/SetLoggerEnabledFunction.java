/*
 * Sets the static Logger.Enabled from the first argument, which affects every later log write. A
 * failure is logged and null is returned.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.Logger;

/**
 * Turns the log on or off. ActionScript calls it as "setLoggerEnabled".
 */
public class SetLoggerEnabledFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			Logger.Enabled = freObjects[0].getAsBool();
		} catch (Exception e) {
			Logger.Write(this, e);
		}
		return null;
	}
}
