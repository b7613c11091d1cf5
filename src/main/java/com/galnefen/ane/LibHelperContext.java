/*
 * Supplies the native extension's function table: each name an ActionScript call can use is mapped
 * to an FREFunction object that does the work, and dispose only writes a log line.
 */
package com.galnefen.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.galnefen.ane.functions.AddNewTitleFunction;
import com.galnefen.ane.functions.DeleteTitleFunction;
import com.galnefen.ane.functions.GetContentDirectoryFunction;
import com.galnefen.ane.functions.GetDataKeyFunction;
import com.galnefen.ane.functions.GetDeviceUUIDFunction;
import com.galnefen.ane.functions.GetExternalStorageFunction;
import com.galnefen.ane.functions.GetTitlesXmlFunction;
import com.galnefen.ane.functions.LogFunction;
import com.galnefen.ane.functions.OpenFileFunction;
import com.galnefen.ane.functions.ScanQRCodeFunction;
import com.galnefen.ane.functions.SetAppGlobalsFunction;
import com.galnefen.ane.functions.SetLoggerEnabledFunction;
import com.galnefen.ane.functions.ShowDialogFunction;
import com.galnefen.ane.functions.ShowToastFunction;

import java.util.HashMap;
import java.util.Map;

public class LibHelperContext extends FREContext
{
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A fresh map and fresh function objects are built on every call, so no state is shared
		// through this table.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put("showToast", new ShowToastFunction());
		functions.put("getContentDirectory", new GetContentDirectoryFunction());
		functions.put("setGlobalVars", new SetAppGlobalsFunction());
		functions.put("downloadNewTitle", new AddNewTitleFunction());
		// Keys are matched exactly, case included, so callers must use these strings as written,
		// including "scaneQRcode" and the capitalised "GetDeviceUuid".
		functions.put("scaneQRcode", new ScanQRCodeFunction());
		functions.put("setLoggerEnabled", new SetLoggerEnabledFunction());
		functions.put("getExternalStorageDirectory", new GetExternalStorageFunction());
		functions.put("deleteTitle", new DeleteTitleFunction());
		functions.put("getTitleListXml", new GetTitlesXmlFunction());
		functions.put("showDialog", new ShowDialogFunction());
		functions.put("openFile", new OpenFileFunction());
		functions.put("GetDeviceUuid", new GetDeviceUUIDFunction());
		functions.put("GetDataKey", new GetDataKeyFunction());
		// The permission function is a package-private nested class of PermissionsHelper,
		// reachable here because both classes share a package.
		functions.put("GetPermissions", new PermissionsHelper.RequestPermissionFunction());
		functions.put("log", new LogFunction());

		return functions;
	}

	@Override
	public void dispose()
	{
		Logger.Write(this, "context disposed");
	}

}
