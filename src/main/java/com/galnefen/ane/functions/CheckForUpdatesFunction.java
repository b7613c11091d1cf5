/*
 * Does no work when called from AIR: call ignores its arguments and returns null.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class CheckForUpdatesFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		return null;
	}

}
