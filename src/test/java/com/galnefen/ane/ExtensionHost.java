/*
 * Base class for tests that drive the extension through DownloadExample's helpers. Before each
 * test it clears the static state in AppGlobals, DBManager, NotificationsHelper and Logger, builds
 * a new activity and loads a new context whose events go into events. Tests start title servers
 * through startServer; every server is stopped after the test.
 */
package com.galnefen.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import example.DownloadExample;
import titleserver.TitleServer;

/** Loads the extension on an activity as the AIR app does, each test in a fresh state, as a new process would be. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExtensionHost {
    /**
     * A new folder per test, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    protected final List<String> events = new ArrayList<>();
    protected final List<TitleServer> servers = new ArrayList<>();
    /**
     * The root of the most recent startServer copy, so a test can change the titles that server
     * serves.
     */
    protected File titles;
    protected Activity activity;
    protected FREContext context;

    @Before
    public void loadExtension() {
        // Set before anything else, because the content and log folders are resolved against it.
        AppGlobals.EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
        // These statics would otherwise carry one test's values into the next.
        AppGlobals.CONTENT_DIRECTORY = AppGlobals.TITLE_INFO_URL = AppGlobals.DEVICE_UUID = AppGlobals.DATA_KEY = null;
        // The old queue is stopped, so no request from an earlier test completes during this one.
        if (AppGlobals.volleyRequestQueue != null)
            AppGlobals.volleyRequestQueue.stop();
        AppGlobals.volleyRequestQueue = null;
        Logger.Enabled = true;
        // With the singleton cleared, the next getInstance binds to this test's application
        // context.
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationsHelper.class, "isInit", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loaded last, on the fresh state.
        context = DownloadExample.load(activity, events);
    }

    @After
    public void stopServers() {
        for (TitleServer s : servers)
            s.stop();
    }

    protected FREObject call(String name, Object... args) throws Exception {
        return DownloadExample.call(context, name, args);
    }

    /** A title server over a copy of the sample titles, with the given mirrors before its own url. */
    protected TitleServer startServer(String... mirrors) throws Exception {
        // The copy lets a test change or delete titles without touching stubs/titles.
        File root = titles = temp.newFolder();
        Path from = new File("stubs/titles").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists each folder before its contents, so a folder exists before its
            // files are copied. The root maps onto the empty temp folder, which REPLACE_EXISTING
            // lets the copy replace.
            for (Path p : (Iterable<Path>) paths::iterator)
                Files.copy(p, root.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        }
        // The server is recorded so stopServers stops it even when the test fails.
        TitleServer server = new TitleServer(0, root, Arrays.asList(mirrors));
        servers.add(server);
        return server;
    }

    protected void idle() {
        // Runs every task waiting on the main looper, so posted events and dialogs have happened
        // when it returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on screen, or null. */
    protected static AlertDialog shownDialog() {
        // Robolectric keeps the latest dialog even after it is dismissed, hence the isShowing
        // check.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
