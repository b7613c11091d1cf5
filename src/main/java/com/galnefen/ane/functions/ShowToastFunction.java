/*
 * Passes the first argument's text to AIR.showToast. A failure is logged and the call still
 * returns null.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.Logger;

/**
 * Shows its argument as a short toast. ActionScript calls it as "showToast".
 */
public class ShowToastFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			AIR.showToast(freObjects[0].getAsString());
		} catch (Exception e) {
			Logger.Write(this, e);
		}
		return null;
	}
}
