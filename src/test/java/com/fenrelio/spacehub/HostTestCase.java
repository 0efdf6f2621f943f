/*
 * Gives each test a running ReactHost with the SDK module initialised, plus helpers to log in and
 * to call module methods that answer through a callback.
 */
package com.fenrelio.spacehub;

import static org.junit.Assert.assertArrayEquals;

import com.facebook.react.bridge.Callback;
import com.fenrelio.spacehub.oblenex.RNOblenexSDKManager;

import java.io.IOException;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReactHost;

/**
 * Starts the app under Robolectric with the account server stand-in, as the example does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

  protected static final String USER = "user@example.com";
  protected static final String PASSWORD = "user-password";

  protected ReactHost host;
  protected RNOblenexSDKManager sdk;

  @Before
  public void startHost() throws IOException {
    host = ReactHost.start();
    sdk = host.module("RNOblenexSDKManager");
    // Every test fails here unless initAndroid answers with a null first argument and true.
    assertArrayEquals(new Object[]{null, true}, call(sdk::initAndroid));
  }

  @After
  public void stopHost() {
    host.stop();
  }

  protected void login(String email, String password) {
    assertArrayEquals(new Object[]{null, true}, call(callback -> sdk.authenticate(email, password, callback)));
  }

  /**
   * Module methods report through a Callback; tests compare the argument array that ReactHost.call
   * returns.
   */
  protected static Object[] call(Consumer<Callback> method) {
    return ReactHost.call(method);
  }
}
