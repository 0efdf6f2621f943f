/*
 * Registers RNFenrelioCustomSentryModule with React Native. createNativeModules returns a
 * fixed-size list holding one new module per call, and createViewManagers returns an empty list
 * because no native views are offered.
 */
package com.fenrelio.spacehub.sentry;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RNFenrelioCustomSentryPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(
          ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
            new RNFenrelioCustomSentryModule()
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }

}
