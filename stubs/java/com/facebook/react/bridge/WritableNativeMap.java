// Stand-in for React Native's Android bridge (com.facebook.react), which needs React Native's JNI libraries; holds real values so the app's modules run on the JVM.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    public int getInt(String name) {
        return (Integer) values.get(name);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
