// Stand-in for Expo's React adapter (org.unimodules.adapters.react), which needs React Native's JNI libraries; keeps the packages the app hands it.
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ReactModuleRegistryProvider {
    private final List<Package> packages;

    public ReactModuleRegistryProvider(List<Package> packages, List<?> singletonModules) {
        this.packages = packages;
    }

    public List<Package> getPackages() {
        return packages;
    }
}
