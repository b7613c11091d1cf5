/*
 * Keeps process-wide static settings and shared objects: file names, the user agent, the
 * preferences name and the Volley request queue. The fields left null must be assigned by other
 * code before they are read.
 */
package com.galnefen.ane;

import android.os.Environment;

import com.android.volley.RequestQueue;

public class AppGlobals {

    /**
     * Read once, when the class is first loaded, so later storage changes are not seen.
     */
    public static String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String INDEX_FILE = "index.lst";
    public static String ERROR_LOG_FILE = "errorlog.txt";

    public static String DEVICE_UUID = null;
    public static String DATA_KEY =  null;
    public static String TITLE_INFO_URL = null;
    public static String CONTENT_DIRECTORY = null;

    public static String USER_AGENT_NAME = "elibapp";
    public static String TITLE_LIST_FILE ="booklist.xml";
    public static String PREFERENCES_NAME = "elibane";

    public static RequestQueue volleyRequestQueue = null;

    /**
     * Info and error messages
     */
    public final class InfoStrings {
        /**
         * Fixed message texts for reporting content-directory and title-id errors.
         */
        public static final String err_no_locate_content_dir = "Could not locate the content directory to delete.";
        public static final String err_no_content_dir = "Content directory not set.";
        public static final String invalid_id = "Invalid Title Id.";
    }

}
