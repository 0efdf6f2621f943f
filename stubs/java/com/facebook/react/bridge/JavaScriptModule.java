// Stand-in for React Native's Android bridge (com.facebook.react), which needs React Native's JNI libraries; holds real values so the app's modules run on the JVM.
package com.facebook.react.bridge;

/** Marker for interfaces whose calls go to the JS side. */
public interface JavaScriptModule {
}
