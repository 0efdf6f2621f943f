/*
 * Hands React Native a single native module, a new RNOblenexSDKManager for each application
 * context it is given.
 */
package com.fenrelio.spacehub.oblenex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers RNOblenexSDKManager with React Native. The package provides no views.
 */
public class RNOblenexSDKPackage implements ReactPackage {

  @Nonnull
  @Override
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    // Each call builds a separate manager bound to the passed context, with its own resource cache
    // and request state.
    return Arrays.<NativeModule>asList(new RNOblenexSDKManager(reactContext));
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return new ArrayList<>();
  }

}
