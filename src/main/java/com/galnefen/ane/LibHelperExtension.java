/*
 * Creates a new LibHelperContext on each createContext call, whatever the type, and hands it to
 * AIR before returning it. dispose clears AIR's state.
 */
package com.galnefen.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The initializer that the extension descriptor names. The AIR runtime calls it to get the one
 * context, which AIR holds so that every function can dispatch its events.
 */
public class LibHelperExtension implements FREExtension
{
	@Override
	public void initialize()
	{
		Logger.Write(this, "extension initialized");
	}

	@Override
	public FREContext createContext(String type)
	{
		LibHelperContext context = new LibHelperContext();
		AIR.setFREContext(context);
		return context;
	}

	@Override
	public void dispose()
	{
		AIR.dispose();
	}
}
