// The example: does the AIR app's part and no more, under Robolectric. It starts the title server stand-in on a free
// port with the sample titles, loads the extension as the AIR runtime does, calls setGlobalVars and
// downloadNewTitle(code), prints every status event and each result, delivers the services that the extension starts
// (Android's part), and runs the main looper until dlend or dlerr; then it prints getTitleListXml.
// Run: mvn -q test-compile exec:exec@example -Dcode=SAMPLE
package example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.galnefen.ane.HttpDownloadService;
import com.galnefen.ane.LibHelperExtension;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import titleserver.TitleServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework, so the test methods can build activities and
 * services and run the main looper without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /**
     * The test method takes no arguments, so main passes the title code to run through a system
     * property and then runs only that one method.
     */
    public static void main(String[] args) {
        // With no argument the code is SAMPLE.
        System.setProperty("example.code", args.length > 0 ? args[0] : "SAMPLE");
        // Request.method runs run alone under the Robolectric runner, and failures are collected
        // rather than thrown.
        org.junit.runner.Result result = new JUnitCore().run(Request.method(DownloadExample.class, "run"));
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit status is 0 only when run passed, so a script can test the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The order matters: the network is set and the extension is loaded before any function is
     * called, and setGlobalVars comes before downloadNewTitle.
     */
    @Test
    public void run() throws Exception {
        // No mirrors are given, so the server lists only its own url.
        TitleServer server = new TitleServer(0, new File("stubs/titles"), Collections.emptyList());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ConnectivityManager reports a connected Wi-Fi network from here on, before any
        // extension function runs.
        setNetwork(activity, ConnectivityManager.TYPE_WIFI);
        List<String> events = new ArrayList<>();
        FREContext context = load(activity, events);
        // The three values are passed exactly as the AIR app would pass them.
        print("setGlobalVars", call(context, "setGlobalVars", "elibrary", server.getInfoUrl(), "example"));
        print("downloadNewTitle", call(context, "downloadNewTitle", System.getProperty("example.code")));
        // Waits until an event whose stored "code level" text contains dlend| or dlerr| has come.
        runUntil(events, "dlend|", "dlerr|");
        // A dialog that the extension put up during the download is printed, but only while it is
        // still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        // Read after the download ended, so the list shows whatever the download stored.
        print("getTitleListXml", call(context, "getTitleListXml"));
        // Reached only when nothing above threw.
        server.stop();
    }

    /** Loads the extension as the AIR runtime does, on the AIR app's activity; each status event is printed and kept. */
    public static FREContext load(Activity activity, final List<String> events) {
        FREExtension extension = new LibHelperExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        context.setActivity(activity);
        context.setStatusEventListener((code, level) -> {
            System.out.println("event: " + code + " " + level);
            events.add(code + " " + level);
        });
        return context;
    }

    /** Calls a function by the name that the AIR app uses, with Strings, Integers, Booleans and arrays of them. */
    public static FREObject call(FREContext context, String name, Object... args) throws Exception {
        return context.callFunction(name, toFREObjects(args));
    }

    /**
     * Builds the arguments recursively, so arrays may nest. For example {"a", 1, new
     * Object[]{true}} gives a String, an int and an FREArray holding one Boolean. Any other type
     * reaches the String cast and throws ClassCastException, and null becomes a null String.
     */
    private static FREObject[] toFREObjects(Object[] args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            objects[i] = a instanceof Object[] ? new FREArray(toFREObjects((Object[]) a))
                    : a instanceof Integer ? FREObject.newObject((Integer) a)
                    : a instanceof Boolean ? FREObject.newObject((Boolean) a) : FREObject.newObject((String) a);
        }
        return objects;
    }

    /** The device's part: the active network is connected, of the given type. */
    public static void setNetwork(Activity activity, int type) {
        // The NetworkInfo has subtype 0, is available, and is both detailed-CONNECTED and
        // CONNECTED, so isConnected is true and getType returns the given type.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Android's part: runs the main looper and hands each service intent that the extension starts to the one
     * running service, until an event holding one of the texts has come and no intent waits; then the service is
     * destroyed. Returns the service, or null when none was started.
     */
    public static HttpDownloadService runUntil(List<String> events, String... texts) throws Exception {
        // One controller is built from the first intent, and every later intent goes to that same
        // instance, much as a single running IntentService gets its intents one after another.
        IntentServiceController<HttpDownloadService> service = null;
        // After 60 seconds the loop gives up without failing, and the service is still destroyed
        // and returned.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            // Posted main-thread tasks run first, because they may start services or dispatch the
            // awaited event.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the started intent off Robolectric's list, so each intent is handled
            // only once.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                // create runs onCreate once, before the first onHandleIntent.
                if (service == null)
                    service = Robolectric.buildIntentService(HttpDownloadService.class, intent).create();
                // onHandleIntent is protected, so it is called through reflection. It runs
                // synchronously on this thread, because Robolectric does not run the IntentService
                // worker.
                ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
            } else if (has(events, texts)) {
                break;
            } else {
                // The short sleep gives work on other threads time to move on before the looper is
                // idled again.
                Thread.sleep(10);
            }
        }
        if (service == null)
            return null;
        // Runs onDestroy, so whatever the service releases there is released before it is
        // returned.
        service.destroy();
        return service.get();
    }

    private static boolean has(List<String> events, String... texts) {
        // The loop iterates over a copy, so an event added during the check cannot cause a
        // ConcurrentModificationException.
        for (String e : new ArrayList<>(events))
            for (String t : texts)
                if (e.contains(t))
                    return true;
        return false;
    }

    /**
     * A null result prints as null.
     */
    private static void print(String name, FREObject result) {
        String text = null;
        try {
            // When getAsString throws ClassCastException, the result is read as a Boolean instead.
            text = result == null ? null : result.getAsString();
        } catch (ClassCastException e) {
            text = String.valueOf(result.getAsBool());
        }
        System.out.println("result of " + name + ": " + text);
    }
}
