// Stand-in for Expo's React adapter (org.unimodules.adapters.react), which needs React Native's JNI libraries; takes the packages the app hands it, whose modules don't run here.
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ReactModuleRegistryProvider {

    public ReactModuleRegistryProvider(List<Package> packages, List<?> singletonModules) {
    }
}
