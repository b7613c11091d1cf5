/*
 * Holds one file's server data, plus the local path built once from the title's folder and the
 * file's path. The downloaded copy's length is read from disk on every call, so it follows the
 * download as it grows.
 */
package com.galnefen.ane.utils;

import java.io.File;

/**
 * One file of a title: its path under the content directory, size and modified time as the server
 * lists them, and the url part that it is fetched from.
 */
public class TitleFileInfo {
	private final String path;
	private final String localPath;
	private final long size;
	private final long modified;
	/**
	 * The only mutable field, set after construction by whoever chooses the mirror.
	 */
	private String downloadUrl;

	public TitleFileInfo(String path, long size, long modified, String localDir)
	{
		this.path = path;
		this.size = size;
		this.modified = modified;
		// Joined with no separator, so localDir must end with one for the path to be a child of
		// it.
		this.localPath = localDir + path;
	}

	public String getPath() { return path; }
	public long getSize() { return size; }
	public long getModified() { return modified; }

	public String getDownloadUrl() { return downloadUrl; }
	public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }

	public String getLocalPath() { return localPath; }

	/**
	 * The length of the file that HttpDownload writes, which has the spaces of the path turned into
	 * underscores; 0 when there is none.
	 */
	public long getLengthDownloaded() { return getDownloadedFile().length(); }

	/**
	 * Every space in the full path is replaced, the folder part included; for example "a b/c
	 * d.txt" gives "a_b/c_d.txt".
	 */
	public File getDownloadedFile() { return new File(localPath.replaceAll(" ", "_")); }
}
