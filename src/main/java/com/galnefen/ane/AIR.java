/*
 * Holds the static link between this native code and the AIR runtime, an FREContext set once by
 * setFREContext and cleared by dispose. Events go to the runtime through dispatchEvent as a type
 * code plus a data string, and UI work is posted to the context's activity. Every call that needs
 * the context does nothing while it is unset, before setFREContext or after dispose.
 */
package com.galnefen.ane;

import android.widget.Toast;

import com.adobe.fre.FREContext;

public class AIR {
	/**
	 * Event type codes passed as the type to dispatchEvent; changing a value changes the event
	 * name the runtime receives.
	 */
	public static final String EVENT_ERROR = "eliberror";
	public static final String EVENT_INFO = "elibinfo";
	public static final String EVENT_PROGRESS = "elibprog";
	public static final String EVENT_RAW_DATA = "elibdata";
	public static final String EVENT_DIALOG_RESULT = "dldrslt";
	public static final String INPUTBOX_RESULT = "inbres";
	public static final String EVENT_TITLE_LIST_UPDATED = "ttllstupdtd";

    public static final String EVENT_QR_SCAN_RESULT = "qrscan";
    public static final String EVENT_DOWNLOAD_STATE_CHANGE = "dlstate";


    public static DBManager DbManager = null;

    public static class DownloadState {
        public static final String START = "dlstrt";
        public static final String FINISH = "dlend";
        public static final String ERROR = "dlerr";
    }

    private static FREContext mFreContext = null;

    public static void setFREContext(FREContext ctx)
    {
        mFreContext = ctx;
    }

    private static String _packageName;
    public static String getPackageName() {
        return _packageName;
    }
    public static void setPackageName(String packageName) {
        _packageName = packageName;
    }

    private static String _appName;
    public static String getAppName() {
        return _appName;
    }
    public static void setAppName(String appName) {
        _appName = appName;
    }


    public static void dispatchEvent(String type, String data) {
        // With no context set, the event is silently dropped, not queued for later.
        if (null != mFreContext)
            mFreContext.dispatchStatusEventAsync(type, data);
    }

    public static void dispose(){
        mFreContext = null;
    }


    public static void runOnTheUIThread(Runnable runnable) {
        try {
            // The runnable is skipped without notice when there is no context or activity, and any
            // exception from posting it is only logged.
            if (mFreContext != null && mFreContext.getActivity() != null)
                mFreContext.getActivity().runOnUiThread(runnable);
        }
        catch (Exception ex){
            Logger.Write("AIR", ex);
        }
    }


    public static void showToast(final String msg){
        // Posted to the UI thread because Android toasts must be created on the main thread; this
        // one always uses the short duration.
        runOnTheUIThread(new Runnable() {
            public void run() {
                Toast.makeText(mFreContext.getActivity(),
                        msg,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * The duration is passed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(final String msg, final int duration){
        runOnTheUIThread(new Runnable() {
            public void run() {
                Toast.makeText(mFreContext.getActivity(),
                        msg,
                        duration)
                        .show();
            }
        });
    }

}
