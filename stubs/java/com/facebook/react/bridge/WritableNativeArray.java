// Stand-in for React Native's Android bridge (com.facebook.react), which needs React Native's JNI libraries; holds real values so the app's modules run on the JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<ReadableMap> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return values.get(index);
    }

    @Override
    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
