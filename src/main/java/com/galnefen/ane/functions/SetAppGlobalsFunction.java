/*
 * Stores the settings that the other functions depend on: the content directory, the title info
 * URL and the user agent from the three AIR arguments, plus the package name and app name. It then
 * initialises notifications. It must run before AddNewTitleFunction, which returns false while the
 * directory or the URL is unset.
 */
package com.galnefen.ane.functions;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.NotificationsHelper;
import com.galnefen.ane.utils.FileUtils;

public class SetAppGlobalsFunction implements FREFunction {
	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) 
	{
		FREObject result = null;

		try {

			// Preset to false so that any failure below returns false; only reaching the end
			// returns true.
			result = FREObject.newObject(false);

			String contentDirName = freObjects[0].getAsString();
			String titleInfoUrl = freObjects[1].getAsString();
			String userAgentName = freObjects[2].getAsString();

			Context mContext = freContext.getActivity().getApplicationContext();

			// The stored directory is the one FileUtils resolves from the given name, not the raw
			// argument.
			AppGlobals.CONTENT_DIRECTORY = FileUtils.getContentDirectory(contentDirName);
			AppGlobals.USER_AGENT_NAME = userAgentName;
			AppGlobals.TITLE_INFO_URL = titleInfoUrl;
			
			AIR.setPackageName(mContext.getPackageName());
			AIR.setAppName(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString());
			
			//Initialise notifications helper
			NotificationsHelper.init(mContext);

			result = FREObject.newObject(true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
