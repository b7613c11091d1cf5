package com.galnefen.ane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.adobe.air.AndroidActivityWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import example.DownloadExample;
import titleserver.TitleServer;

public class TitleDownloadTest extends ExtensionHost {
    private TitleServer server;
    private File local;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        call("setGlobalVars", "books", server.getInfoUrl(), "test");
        local = new File(AppGlobals.CONTENT_DIRECTORY, "SAMPLE");
        DownloadExample.setNetwork(activity, ConnectivityManager.TYPE_WIFI);
    }

    private HttpDownloadService download(String code) throws Exception {
        events.clear();
        call("downloadNewTitle", code);
        return DownloadExample.runUntil(events, "dlend|", "dlerr|");
    }

    private File served(String path) {
        return new File(titles, path);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void downloadsATitleAndKeepsIt() throws Exception {
        served("SAMPLE/more notes").mkdir();
        Files.write(served("SAMPLE/more notes/notes.txt").toPath(), "notes".getBytes());
        HttpDownloadService service = download("SAMPLE");
        assertEquals("dlstate dlstrt|SAMPLE", events.get(0));
        assertTrue(events.contains("elibprog 100"));
        assertTrue(events.contains("dlstate dlend|SAMPLE"));
        assertEquals("ttllstupdtd Sample Title", events.get(events.size() - 1));
        assertEquals(read(served("SAMPLE/readme.txt")), read(new File(local, "readme.txt")));
        assertEquals(read(served("SAMPLE/chapters/chapter 1.txt")), read(new File(local, "chapters/chapter_1.txt")));
        assertEquals("notes", read(new File(local, "more_notes/notes.txt")));
        assertTrue(new File(local, AppGlobals.INDEX_FILE).isFile());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("<titles><title><id>SAMPLE</id><description>Sample Title</description><dir>" + local.getAbsolutePath()
                + "</dir></title></titles>", call("getTitleListXml").getAsString());
    }

    @Test
    public void anUpdateFetchesOnlyWhatChangedAndDeletesWhatIsGone() throws Exception {
        Files.write(served("SAMPLE/extra.txt").toPath(), "stays".getBytes());
        download("SAMPLE");
        new File(local, "extra.txt").setLastModified(1000);
        Files.write(served("SAMPLE/readme.txt").toPath(), "A longer, newer readme than the first one was.\n".getBytes());
        served("SAMPLE/readme.txt").setLastModified(System.currentTimeMillis() + 5000);
        served("SAMPLE/chapters/chapter 1.txt").delete();

        download("SAMPLE");
        idle();
        assertEquals("Sample Title updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("A longer, newer readme than the first one was.\n", read(new File(local, "readme.txt")));
        assertFalse(new File(local, "chapters/chapter_1.txt").exists());
        assertEquals(1000, new File(local, "extra.txt").lastModified());

        download("SAMPLE");
        idle();
        assertEquals("No updates are available.", ShadowToast.getTextOfLatestToast());
        assertTrue(events.contains("dlstate dlend|SAMPLE"));
    }

    @Test
    public void aPartialFileIsResumed() throws Exception {
        String served = read(served("SAMPLE/readme.txt"));
        local.mkdirs();
        Files.write(new File(local, "readme.txt").toPath(), "XXXXXXXX".getBytes());
        download("SAMPLE");
        assertEquals("XXXXXXXX" + served.substring(8), read(new File(local, "readme.txt")));
    }

    @Test
    public void aMirrorThatLacksTheFileFailsOverToTheNext() throws Exception {
        TitleServer empty = new TitleServer(0, temp.newFolder(), java.util.Collections.emptyList());
        servers.add(empty);
        server = startServer(empty.getBaseUrl());
        call("setGlobalVars", "books", server.getInfoUrl(), "test");
        download("SAMPLE");
        assertTrue(events.contains("dlstate dlend|SAMPLE"));
        assertEquals(read(served("SAMPLE/readme.txt")), read(new File(local, "readme.txt")));
    }

    @Test
    public void refusalsEndInDlerr() throws Exception {
        download("NOPE");
        assertEquals("dlstate dlerr|NOPE", events.get(0));
        AlertDialog dialog = shownDialog();
        assertEquals("Invalid code.[404]", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        answerWith(399, "later");
        download("SAMPLE");
        assertEquals("dlstate dlerr|399", events.get(0));
        assertNull(shownDialog());

        answerWith(200, "{\"totalsize\":1,\"urls\":[],\"title\":{\"id\":\"BIG\",\"description\":\"Big\",\"dir\":\"BIG\","
                + "\"files\":[{\"path\":\"BIG/a\",\"size\":1000000000000000000,\"modified\":1}]}}");
        download("BIG");
        assertEquals("dlstate dlerr|BIG", events.get(0));
        assertTrue(shadowOf(shownDialog()).getMessage().toString().contains("Not enough disk space"));
    }

    @Test
    public void theDownloaderStartsAgainOnAWholeAnswerAndReportsItsLastFailure() throws Exception {
        File part = temp.newFile("part");
        Files.write(part.toPath(), "XXXX".getBytes());
        HttpDownload whole = new HttpDownload("id", serve(200, "the whole file"), part.getPath(), null);
        whole.setPosition(4);
        whole.Start();
        assertEquals("the whole file", read(part));

        final List<Integer> errors = new ArrayList<>();
        HttpDownload unreachable = new HttpDownload("id", "http://127.0.0.1:1/file", part.getPath(), new HttpDownload.HttpDownloadEventListener() {
            public void OnProgress(long value) {}
            public void OnStatusChange(HttpDownload.HttpDownloadEvent value) {}
            public void OnError(HttpDownload.HttpDownloadException value) { errors.add(value.ResponseCode); }
        });
        ReflectionHelpers.setField(unreachable, "retryCount", 4); // its retries are spent
        unreachable.Start();
        assertEquals(Collections.singletonList(-1), errors);
    }

    private void answerWith(int status, String body) throws Exception {
        call("setGlobalVars", "books", serve(status, body), "test");
    }

    /** A server that answers every request with the status and body; returns its url. */
    private String serve(int status, String body) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(status, body.length());
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body.getBytes());
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Test
    public void theNetworkDecidesWhetherToAsk() throws Exception {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        call("downloadNewTitle", "SAMPLE");
        assertEquals("Network Error", shadowOf(shownDialog()).getTitle().toString());
        shownDialog().dismiss();

        DownloadExample.setNetwork(activity, ConnectivityManager.TYPE_MOBILE);
        call("downloadNewTitle", "SAMPLE");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shownDialog());
        assertTrue(events.isEmpty());

        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            events.clear();
            call("downloadNewTitle", "SAMPLE");
            click(button);
            DownloadExample.runUntil(events, "dlend|");
            assertTrue(events.contains("dlstate dlend|SAMPLE"));
        }
        download("SAMPLE");
        assertTrue(events.contains("dlstate dlend|SAMPLE"));
    }

    private void click(int button) {
        shownDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void theInputBoxSendsTheCodeBack() throws Exception {
        call("downloadNewTitle", "inputbox");
        EditText edit = (EditText) shadowOf(shownDialog()).getView();
        edit.setText("ab1");
        edit.append("-");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("inbres AB1", events.get(0));
    }

    @Test
    public void deleteTitleRemovesTheFolderAndTheRowOnYes() throws Exception {
        download("SAMPLE");
        events.clear();
        call("deleteTitle", "SAMPLE");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(local.isDirectory());
        call("deleteTitle", "SAMPLE");
        confirmDelete();
        assertFalse(local.exists());
        assertEquals("<titles></titles>", call("getTitleListXml").getAsString());
        assertEquals("ttllstupdtd SAMPLE", events.get(0));

        call("deleteTitle", "");
        assertEquals("eliberror Invalid Title Id.", events.get(1));
        call("deleteTitle", "SAMPLE");
        confirmDelete();
        assertEquals("Could not delete the item.", ShadowToast.getTextOfLatestToast());
    }

    /** Yes to the delete question: its progress dialog shows while the deletion runs, until it ends. */
    private void confirmDelete() throws Exception {
        ProgressDialog deleting;
        synchronized (DBManager.class) { // DBManager.getInstance waits for it, so the deletion can't end before the check
            click(DialogInterface.BUTTON_POSITIVE);
            deleting = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(deleting.isShowing());
        }
        for (long end = System.currentTimeMillis() + 10000; deleting.isShowing() && System.currentTimeMillis() < end; Thread.sleep(10))
            idle();
    }

    @Test
    public void getStringSendsTheAnswersBody() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("title_id", "SAMPLE");
        HttpDownloadService.startActionGetString(activity, server.getInfoUrl(), params);
        DownloadExample.runUntil(events, "elibdata");
        assertTrue(events.get(0).startsWith("elibdata {\"totalsize\":"));

        params.put("title_id", "NOPE");
        HttpDownloadService.startActionGetString(activity, server.getInfoUrl(), params);
        DownloadExample.runUntil(events, "eliberror");
        assertEquals("eliberror [Error 404] Not Found", events.get(1));
    }

    @Test
    public void theProgressDialogClosesWithTheActivity() throws Exception {
        call("downloadNewTitle", "SAMPLE");
        AlertDialog progress = shownDialog();
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityStateChanged(AndroidActivityWrapper.ActivityState.DESTROYED);
        assertFalse(progress.isShowing());
    }
}
