/*
 * Static helpers that work on plain paths. The content directory it makes lies under
 * AppGlobals.EXTERNAL_STORAGE_DIRECTORY, and the log file goes to whichever of the two directories
 * is set.
 */
package com.galnefen.ane.utils;

import com.galnefen.ane.AppGlobals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * File helpers: the content directory, the error log, sizes and deletion.
 */
public class FileUtils {
	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * Appends a line to the error log in the content directory, or in the external storage
	 * directory before one is set. Failures are not logged, since logging is what failed.
	 */
	public static synchronized void WriteLogFile(String line)
	{
		// Once setGlobalVars has set the content directory, the log follows it there.
		String dir = AppGlobals.CONTENT_DIRECTORY != null ? AppGlobals.CONTENT_DIRECTORY : AppGlobals.EXTERNAL_STORAGE_DIRECTORY;
		// true opens the file for appending, so earlier lines stay; synchronized keeps lines
		// written at the same time from mixing.
		try (FileWriter writer = new FileWriter(new File(dir, AppGlobals.ERROR_LOG_FILE), true)) {
			writer.write(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The absolute path of the named folder under the external storage directory, made if missing.
	 */
	public static String getContentDirectory(String name)
	{
		File dir = new File(AppGlobals.EXTERNAL_STORAGE_DIRECTORY, name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * For example 1572864 bytes gives "1.5 MB".
	 */
	public static String getSizeInUnits(double bytes)
	{
		int unit = 0;
		// Stops at TB, so 2^50 bytes gives "1024 TB".
		while (bytes >= 1024 && unit < UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		// One decimal place at most: 1100 bytes is 1.07421875 KB and prints as "1.1 KB"; 1023
		// prints as "1023 B".
		return new DecimalFormat("#.#").format(bytes) + " " + UNITS[unit];
	}

	/**
	 * The bytes that can be written where the folder lies.
	 */
	public static double getAvailableSpace(String path)
	{
		// Returns 0 for a path that does not exist.
		return new File(path).getUsableSpace();
	}

	/**
	 * Deletes the folder with everything in it. True when it is gone.
	 */
	public static boolean deleteDirectory(String path)
	{
		File dir = new File(path);
		// null for a plain file or a missing path, in which case only the path itself is deleted.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are emptied depth-first, so each folder is empty before its own delete.
				if (child.isDirectory())
					deleteDirectory(child.getPath());
				else
					child.delete();
			}
		}
		// Also true for a path that never existed; the results of the children's deletes are not
		// checked.
		return dir.delete() || !dir.exists();
	}
}
