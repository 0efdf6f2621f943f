/*
 * Runs the app's native modules end to end without a device: main runs the JUnit class Run, whose
 * Robolectric runner provides the Android classes. Run starts the React host and the lock first,
 * then takes the two modules from the host. It calls them in a fixed order: sign-in, user,
 * resources, scanning, access, Sentry, then logout. Each result is printed from the Object[] that
 * ReactHost.call returns. The events collected during all of these calls are printed last, before
 * the host stops.
 */
package com.fenrelio.spacehub.example;

import com.facebook.react.bridge.WritableNativeMap;
import com.fenrelio.spacehub.oblenex.RNOblenexSDKManager;
import com.fenrelio.spacehub.sentry.RNFenrelioCustomSentryModule;

import io.sentry.NoOpTransportFactory;
import io.sentry.Sentry;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Lock;
import stubs.ReactHost;

/**
 * Does the React Native host's part, under Robolectric: starts the app with the account server
 * and lock stand-ins, calls the native modules as the JS side does, and prints what each callback
 * and event receives.
 */
public class Example {

  public static void main(String[] args) {
    // Only Run is executed; each failure's stack trace is printed before exiting.
    Result result = JUnitCore.runClasses(Run.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    // The exit status is 0 when every test passed and 1 otherwise, so a script can check it.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static class Run {

    @Test
    public void run() throws Exception {
      ReactHost host = ReactHost.start();
      // The lock is started before any module call, with a MAC address in the same upper-case,
      // colon-separated form that resources report.
      new Lock("AA:BB:CC:DD:EE:01", "EBESExQVFhc=").start();
      RNOblenexSDKManager sdk = host.module("RNOblenexSDKManager");
      RNFenrelioCustomSentryModule sentry = host.module("RNFenrelioCustomSentryModule");

      print("initAndroid", ReactHost.call(sdk::initAndroid));
      // Sign-in comes first; the user, resource, scan and access calls after it run with that
      // session.
      print("authenticate", ReactHost.call(callback -> sdk.authenticate("user@example.com", "user-password", callback)));
      print("isConnected", ReactHost.call(sdk::isConnected));
      print("getCurrentOblenexUser", ReactHost.call(sdk::getCurrentOblenexUser));
      WritableNativeMap user = new WritableNativeMap();
      // Each of the eight profile keys gets a value: city gets "Espoo", email keeps the signed-in
      // address, and the rest get "new " plus the key, for example "new firstName".
      for (String key : new String[]{"city", "country", "email", "firstName", "lastName", "phoneNumber", "streetAddress", "zipCode"}) {
        user.putString(key, key.equals("city") ? "Espoo" : key.equals("email") ? "user@example.com" : "new " + key);
      }
      print("updateCurrentOblenexUser", ReactHost.call(callback -> sdk.updateCurrentOblenexUser(user, callback)));
      // The profile is read again after the update, so the output shows what was stored.
      print("getCurrentOblenexUser", ReactHost.call(sdk::getCurrentOblenexUser));
      print("refreshResourcesAndroid", ReactHost.call(callback -> sdk.refreshResourcesAndroid(true, callback)));
      print("scanForNearbyResourcesAndroid", ReactHost.call(sdk::scanForNearbyResourcesAndroid));
      print("startBackgroundScan", ReactHost.call(sdk::startBackgroundScan));
      print("accessResource", ReactHost.call(callback -> sdk.accessResource("01020304", callback)));

      // Sentry must be initialised before recordCurrentLogcatToSentry. The no-op transport keeps
      // events inside the process.
      Sentry.init(options -> {
        options.setDsn("https://public@sentry.invalid/1");
        options.setTransportFactory(NoOpTransportFactory.getInstance());
      });
      print("recordCurrentLogcatToSentry", ReactHost.call(callback -> sentry.recordCurrentLogcatToSentry(5.0, callback)));
      // The breadcrumb count shows what the logcat recording added to the current scope.
      Sentry.configureScope(scope -> System.out.println("  Sentry breadcrumbs: " + scope.getBreadcrumbs().size()));

      print("logout", ReactHost.call(sdk::logout));
      // isConnected is asked again after logout so the output shows the session ending.
      print("isConnected", ReactHost.call(sdk::isConnected));
      // The events are read only at the end, so they cover every call above in emission order.
      for (Object[] event : host.context.getEmittedEvents()) {
        System.out.println("event " + Arrays.toString(event));
      }
      host.stop();
    }

    private static void print(String method, Object[] callbackArguments) {
      System.out.println(method + " -> " + Arrays.toString(callbackArguments));
    }
  }
}
