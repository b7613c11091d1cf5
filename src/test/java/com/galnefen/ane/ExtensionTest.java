package com.galnefen.ane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.galnefen.ane.utils.GenericUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtensionTest extends ExtensionHost {

    @Test
    public void theDescriptorsInitializerCreatesTheContextAndDisposes() throws Exception {
        String xml = new String(Files.readAllBytes(new File("src/main/extension.xml").toPath()));
        Matcher m = Pattern.compile("<initializer>(.*)</initializer>").matcher(xml);
        assertTrue(m.find());
        FREExtension extension = (FREExtension) Class.forName(m.group(1)).getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext ctx = extension.createContext("");
        ctx.setStatusEventListener((code, level) -> events.add(code + " " + level));
        assertTrue(ctx.getFunctions().keySet().containsAll(java.util.Arrays.asList("showToast", "getContentDirectory",
                "setGlobalVars", "downloadNewTitle", "scaneQRcode", "setLoggerEnabled", "getExternalStorageDirectory",
                "deleteTitle", "getTitleListXml", "showDialog", "openFile", "GetDeviceUuid", "GetDataKey", "GetPermissions", "log")));
        AIR.dispatchEvent("a", "1");
        extension.dispose();
        AIR.dispatchEvent("b", "2");
        assertEquals(java.util.Collections.singletonList("a 1"), events);
    }

    @Test
    public void setGlobalVarsMakesTheContentDirectory() throws Exception {
        assertFalse(call("setGlobalVars", "books", "http://127.0.0.1:1/info").getAsBool());
        assertNull(call("getContentDirectory").getAsString());
        assertTrue(call("setGlobalVars", "books", "http://127.0.0.1:1/info", "agent").getAsBool());
        File dir = new File(call("getExternalStorageDirectory").getAsString(), "books");
        assertTrue(dir.isDirectory());
        assertEquals(dir.getAbsolutePath(), call("getContentDirectory").getAsString());
    }

    @Test
    public void showDialogConfirmsAndUpdatesProgressUnderOneId() throws Exception {
        call("showDialog", 1, 7, "Delete?", "Sure?", "Yes", "No", 0);
        AlertDialog confirm = shownDialog();
        call("showDialog", 2, 3, "Copying", "...", "", "", 10);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(10, progress.getProgress());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("dldrslt 7|yes", events.get(0));
        call("showDialog", 2, 3, "Copying", "...", "", "", 40);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(progress.isShowing());
        assertEquals(40, progress.getProgress());
        call("showDialog", 2, 3, "Copying", "...", "", "", 100);
        assertFalse(progress.isShowing());
        call("showDialog", 1, 8, "Delete?", "Sure?", "Yes", "No", 0);
        shownDialog().onBackPressed();
        idle();
        assertEquals("dldrslt 8|cancel", events.get(1));

        call("showDialog", 0, 1, "Info", "Hello", "OK", "", 0);
        AlertDialog info = shownDialog();
        call("showDialog", 3, 4, "Wait", "...", "", "", 0);
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        call("showDialog", -1, 0, "", "", "", "", 0);
        assertFalse(info.isShowing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void openFileViewsTheFileByItsMimeType() throws Exception {
        File pdf = temp.newFile("book.pdf");
        call("openFile", pdf.getAbsolutePath());
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        call("openFile", temp.newFile("my book.pdf").getAbsolutePath());
        assertEquals("application/pdf", shadowOf(activity.getApplication()).getNextStartedActivity().getType());
        File unknown = temp.newFile("book.unknowntype");
        call("openFile", unknown.getAbsolutePath());
        assertEquals(Uri.fromFile(unknown), shadowOf(activity.getApplication()).getNextStartedActivity().getData());

        call("openFile", temp.newFile("noextension").getAbsolutePath());
        assertEquals("Invalid file type.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoggedExceptionLandsInTheErrorLog() throws Exception {
        call("setGlobalVars", "books", "http://127.0.0.1:1/info", "agent");
        call("openFile", "/no/such/file.pdf");
        assertEquals("Cannot locate the file. It may have been moved or deleted.", ShadowToast.getTextOfLatestToast());
        String log = new String(Files.readAllBytes(new File(AppGlobals.CONTENT_DIRECTORY, "errorlog.txt").toPath()));
        assertTrue(log, log.contains("OpenFileFunction") && log.contains("FileNotFoundException"));
    }

    @Test
    public void getPermissionsAsksForThoseNotYetGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("GetPermissions", (Object) new Object[]{new Object[]{Manifest.permission.CAMERA, "to scan"},
                new Object[]{Manifest.permission.POST_NOTIFICATIONS, "to show downloads"}});
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity asking = Robolectric.buildActivity(PermissionsHelper.PermissionsActivity.class, intent).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(asking).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deviceUuidAndDataKeyStayTheSame() throws Exception {
        String uuid = call("GetDeviceUuid").getAsString();
        String key = call("GetDataKey").getAsString();
        AppGlobals.DEVICE_UUID = AppGlobals.DATA_KEY = null;
        assertEquals(uuid, call("GetDeviceUuid").getAsString());
        assertEquals(key, call("GetDataKey").getAsString());
        assertEquals(GenericUtils.getMD5(uuid), key);
    }

    @Test
    public void logWritesOnlyWhileEnabled() throws Exception {
        call("log", "first line");
        call("setLoggerEnabled", false);
        call("log", "second line");
        String logged = ShadowLog.getLogsForTag("AIR").toString();
        assertTrue(logged.contains("first line"));
        assertFalse(logged.contains("second line"));
        call("setLoggerEnabled", true);
        call("log", "third line");
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AIR").get(1).type);
    }

    @Test
    public void showToastShowsTheMessage() throws Exception {
        call("showToast", "Hello");
        idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }
}
