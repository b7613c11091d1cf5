/*
 * Registers this function object as the scanner's static handler and starts the scanner activity.
 * The scan result comes later through onScanComplete, not as the call's return value, which is
 * always null.
 */
package com.galnefen.ane.functions;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.Logger;
import com.galnefen.ane.QRCodeScanner;

/**
 * Starts the QR code scanner; the decoded text reaches AIR as "qrscan". ActionScript calls it as
 * "scaneQRcode".
 */
public class ScanQRCodeFunction implements FREFunction, QRCodeScanner.OnResultHandler {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		try {
			QRCodeScanner.setOnResultHandler(this);
			freContext.getActivity().startActivity(new Intent(freContext.getActivity(), QRCodeScanner.class));
		} catch (Exception e) {
			Logger.Write(this, e);
		}
		return null;
	}

	@Override
	public void onScanComplete(String result) {
		AIR.dispatchEvent(AIR.EVENT_QR_SCAN_RESULT, result);
		// The handler is cleared after the event, so a later scan needs another call to register
		// it again.
		QRCodeScanner.removeOnResultHandler();
	}
}
