package com.galnefen.ane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import example.DownloadExample;

public class QRCodeScannerTest extends ExtensionHost {

    /** Starts the scanner that the extension asked for, and hands its camera an NV21 frame that shows the text, or nothing. */
    private QRCodeScanner scan(String text) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeScanner.class.getName(), intent.getComponent().getClassName());
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class, intent).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < qr.getHeight(); y++)
                for (int x = 0; x < qr.getWidth(); x++)
                    if (qr.get(x, y))
                        frame[y * size.width + x] = 0;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
        return scanner;
    }

    @Test
    public void scaneQRcodeSendsTheScannedText() throws Exception {
        call("scaneQRcode");
        assertTrue(scan("https://example.org/book?id=42").isFinishing());
        assertEquals("qrscan https://example.org/book?id=42", events.get(0));
    }

    @Test
    public void aFrameWithoutACodeKeepsScanning() throws Exception {
        call("scaneQRcode");
        assertFalse(scan(null).isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aScannedCodeIsDownloaded() throws Exception {
        call("setGlobalVars", "books", startServer().getInfoUrl(), "test");
        DownloadExample.setNetwork(activity, ConnectivityManager.TYPE_WIFI);
        call("downloadNewTitle", "");
        scan("SAMPLE");
        DownloadExample.runUntil(events, "dlend|", "dlerr|");
        assertEquals("dlstate dlend|SAMPLE", events.get(events.size() - 2));
    }
}
