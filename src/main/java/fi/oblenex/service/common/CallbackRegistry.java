package fi.oblenex.service.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules registered callbacks to be executed on the main thread.
 */
public class CallbackRegistry {
    private static final String TAG = "CallbackRegistry";
    /**
     * Plain HashMap with no locking, so register and schedule calls from different threads are not
     * coordinated here.
     */
    private static Map<String, CallbackAction> callbacks = new HashMap<>();

    /**
     * Registers a callback to be executed for key, replacing any callback already registered for it.
     * A null callback removes the registration.
     *
     * @param key      key used to execute callback
     * @param callback callback to be executed when scheduleCallback is called with key
     */
    public static void registerCallback(String key, CallbackAction callback) {
        if (callback != null) {
            callbacks.put(key, callback);
        } else {
            callbacks.remove(key);
        }
    }

    /**
     * Schedule callback execution on the main thread.
     *
     * @param key used to find and execute callback
     */
    public static void scheduleCallback(String key) {
        CallbackAction callback = callbacks.get(key);
        if (callback != null) {
            Util.log(TAG, "Scheduling callback for " + key);
            // The callback is captured when it is posted. Replacing or removing the registration
            // afterwards does not cancel a post already queued.
            Util.getMainHandler().post(() -> runCallback(callback));
        } else {
            Util.log(TAG, "No callback set for " + key);
        }
    }

    private static void runCallback(CallbackAction callback) {
        // Catching Throwable keeps a failing callback from propagating out of the main looper.
        try {
            callback.execute();
        } catch (Throwable t) {
            Util.log(TAG, "Unhandled exception received: " + t.getMessage(), t);
        }
    }
}
