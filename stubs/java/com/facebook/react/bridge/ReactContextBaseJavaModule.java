// Stand-in for React Native's Android bridge (com.facebook.react), which needs React Native's JNI libraries; holds real values so the app's modules run on the JVM.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule() {
    }

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public abstract String getName();
}
