/*
 * Opens the camera when the activity resumes and starts its preview once the surface also exists,
 * since either one may come first. Each frame goes to onPreviewFrame, which ends after the first
 * successful decode. The handler is a static field that ScanQRCodeFunction sets before it starts
 * the activity.
 */
package com.galnefen.ane;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the back camera's preview and decodes its frames until one holds a QR code. The text goes
 * to the registered handler on the UI thread, and the activity finishes. Back finishes it with no
 * result.
 */
public class QRCodeScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface OnResultHandler {
		void onScanComplete(String result);
	}

	/**
	 * Static because the activity is started by an intent and cannot be handed an object; null
	 * means the result is dropped.
	 */
	private static OnResultHandler resultHandler;
	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * Frames can keep arriving after a decode until finish takes effect, so this flag lets only
	 * the first result through.
	 */
	private boolean scanned;

	public static void setOnResultHandler(OnResultHandler handler) {
		resultHandler = handler;
	}

	public static void removeOnResultHandler() {
		resultHandler = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opened in onResume and released in onPause, so the camera is held only while the
			// activity is in front.
			camera = Camera.open();
			camera.setPreviewCallback(this);
			// When the surface already exists, preview starts here; otherwise surfaceCreated
			// starts it.
			if (holder != null)
				startPreview();
		} catch (Exception e) {
			Logger.Write(this, e);
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release, so no frame reaches onPreviewFrame through a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		// The other half of the handshake with onResume: preview starts only when both the camera
		// and the surface are present.
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the holder cleared, a later onResume waits for surfaceCreated before starting the
		// preview.
		this.holder = null;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Logger.Write(this, e);
		}
	}

	/**
	 * Decodes the luminance of an NV21 frame, which is its first width * height bytes.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that come after the first decode are ignored.
		if (scanned)
			return;
		// The frame size is read on every frame, so a change of preview size is followed.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The crop is the whole frame from 0,0, not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			final Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Set before the UI task is posted, so the next frame already returns early.
			scanned = true;
			// The handler and finish run on the UI thread, because frames are delivered by the
			// camera's callback.
			runOnUiThread(new Runnable() {
				public void run() {
					if (resultHandler != null)
						resultHandler.onScanComplete(result.getText());
					finish();
				}
			});
		} catch (ReaderException e) {
			// No QR code in this frame: wait for the next one.
		}
	}
}
