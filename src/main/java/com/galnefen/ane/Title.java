/*
 * Builds a title from the server's JSON description or from its cached copy on disk. Before a
 * download, prepareDownloadList compares the files with a previous Title and queues the ones to
 * fetch, with their total byte count. The downloader then takes the files from getNextDownload and
 * the base urls from getNewDownloadLocation, and both queues empty as they are read. Afterwards
 * deleteExtraFiles removes the files that were dropped, and writeCacheFile saves the dlinfo text.
 */
package com.galnefen.ane;

import android.content.Context;

import com.galnefen.ane.utils.TitleFileInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * A title as the server describes it, with its files, mirrors and local folder, and the state of
 * its download. The description is kept as its dlinfo, in the database and in its cache file.
 */
public class Title {
	/**
	 * Public because code outside this class compares against it; getDownloadState returns it only
	 * when there was a previous download.
	 */
	public static final String STATE_UPDATING = "Updating... ";
	private static final String STATE_DOWNLOADING = "Downloading... ";

	/**
	 * Not final, because dispose clears it.
	 */
	private Context context;
	private final String titleId;
	private final String description;
	private final String contentDirectoryName;
	private final String localDir;
	/**
	 * Every file the description lists, in JSON order, kept even after the download queue empties.
	 */
	private final List<TitleFileInfo> files = new ArrayList<>();
	/**
	 * Mirror base urls in JSON order; each one is removed as it is handed out.
	 */
	private final Queue<String> downloadLocations = new ArrayDeque<>();
	/**
	 * Filled only by prepareDownloadList and emptied by getNextDownload.
	 */
	private final Queue<TitleFileInfo> downloads = new ArrayDeque<>();
	/**
	 * The JSON text the title was built from; it is null until a caller sets it, and
	 * writeCacheFile needs it.
	 */
	private String dlInfo;
	/**
	 * The title as it was before this download, or null for a first download; it decides the state
	 * text and which files are deleted.
	 */
	private Title previous;
	private TitleFileInfo currentTitleInfo;
	private long sizeDownloaded;
	/**
	 * The bytes still to fetch, counting only the missing part of resumed files.
	 */
	private long sizeTotalToDownload;

	private Title(Context context, JSONObject o) throws JSONException {
		this.context = context;
		titleId = o.getString("id");
		description = o.getString("description");
		contentDirectoryName = o.getString("dir");
		localDir = o.getString("localdir");
		JSONArray fa = o.getJSONArray("files");
		for (int i = 0; i < fa.length(); i++) {
			JSONObject f = fa.getJSONObject(i);
			// Each file's local path is localDir followed by the file's path.
			files.add(new TitleFileInfo(f.getString("path"), f.getLong("size"), f.getLong("modified"), localDir));
		}
		JSONArray urls = o.getJSONArray("dlurls");
		for (int i = 0; i < urls.length(); i++)
			downloadLocations.add(urls.getString(i));
	}

	public static Title fromJsonObject(Context context, JSONObject o) throws JSONException {
		return new Title(context, o);
	}

	/**
	 * The title as its cache file describes it, or null when there is no cache file.
	 */
	public static Title fromCacheFile(Context context, File file) throws IOException, JSONException {
		if (!file.exists())
			return null;
		// The whole file is read into one array of its length.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		String text = new String(data, "UTF-8");
		Title t = fromJsonObject(context, new JSONObject(text));
		// The raw text is kept so that writeCacheFile can write it back exactly.
		t.setDlInfo(text);
		return t;
	}

	public String getDlInfo() { return dlInfo; }
	public void setDlInfo(String dlInfo) { this.dlInfo = dlInfo; }

	public String getCacheFileLocation() {
		// localDir is joined to the folder name with no separator added.
		return localDir + contentDirectoryName + File.separator + AppGlobals.INDEX_FILE;
	}

	public void writeCacheFile() {
		File file = new File(getCacheFileLocation());
		// Parent folders are made first, so the write does not fail on a new title.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(dlInfo.getBytes("UTF-8"));
		} catch (IOException e) {
			Logger.Write(this, e);
		}
	}

	/**
	 * Picks the files that are new, changed since the previous download, or whose local copy is
	 * missing or short. A short copy resumes, unless the file changed since a previous download; a
	 * changed file, or one as long as its size with no previous download, is fetched whole.
	 */
	public void prepareDownloadList(Title previous) {
		// Resets the queue and the total, so calling this again starts over instead of adding to
		// the last result.
		this.previous = previous;
		downloads.clear();
		sizeTotalToDownload = 0;
		for (TitleFileInfo f : files) {
			TitleFileInfo old = previous == null ? null : previous.findFile(f.getPath());
			// A file missing from the previous download counts as changed, as does one whose size
			// or modified time differs.
			boolean changed = old == null || old.getSize() != f.getSize() || old.getModified() != f.getModified();
			long have = f.getLengthDownloaded();
			// Worked example for a 100-byte file with 40 local bytes. Changed with a previous
			// download: the copy is deleted and 100 is counted. First download: it resumes and 60
			// is counted. First download with 100 bytes present: it is deleted and 100 is counted.
			if (changed && have > 0 && (previous != null || have >= f.getSize())) {
				f.getDownloadedFile().delete();
				have = 0;
			}
			// An unchanged file whose local copy is complete, for example 100 of 100 bytes, is
			// skipped.
			if (changed || have < f.getSize()) {
				downloads.add(f);
				// With have at 0 after a delete, the whole size is added.
				sizeTotalToDownload += f.getSize() - have;
			}
		}
	}

	private TitleFileInfo findFile(String path) {
		for (TitleFileInfo f : files)
			if (f.getPath().equals(path))
				return f;
		return null;
	}

	public int getDownloadCount() { return downloads.size(); }

	public long getSpaceRequired() { return sizeTotalToDownload; }

	/**
	 * Valid only after prepareDownloadList, which sets previous.
	 */
	public String getDownloadState() { return previous != null ? STATE_UPDATING : STATE_DOWNLOADING; }

	/**
	 * Deletes the local copies of the files that the previous download had and this one lacks.
	 */
	public void deleteExtraFiles() {
		if (previous == null)
			return;
		// Each path is deleted through the previous title's own file entry, so its local folder is
		// the one used.
		for (TitleFileInfo f : previous.files)
			if (findFile(f.getPath()) == null)
				f.getDownloadedFile().delete();
	}

	public boolean hasDownloads() { return !downloads.isEmpty(); }

	/**
	 * Removes the file from the queue; null once none are left.
	 */
	public TitleFileInfo getNextDownload() { return downloads.poll(); }

	public TitleFileInfo getCurrentTitleInfo() { return currentTitleInfo; }
	public void setCurrentTitleInfo(TitleFileInfo info) { currentTitleInfo = info; }

	/**
	 * The next mirror's base url on each call, and null after the last.
	 */
	public String getNewDownloadLocation() { return downloadLocations.poll(); }

	public String getTitleId() { return titleId; }
	public String getDescription() { return description; }
	public String getContentDirectoryName() { return contentDirectoryName; }
	public Context getContext() { return context; }

	public long getSizeDownloaded() { return sizeDownloaded; }
	public void setSizeDownloaded(long size) { sizeDownloaded = size; }
	public long getSizeTotalToDownload() { return sizeTotalToDownload; }

	/**
	 * Afterwards getContext returns null and no downloads remain.
	 */
	public void dispose() {
		context = null;
		downloads.clear();
	}
}
