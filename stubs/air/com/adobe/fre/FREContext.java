// Stand-in for the Adobe AIR runtime's FREContext (the runtime is the host that loads this extension and no registry
// serves it): the host sets the activity and hears the status events through its listener.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener statusEventListener;
    private Map<String, FREFunction> functions;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** Called by the host with the activity the AIR app runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Called by the host with the listener of the AIR app's status events. */
    public void setStatusEventListener(StatusEventListener listener) {
        statusEventListener = listener;
    }

    /** Called by the host for the AIR app's call of a function by name; like the runtime, it asks for the map once. */
    public FREObject callFunction(String name, FREObject... args) {
        if (functions == null)
            functions = getFunctions();
        return functions.get(name).call(this, args);
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (statusEventListener != null)
            statusEventListener.onStatusEvent(code, level);
    }
}
