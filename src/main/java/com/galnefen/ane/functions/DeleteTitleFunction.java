/*
 * Deletes a downloaded title after the user confirms. call reads the id and opens a confirmation
 * dialog. On "Yes", deleteActual shows a progress dialog and removes the content directory and the
 * database row on a background thread. It then reports back on the UI thread with a toast, plus a
 * title-list event on success, and the progress dialog field is shared between the method that
 * opens it and the UI runnable that closes it.
 */
package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.DBManager;
import com.galnefen.ane.Logger;
import com.galnefen.ane.Title;
import com.galnefen.ane.utils.FileUtils;

import java.io.File;

public class DeleteTitleFunction implements FREFunction {


	private ProgressDialog mProgressDialog = null;
	private Context mActivityContext;

	@Override
	public FREObject call(final FREContext freContext, final FREObject[] freObjects) {


		AIR.setFREContext(freContext);

		try {

			final String titleId = freObjects[0].getAsString();
			// Kept for the dialog builder; the same activity is also passed on as c.
			mActivityContext = freContext.getActivity();

			// A null or empty id is reported as an EVENT_ERROR event carrying the invalid-id
			// message; call returns null on every path.
			if (titleId != null && titleId.length() > 0) 
				ShowDeleteWarningAndDelete(titleId, mActivityContext);	
			else
				throw new Exception(AppGlobals.InfoStrings.invalid_id);
		}
		catch (Exception ex){
			Logger.Write(this, ex);
			AIR.dispatchEvent(AIR.EVENT_ERROR, ex.getMessage());
		}

		return null;
	}

	public void ShowDeleteWarningAndDelete(final String titleId, final Context c ){

		AlertDialog.Builder adb=new AlertDialog.Builder(mActivityContext);  
		adb.setTitle("Confirm Delete");  
		adb.setMessage("Are you sure you want to delete this item?\n\nWARNING: This action cannot be undone!");  
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  

				// The confirmation closes before the progress dialog opens.
				dialog.dismiss();
				deleteActual(titleId, c);
			}  
		});  
		adb.setNegativeButton("No", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();
			}  
		});			

		adb.create().show();
	}


	/**
	 * The database row is removed only after the directory is deleted, so a failed file delete
	 * leaves the title listed. An unknown id or any exception ends in the failure toast. The
	 * deletion runs off the UI thread, so that the progress dialog shows meanwhile.
	 */
	private void deleteActual(final String titleId, final Context c ) {

		// Toasts use the application context, so they do not depend on the activity while the
		// thread runs.
		final Context ac = c.getApplicationContext();

		mProgressDialog = new ProgressDialog(c);
		mProgressDialog.setTitle("Deleting");
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		new Thread(new Runnable() {
			public void run() {

				Boolean r = false;

				try{
					Title t = DBManager.getInstance(c).getTitle(titleId);
					if(t != null)
					{
						if(FileUtils.deleteDirectory(AppGlobals.CONTENT_DIRECTORY + File.separator + t.getContentDirectoryName())){

							if(DBManager.getInstance(c).deleteTitle(titleId))
							{
								r = true;
							}
						}
					}
				}
				catch(Exception ex){

					Logger.Write(DeleteTitleFunction.this, ex);
				}
				finally{

					// Copied to a final local so the UI runnable can read it.
					final Boolean deleted = r;
					AIR.runOnTheUIThread(new Runnable() {
						public void run() {

							if(mProgressDialog != null)
								mProgressDialog.dismiss();

							if(deleted)
							{
								Toast.makeText(ac, "Deleted Successfully.", Toast.LENGTH_SHORT).show();
								// Only a successful delete tells AIR to refresh its list, passing
								// the removed id.
								AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, titleId);
							}
							else{
								Toast.makeText(ac, "Could not delete the item.", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}
}
