// Stand-in for the Adobe AIR runtime's AndroidActivityWrapper (the runtime is the host that loads this extension and
// no registry serves it): the host reports the AIR activity's state changes and results, which reach the listeners.
package com.adobe.air;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {
    public enum ActivityState { STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    private static final AndroidActivityWrapper wrapper = new AndroidActivityWrapper();
    private final List<StateChangeCallback> stateListeners = new ArrayList<>();
    private final List<ActivityResultCallback> resultListeners = new ArrayList<>();

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return wrapper;
    }

    public void addActivityStateChangeListner(StateChangeCallback callback) {
        stateListeners.add(callback);
    }

    public void addActivityResultListener(ActivityResultCallback callback) {
        resultListeners.add(callback);
    }

    /** Called by the host when the AIR activity's state changes. */
    public void onActivityStateChanged(ActivityState state) {
        for (StateChangeCallback callback : new ArrayList<>(stateListeners))
            callback.onActivityStateChanged(state);
    }

    /** Called by the host with the AIR activity's results. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultCallback callback : new ArrayList<>(resultListeners))
            callback.onActivityResult(requestCode, resultCode, data);
    }
}
