/*
 * Opens a local file in another app by sending a view intent typed from the file's extension. call
 * checks that the file exists and has an extension, looks up the MIME type and starts the activity
 * from the application context. Each failure becomes a toast, except office-type files with no
 * handler, which get a dialog offering a store page instead. openFile runs the same steps with an
 * explicit handler check, but reports its failures by throwing.
 */
package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class OpenFileFunction implements FREFunction {

	private Context mActivityContext;
	private String filePath;

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {

		String msg = null;
		String ext = null;

		Context c = freContext.getActivity();
		mActivityContext = c;
		try {
			// A missing argument falls through to the general catch as "Cannot open file."
			filePath = freObjects[0].getAsString();
			
			File file = new File(filePath);
			if(!file.exists())
				throw new FileNotFoundException();
			
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			String name = file.getName();
			// The text after the last dot is taken: "report.PDF" gives "PDF", "archive.tar.gz"
			// gives "gz", and a name with no dot or a trailing dot gives "", which is rejected.
			ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);

			if (ext.length() == 0)
				throw new UnsupportedOperationException();
		
			String mimeType = myMime.getMimeTypeFromExtension(ext);

			Logger.Write("OpenFileFunction", "Path: " + file.getAbsolutePath() + ", Ext: " + ext +  ",  MimeType: " + mimeType);

			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			// When no MIME type is known for the extension, the intent carries only the file URI.
			if(mimeType != null)
				newIntent.setDataAndType(Uri.fromFile(file), mimeType);
			else
				newIntent.setData(Uri.fromFile(file));

			// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.getApplicationContext().startActivity(newIntent);

		}
		catch(FileNotFoundException fx){

			msg = "Cannot locate the file. It may have been moved or deleted.";
			Logger.Write(this, fx);
		}
		catch(UnsupportedOperationException ux){

			msg = "Invalid file type.";
			Logger.Write(this, ux);
		}
		catch(ActivityNotFoundException ax){

			// The check is a substring match on the pipe-joined list after lower-casing, so "pdf"
			// and "DOCX" match, and so does any shorter fragment of the list such as "pp".
			if(ext != null && ("doc|docx|pdf|xls|xlsx|ppt|pptx|rtf" .contains(ext.toLowerCase())))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivityContext);
				builder.setTitle("No Application Found");
				builder.setMessage("There seems to be no application installed to open files of the type- ." + ext + ".\n \nWould you like to download one from Android Market?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						// The store page opens from the activity context, so no new-task flag is
						// set here.
						marketIntent.setData(Uri.parse("market://details?id=cn.wps.moffice_eng&hl=en"));
						mActivityContext.startActivity(marketIntent);
					}
				});
				builder.setNegativeButton("No, Thanks", null);
				builder.create().show();
			}
			else 
				msg = "You may not have an application installed to open file of the type-." + ext;

			Logger.Write(this, ax);
		}
		catch(Exception e){

			msg = "Cannot open file.";
			Logger.Write(this, e);
		}

		// Only the non-dialog failures set msg, so the office-type dialog is never paired with a
		// toast.
		if(msg != null)
			Toast.makeText(mActivityContext, msg, Toast.LENGTH_LONG).show();

		return null;
	}

	/**
	 * Same steps as call. It also checks resolveActivity first and throws
	 * ActivityNotFoundException when nothing can open the file.
	 */
	private void openFile(Context context, File file) throws FileNotFoundException, UnsupportedOperationException, ActivityNotFoundException, Exception {

		if(!file.exists())
			throw new FileNotFoundException();

		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		String name = file.getName();
		String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);

		if (ext.length() == 0)
			throw new UnsupportedOperationException();

		String mimeType = myMime.getMimeTypeFromExtension(ext);

		Logger.Write("OpenFileFunction", "Path: " + file.getAbsolutePath() + ", Ext: " + ext +  ",  MimeType: " + mimeType);

		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		if(mimeType != null)
			newIntent.setDataAndType(Uri.fromFile(file), mimeType);
		else
			newIntent.setData(Uri.fromFile(file));

		if (context.getPackageManager().resolveActivity(newIntent, 0) == null) 
			throw new ActivityNotFoundException();

		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(newIntent);
		
	}
}
