/*
 * Starts the download of a title from the AIR side, taking the code from a QR scan, from a typed
 * input box or directly from the caller. call checks that the title info endpoint and the content
 * directory are set, then picks one of the three routes. The scan result comes back through
 * onScanComplete, and both the scan and direct routes go through startTitleDownload, which checks
 * the network before getTitleInfo posts the code to the endpoint. A typed code is not downloaded
 * here but sent back to AIR as an event. The server reply becomes a Title, is checked against free
 * disk space and is handed to the download service queue, while one progress dialog field is
 * shared by the request callbacks and the activity-destroyed listener.
 */
package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galnefen.ane.AIR;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.HttpDownloadService;
import com.galnefen.ane.Logger;
import com.galnefen.ane.QRCodeScanner;
import com.galnefen.ane.Title;
import com.galnefen.ane.utils.FileUtils;
import com.galnefen.ane.utils.NetUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewTitleFunction implements FREFunction, QRCodeScanner.OnResultHandler , ActivityResultCallback, StateChangeCallback {

	/**
	 * Created anew for each request in getTitleInfo; the response listener, the error listener and
	 * the destroyed-state listener all dismiss whichever instance is current.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Set on each call from the FRE context's activity, and every dialog and preference lookup in
	 * this class uses it, so call must run before any other method.
	 */
	private Context mActivityContext;
	private static String LOG_TAG = "AddNewTitleFunction";
	private static final String KEY_ALLOW_MOBILE_NETWORK = "allow_mobile_network";

	public AddNewTitleFunction() {
		// Registered once, so that the progress dialog closes with the AIR activity.
		AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
		wrapper.addActivityStateChangeListner(this);
		wrapper.addActivityResultListener(this);
	}

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		// Stored so that later AIR.dispatchEvent calls from dialogs and network callbacks reach
		// this context.
		AIR.setFREContext(freContext);

		FREObject result = null;

		try{
			// An empty string means scan, and the literal "inputbox" in any letter case means ask
			// the user; anything else is used as the code itself, so "inputbox" and "InputBox"
			// both open the dialog.
			String titleId = freObjects[0].getAsString();

			mActivityContext = freContext.getActivity();

			// Both globals are set by SetAppGlobalsFunction; checking them first makes call return
			// false before any UI is shown.
			if(AppGlobals.TITLE_INFO_URL==null)
				throw new Exception("Download info endpoint not set.");

			if(AppGlobals.CONTENT_DIRECTORY==null)
				throw new Exception(AppGlobals.InfoStrings.err_no_content_dir);

			if(titleId.length()==0){//Scan QR Code

				Intent qrIntent = new Intent(mActivityContext, QRCodeScanner.class);
				QRCodeScanner.setOnResultHandler(this);
				freContext.getActivity().startActivity(qrIntent);
			}
			else if(titleId.equalsIgnoreCase("inputbox")){//Get from input box

				showInputDialog();
			}
			else{//Use this token

				startTitleDownload(titleId);
			}

			// True only means the chosen route was started; the download outcome arrives later
			// through AIR events.
			result = FREObject.newObject(true);
		}
		catch(Exception e){
			e.printStackTrace();
			Logger.Write(LOG_TAG, e);
			try {
				// Any failure, including a missing argument, is logged and reported to AIR as
				// false.
				result = FREObject.newObject(false);
			} catch (FREWrongThreadException e1) {
				e1.printStackTrace();
			}
		}

		return result;
	}


	private void showInputDialog() {
			
		final EditText edittext= new EditText(mActivityContext);

		// The visible-password variation with no suggestions shows plain characters without
		// autocorrect, so the code is typed exactly as entered.
		edittext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

		InputFilter alphaFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

				// Only the first character of each inserted chunk is checked: typing "a-" key by
				// key drops the "-", but pasting "a-b" is kept whole because it starts with a
				// letter. Returning null keeps the input, and returning an empty string drops it.
				if(source.length() > 0 && !Character.isLetterOrDigit(source.charAt(0)) ){

					return "";
				}
				return null;
			}

		};

		// Filters run in order, so disallowed input is dropped before AllCaps upper-cases what
		// remains.
		edittext.setFilters(new InputFilter[] { alphaFilter, new InputFilter.AllCaps() });

		AlertDialog.Builder adb = new AlertDialog.Builder(mActivityContext).setTitle("Add New").setMessage("Please enter the code to download the content.").setView(edittext)
				.setPositiveButton("Add", 
						new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialogInterface, int which) {

						// The code is upper-cased again and handed back to AIR instead of being
						// downloaded here.
						AIR.dispatchEvent(AIR.INPUTBOX_RESULT,edittext.getText().toString().toUpperCase());
						// The keyboard is hidden before the dialog closes, while the EditText
						// still has a window token.
						InputMethodManager im = (InputMethodManager) mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
						dialogInterface.cancel();
					}
				})

				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager im = (InputMethodManager) mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
						dialog.dismiss();
					}
				});

		AlertDialog ad = adb.create();
		Window w = ad.getWindow(); // get the window
		WindowManager.LayoutParams lp = w.getAttributes();

		// The dialog is pinned to the top centre and moved 100 pixels down from the top edge,
		// instead of the default centred position.
		lp.gravity =Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		// y position
		lp.y = 100;
		w.setAttributes(lp);

		ad.show();
	}


	/**
	 * No network shows an error and stops. A non-WiFi link needs the user's "Yes" before
	 * getTitleInfo runs, unless "Yes and remember" was chosen once. WiFi goes straight on.
	 */
	private void startTitleDownload(final String titleId){

		final SharedPreferences prefs = mActivityContext.getSharedPreferences(AppGlobals.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (!NetUtils.isNetworkAvailable(mActivityContext)) {

			showInfoDialog("Network Error", "Internet connection may not be available.\n\nPlease ensure that the device is connected to the internet and try again.");
		}
		else if (!NetUtils.isWifiConnected(mActivityContext) && !prefs.getBoolean(KEY_ALLOW_MOBILE_NETWORK, false)) {
			AlertDialog.Builder adb=new AlertDialog.Builder(mActivityContext);  
			adb.setTitle("Alert!");  
			adb.setMessage("This device does not appear to be connected to a WIFI network. Do you want to continue over the existing network?");  
			adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					getTitleInfo(titleId);
					dialog.dismiss();
				}  
			});  
			adb.setNegativeButton("No", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();						
				}
			});  
			adb.setNeutralButton("Yes and remember", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					// apply writes in the background; this class never clears the flag once it is
					// set.
					prefs.edit().putBoolean(KEY_ALLOW_MOBILE_NETWORK, true).apply();
					getTitleInfo(titleId);
					dialog.dismiss();
				}  
			});  
			adb.create().show();
		}
		else {					
			getTitleInfo(titleId);
		}        

	}

	private void getTitleInfo(final String titleId){

		// The same code is sent under both the title_id and the token form fields.
		final HashMap<String, String> params = new HashMap<String, String>();

		params.put("title_id", titleId);
		params.put("token", titleId);

		Logger.Write(LOG_TAG, "TitleId: " + titleId);

		// The queue is shared through AppGlobals and built lazily from the application context, so
		// it is not tied to this activity.
		if (AppGlobals.volleyRequestQueue == null)
			AppGlobals.volleyRequestQueue = Volley.newRequestQueue(mActivityContext.getApplicationContext());

		mProgressDialog = new ProgressDialog(mActivityContext);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("Please wait...");
		// Not cancelable, so it stays open until the response, the error or the activity's
		// destruction dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		StringRequest sr = new StringRequest(Request.Method.POST, AppGlobals.TITLE_INFO_URL,
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {

					// Only the message change is posted to the UI thread; parsing and the disk
					// checks below continue on the listener's thread.
					AIR.runOnTheUIThread(new Runnable() {

						@Override
						public void run() {

							mProgressDialog.setMessage("Preparing...");
						}
					});

					JSONObject ro = new JSONObject(response);

					// The server's total size is stored on the title JSON, but the space check
					// later uses the title's own computed need.
					double requiredSpace = ro.getDouble("totalsize");

					JSONObject to =  ro.getJSONObject("title");
					// The title object is given the download URLs, the local directory with a
					// trailing separator and the size, and this merged JSON is saved as the
					// title's download info.
					to.put("dlurls", ro.getJSONArray("urls"));
					to.put("localdir", AppGlobals.CONTENT_DIRECTORY + File.separator);
					to.put("requiredSpace", requiredSpace);

					final Title t = Title.fromJsonObject(mActivityContext, to);
					t.setDlInfo(to.toString());

					File cacheFile = new File(t.getCacheFileLocation());
					// The cached copy of the same title, read from its cache file location, is
					// passed to prepareDownloadList before the file count and space are read.
					Title pt = Title.fromCacheFile(mActivityContext, cacheFile);

					t.prepareDownloadList(pt);
					// A 25% margin is added: a title needing 400 MB requires 500 MB free, and with
					// 499 MB free an exception is thrown with the size in units in its message.
					requiredSpace = t.getSpaceRequired()  * 1.25; //additional 25% free space
					String sizeInUnits = FileUtils.getSizeInUnits(requiredSpace);

					Logger.Write(LOG_TAG, titleId + "- requiredSpace: " + sizeInUnits);

					double availableSpace = FileUtils.getAvailableSpace(AppGlobals.CONTENT_DIRECTORY);
					if(availableSpace < requiredSpace)
						throw new Exception("Not enough disk space available to download the content. Required: " + sizeInUnits + ".");

					// Zero files means either an update with nothing new, which ends as FINISH
					// with a toast, or a title with nothing to fetch, which is treated as an
					// error.
					if(t.getDownloadCount() == 0)
					{
						if(Title.STATE_UPDATING.equals(t.getDownloadState())){

							if (mProgressDialog != null && mProgressDialog.isShowing())
								mProgressDialog.dismiss();

							AIR.showToast("No updates are available.");
							// The event payload is the state and the title id joined by "|".
							AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.FINISH + "|" + titleId);
							return;
						}
						else
							throw new Exception("No files to download.");
					}

					// A false result is shown only as the "already exists" toast, without an error
					// event.
					boolean downloadQueued = HttpDownloadService.addToTitleQueue(t);

					if (downloadQueued)	{

						AIR.runOnTheUIThread(new Runnable() {

							@Override
							public void run() {

								mProgressDialog.setMessage("Downloading...");
							}
						});
					}
					else{

						AIR.runOnTheUIThread(new Runnable() {

							@Override
							public void run() {

								AIR.showToast("Download already exists");
							}
						});			
					}
				}
				catch(Exception e){

					// Any parse, space or queue failure sends ERROR for the title and shows a
					// dialog; JSON errors get a fixed message instead of the parser's text.
					Logger.Write(LOG_TAG, e);
					AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + titleId);
					if(e instanceof JSONException)
						showInfoDialog("Error!", "Invalid response from the server.");
					else
						showInfoDialog("Error!", "Details: " + e.getMessage());

				}
				finally{

					// Runs on every exit from the listener, including the early no-updates return.
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// msg stays empty and code stays -1 when the error carries no response body.
				String msg = "";
				int code = -1;

				if(error != null)
				{
					error.printStackTrace();

					if (error.networkResponse != null && error.networkResponse.data != null) {

						try {
							// The body is decoded with the charset named in the response headers
							// and followed by the status code, so a body "Not found" with status
							// 404 gives "Not found[404]".
							msg = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
							code = error.networkResponse.statusCode;
							msg = msg + "[" + code + "]";
						} 
						catch (UnsupportedEncodingException e) {

							msg = "Could not download the book. Error: " + error.networkResponse.statusCode;
						}

					}

					Logger.Write(LOG_TAG, "onErrorResponse: [" + code + "] " + error.toString());
				}
				else {

					msg = "Could not connect to the server. Please check the internet connection and try again.";
				}

				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				// A status of 399 sends the code itself in place of the title id and shows no
				// dialog; any other failure sends ERROR with the title id and shows msg, which can
				// be empty.
				if(code == 399)
					AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + code);
				else {

					AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + titleId);
					showInfoDialog("Error!", msg);
				}
			}
		}
				) {

			@Override
			protected Map<String, String> getParams()
			{
				// Volley form-encodes these as the POST body, which matches the Content-Type
				// header below.
				return params;
			}

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("User-Agent", AppGlobals.USER_AGENT_NAME );
				headers.put("Api-Key", "YOUR_API_KEY");
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				return headers;
			}

			@Override
			protected VolleyError parseNetworkError(VolleyError volleyError ) {

				// The error is passed to the error listener unchanged.
				return volleyError;
			}
		};

		// Not cached. DefaultRetryPolicy adds the timeout times the multiplier on each retry, so
		// with a multiplier of 1 the timeout doubles: 60, 120, then 240 seconds, for three
		// attempts in all.
		sr.setShouldCache(false);
		sr.setRetryPolicy(new DefaultRetryPolicy( 60000, 2, 1f) );
		AppGlobals.volleyRequestQueue.add(sr);

	}

	/**
	 * The OK button has a null listener, so pressing it just closes the dialog.
	 */
	private void showInfoDialog(String title, String message){

		new AlertDialog.Builder(mActivityContext)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}

	@Override
	public synchronized void onScanComplete(String result) {
		// The scanner's static handler is cleared after the download starts, and call sets it
		// again before each scan.
		startTitleDownload(result);
		QRCodeScanner.removeOnResultHandler();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {
		// Only DESTROYED is handled: the progress dialog is closed so it is not left on a finished
		// activity.
		switch (state) {
		case DESTROYED:
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}
}
