// Stand-in for Expo's React adapter (org.unimodules.adapters.react), which needs React Native's JNI libraries; keeps the packages the app hands it.
package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistryAdapter implements ReactPackage {
    private final ReactModuleRegistryProvider moduleRegistryProvider;

    public ModuleRegistryAdapter(ReactModuleRegistryProvider moduleRegistryProvider) {
        this.moduleRegistryProvider = moduleRegistryProvider;
    }

    public ReactModuleRegistryProvider getModuleRegistryProvider() {
        return moduleRegistryProvider;
    }

    /** Expo's native modules don't run here, so none are created. */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
