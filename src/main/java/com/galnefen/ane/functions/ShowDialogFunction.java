package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.Logger;

/**
 * Shows info, confirm and progress dialogs, or closes them.
 * Arguments: type, id, title, message, yes button text, no button text, progress value.
 */
public class ShowDialogFunction  implements FREFunction {
	private static final int DIALOG_TYPE_INFO = 0;
	private static final int DIALOG_TYPE_CONFIRM = 1;
	private static final int DIALOG_TYPE_PROGRESS = 2;
	private static final int DIALOG_TYPE_PROGRESS_INDETERMINATE = 3;
	private static final int DIALOG_TYPE_NONE = -1;
	
	private static final String DIALOG_RESULT_YES = "yes";
	private static final String DIALOG_RESULT_NO = "no"; 
	private static final String DIALOG_RESULT_CANCEL = "cancel"; 

	private Context mActivityContext;
	
	private int dialogType;
	private int dialogId;
	private String title;
	private String message;
	private String yesBtnText;
	private String noBtnText;
	private int value;
	
	
	/**
	 * ProgressDialog owner object
	 */
	private XProgressDialog mProgressDialog = null;
	
	/**
	 * AlertDialog owner object
	 */
	private AlertDialog mAlertDialog = null;
	
	
	public ShowDialogFunction(){
        super();
    }
	
	
	 @Override
	    public FREObject call(FREContext context, FREObject[] args) {
	        try 
	        {
	        	 Logger.Write(this,"Entering...");
	        	 
	        	 // The activity is fetched again on every call, so each new dialog is built on the
	        	 // current activity.
	        	 mActivityContext = context.getActivity();
	        	 
	        	 // All seven arguments are read before the switch, so every type needs all of
	        	 // them; a missing or mistyped one throws, is logged below, and shows nothing.
	        	 dialogType = args[0].getAsInt();
	        	 Logger.Write(this,"Opening dialog..." + dialogType);
	        	 dialogId = args[1].getAsInt();
	        	 title = args[2].getAsString();
	        	 message = args[3].getAsString();
	        	 yesBtnText = args[4].getAsString();
	        	 noBtnText = args[5].getAsString();
	        	 value = args[6].getAsInt();
	        	 
	        	 // Type values outside -1..3 match no case and do nothing.
	        	 switch(dialogType)
	        	 {
	        	 	case DIALOG_TYPE_INFO:
	        	 			showInfoDialog(mActivityContext,title,message);
	        	 		break;
	        	 	case DIALOG_TYPE_CONFIRM:
	        	 			showConfirmDialog(mActivityContext,title,message,yesBtnText,noBtnText);
	        	 		break;
	        	 	case DIALOG_TYPE_PROGRESS:
	        	 			showProgressDialog(mActivityContext,dialogId,title,message,false,value);
	        	 		break;
	        	 	case DIALOG_TYPE_PROGRESS_INDETERMINATE:
	        	 			showProgressDialog(mActivityContext,dialogId,title,message,true,0);
	        	 		break;
	        	 	// Closes both dialogs and drops the references, so the next progress call with
	        	 	// any id builds a new dialog.
	        	 	case DIALOG_TYPE_NONE :
	        	 		 //clean up code here
	        	 		 if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
	        	 		 if (mAlertDialog != null && mAlertDialog.isShowing()) mAlertDialog.dismiss();
	        	 		 mProgressDialog = null;
	        	 		 mAlertDialog = null;
		 		 break;
	        	 }
	        	 
	        } 
	        catch (Exception e)
	        {
	        	Logger.Write(this,e);
	        }
	        // Always returns null; confirm results reach the AIR side only through the dispatched
	        // event.
	        return null;
	    }
	 
	
	
	/**
	 * Show Info Dialog
	 * @param mContext
	 * @param ttl
	 * @param msg
	 */
	private void showInfoDialog(Context mContext,String ttl,String msg)
	{
		Logger.Write("showInfoDialog",ttl+"/"+msg);
		
		//cleaning up old object...
		if (mAlertDialog != null && mAlertDialog.isShowing()) mAlertDialog.dismiss();
		
		mAlertDialog = null;
		// OK has no listener, so it only dismisses and dispatches no event.
		mAlertDialog = new AlertDialog.Builder(mContext)
				.setTitle(ttl)
				.setMessage(msg)
				.setPositiveButton("OK", null)
				.show();
	}
	
	/**
	 * Show Confirm Dialog
	 * @param mContext
	 * @param ttl
	 * @param msg
	 * @param ysbtn
	 * @param nbtn
	 */
	private void showConfirmDialog(Context mContext,String ttl,String msg,String ysbtn,String nbtn)
	{
		Logger.Write("showConfirmDialog",ttl+"/"+msg);
		
		//cleaning up old object...
		if (mAlertDialog != null && mAlertDialog.isShowing()) mAlertDialog.dismiss();
		
		mAlertDialog = null;
		final int id = dialogId;
		mAlertDialog = new AlertDialog.Builder(mContext)
		.setTitle(ttl)
			.setMessage(msg)
			.setPositiveButton(ysbtn, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						// The payload is "id|result", for example "7|yes", with the id of the call
						// that opened this dialog.
						AIR.dispatchEvent(AIR.EVENT_DIALOG_RESULT, id+"|"+DIALOG_RESULT_YES);
					}
				}
			)
			.setNegativeButton(nbtn,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						AIR.dispatchEvent(AIR.EVENT_DIALOG_RESULT, id+"|"+DIALOG_RESULT_NO);
					}
				}
			)
			// The back key or a touch outside the dialog cancels it.
			.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						AIR.dispatchEvent(AIR.EVENT_DIALOG_RESULT, id+"|"+DIALOG_RESULT_CANCEL);
					}
				}
			)
			.show();
	}
	
	/**
	 * Show a Progress Dialog
	 * @param mContext
	 * @param id
	 * @param ttl
	 * @param msg
	 * @param isIndeterminate
	 * @param value
	 */
	private void showProgressDialog(Context mContext,int id,String ttl,String msg,Boolean isIndeterminate,int value)
	{
		//if dialog is already open, just update it; close it when complete
		if(mProgressDialog != null && mProgressDialog.Id == id)
		{
			// Same id means update in place; a value of exactly 100 also closes it, and any other
			// value only moves the bar.
			mProgressDialog.setProgress(value);
			if(value == 100)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		else
		{
			//cleaning up old object...
			if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
			
			mProgressDialog = null;
			// A different id, or no current dialog, replaces whatever progress dialog was showing.
			mProgressDialog  = new XProgressDialog(mContext,id);
			mProgressDialog.setTitle(ttl);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(isIndeterminate);
			if (!isIndeterminate) 
			{
				// A horizontal bar with a max of 100 makes value a percentage, for example 40 fills 40/100.
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(100);
			}
			else
			{
				mProgressDialog.setMax(0);
			}
			mProgressDialog.show();
			mProgressDialog.setProgress(value);
		}
	}
	
	
	/**
	 * Progress Dialog Extend Object to hold an Id
	 *
	 */
	class XProgressDialog extends ProgressDialog
	{
		/**
		 * Compared with the incoming id to choose between updating and replacing.
		 */
		public int Id;
		
		public XProgressDialog(Context context,int id)
		{
			super(context);
			Id = id;
		}
	}
}
