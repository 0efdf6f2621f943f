// Stand-in for React Native's Android bridge (com.facebook.react), which needs React Native's JNI libraries; holds real values so the app's modules run on the JVM.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
