/*
 * Static logging helper: messages go to logcat at warning level behind a fixed prefix. Exceptions
 * also print their stack trace and, while WriteErrorLog is on, append a timestamped line through
 * FileUtils.
 */
package com.galnefen.ane;

import android.text.format.DateFormat;
import android.util.Log;

import com.galnefen.ane.utils.FileUtils;

import java.util.Calendar;
import java.util.Locale;

public class Logger {
	private static final String APP_PREFIX = "[Elib App]";
	public static boolean Enabled=true;
	public static boolean WriteErrorLog=true;
	
	public static void Write(Object sender, Object message)
	{
		if (Enabled)
		{
			// Non-string senders are tagged by their class name, so passing a service instance
			// logs under "HttpDownloadService".
			if (!(sender instanceof String)) {
				Write(sender.getClass().getSimpleName(), message);
			}else{
				Write(String.valueOf(sender), message);
			}
		}
	}
	
	
	public static void Write(String logTag, Object message)
	{
		
		if (Enabled) {
			if (message instanceof Exception) {
				Exception ex=(Exception)message;
				Log.w(logTag, APP_PREFIX + ex.getMessage());
				ex.printStackTrace();				
				
				if(WriteErrorLog)
					FileUtils.WriteLogFile("[" + getFormattedDate(System.currentTimeMillis()) + "] " + logTag + ": " + ex.getMessage() + " -> "  + ex.toString());
			}else
			{
				Log.w(logTag, APP_PREFIX + " #============================# " + message);
			}
		}

	}
	
	private static String getFormattedDate(long timestamp){
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(timestamp);
		// Day-month-year with a 12-hour clock and an AM/PM marker.
		return DateFormat.format("dd-MM-yyyy hh:mm:ss aa", cal).toString();
	}
}
