/*
 * Supplies the React Native host with its package list: the SDK bridge, the custom Sentry module
 * and the adapter for Expo's unimodules. The module registry provider is built once, from the
 * generated base package list, and is shared by the host's adapter. getReactNativeHost always
 * returns the same host instance.
 */
package com.fenrelio.spacehub;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.fenrelio.spacehub.generated.BasePackageList;
import com.fenrelio.spacehub.oblenex.RNOblenexSDKPackage;
import com.fenrelio.spacehub.sentry.RNFenrelioCustomSentryPackage;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

import java.util.Arrays;
import java.util.List;

/**
 * The app: hands the React Native host its native packages and Expo's module packages.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * The generated list holds Expo's module packages; the adapter at the end of getPackages exposes
   * them through this provider.
   */
  private final ReactModuleRegistryProvider moduleRegistryProvider =
      new ReactModuleRegistryProvider(new BasePackageList().getPackageList(), null);

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // The order here is the order in which the host registers these packages.
      return Arrays.<ReactPackage>asList(
          new RNOblenexSDKPackage(),
          new RNFenrelioCustomSentryPackage(),
          new ModuleRegistryAdapter(moduleRegistryProvider));
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
