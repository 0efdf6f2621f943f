// Stand-in for React Native's Android bridge (com.facebook.react), which needs React Native's JNI libraries; holds real values so the app's modules run on the JVM.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    /** The values put so far, by key (the host reads them). */
    HashMap<String, Object> toHashMap();
}
