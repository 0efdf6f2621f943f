/*
 * Drives login, logout, profile editing, token refresh, OAuth2 connection and diagnostics through
 * the SDK module and OblenexService. Results are checked against AppState, the token store, the
 * database, the alarm receiver's enabled state and the bodies host.server received.
 */
package com.fenrelio.spacehub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.WritableNativeMap;

import fi.oblenex.service.OblenexConfig;
import fi.oblenex.service.OblenexCredential;
import fi.oblenex.service.OblenexService;
import fi.oblenex.service.auth.AuthTokenStore;
import fi.oblenex.service.common.FeatureFlags;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.server.communication.AlarmReceiver;

import java.util.Map;

import org.junit.Test;

import stubs.ReactHost;

public class SessionTest extends HostTestCase {

  @Test
  public void authenticateLogsInAndEnablesTheSyncAlarm() throws Exception {
    assertArrayEquals(new Object[]{null, false}, call(sdk::isConnected));
    login(USER, PASSWORD);
    assertArrayEquals(new Object[]{null, true}, call(sdk::isConnected));
    assertEquals("ROLE_USER", AppState.getUser(false).getRole());
    assertTrue(AppState.getTokenExpiry().getTime() > System.currentTimeMillis());
    // A successful login enables the AlarmReceiver component, and logoutClearsTheSession checks
    // that logout disables it again.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alarmReceiverState());
  }

  @Test
  public void failedLoginLeavesNoSession() {
    assertArrayEquals(new Object[]{null, false}, call(callback -> sdk.authenticate(USER, "wrong", callback)));
    assertArrayEquals(new Object[]{null, false}, call(sdk::isConnected));
    // Even with the right password, login must fail once host.server refuses /user/profile with
    // 500, so a session needs the profile request as well as the credentials.
    host.server.refuse("/user/profile", 500);
    assertArrayEquals(new Object[]{null, false}, call(callback -> sdk.authenticate(USER, PASSWORD, callback)));
    assertArrayEquals(new Object[]{null, false}, call(sdk::isConnected));
  }

  @Test
  public void logoutClearsTheSession() {
    login(USER, PASSWORD);
    // Resources are loaded and a background scan is started first, so the checks below show that
    // logout clears them, not that they were never set.
    call(callback -> sdk.refreshResourcesAndroid(true, callback));
    assertArrayEquals(new Object[]{null, "STARTED"}, call(sdk::startBackgroundScan));
    assertArrayEquals(new Object[]{null, true}, call(sdk::logout));
    assertArrayEquals(new Object[]{null, false}, call(sdk::isConnected));
    // After logout the token store returns this result code instead of a token.
    assertEquals("RESULT_AUTH_TOKEN_NOT_AVAILABLE", AuthTokenStore.getInstance(host.application).getAuthToken());
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alarmReceiverState());
    assertFalse(OblenexService.getSharedInstance().isBackgroundScanActive());
    assertTrue(Database.getInstance(host.application).getResources().isEmpty());
  }

  @Test
  public void userProfileIsReadAndUpdated() {
    login(USER, PASSWORD);
    Map<String, Object> user = profile();
    assertEquals(8, user.size());
    assertEquals("Käyttäjä", user.get("lastName"));

    WritableNativeMap changed = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : user.entrySet()) {
      // Each value is cast to String, so a value of any other type in the profile map would fail
      // the test with a ClassCastException.
      changed.putString(entry.getKey(), (String) entry.getValue());
    }
    changed.putString("city", "Espoo");
    assertArrayEquals(new Object[]{null, true}, call(callback -> sdk.updateCurrentOblenexUser(changed, callback)));
    assertEquals("Espoo", profile().get("city"));
    // The change must show up both in the profile read back and in the first body posted to
    // /user/profile.
    assertEquals("Espoo", host.server.posted("/user/profile").get(0).optString("city"));
  }

  @Test
  public void expiredTokenIsRefreshedAndTheRequestRetried() {
    login(USER, PASSWORD);
    String token = AuthTokenStore.getInstance(host.application).getAuthToken();
    // The profile call below succeeds only if the expired token is refreshed and the request is
    // retried. The stored token must then differ from the one captured before.
    host.server.expireTokens();
    assertEquals("Ulla", profile().get("firstName"));
    assertFalse(token.equals(AuthTokenStore.getInstance(host.application).getAuthToken()));
  }

  @Test
  public void oauth2CredentialLogsIn() throws Exception {
    OblenexCredential credential = new OblenexCredential.Builder(OblenexCredential.TYPE_OAUTH2_AUTH_TOKEN)
        .setAuthenticationDomain("example").setAuthenticationToken("oauth2-user-token").build();
    Object[] result = ReactHost.call(callback -> connect(credential, callback));
    assertArrayEquals(new Object[]{"connected"}, result);
    assertEquals("ROLE_USER", AppState.getUser(false).getRole());
  }

  @Test
  public void diagnosticsReportNonOkReplies() {
    OblenexService service = OblenexService.getSharedInstance();
    service.setConfig(new OblenexConfig.Builder().set(OblenexConfig.DIAGNOSTICS_ENABLED, "true").build());
    // Setting the flag to false after true leaves it enabled, and the assertion below requires
    // that.
    service.setConfig(new OblenexConfig.Builder().set(OblenexConfig.DIAGNOSTICS_ENABLED, "false").build());
    assertTrue(FeatureFlags.getInstance().isEnabled(OblenexConfig.DIAGNOSTICS_ENABLED));

    login(USER, PASSWORD);
    host.server.refuse("/resources", 500);
    assertArrayEquals(new Object[]{"Something went wrong when refreshing the resources"},
        call(callback -> sdk.refreshResourcesAndroid(true, callback)));
    // The report is read through waitFor, and the lambda gives null until a report has been
    // posted, so the check doesn't depend on when it arrives.
    assertEquals("500", ReactHost.waitFor(() -> host.server.posted("/diagnostics/error-report").isEmpty() ? null
        : host.server.posted("/diagnostics/error-report").get(0).optString("OBLENEX_SERVER_STATUS_CODE")));
  }

  private Map<String, Object> profile() {
    Object[] result = call(sdk::getCurrentOblenexUser);
    // A non-null first argument means no profile came back, so the test fails here before it casts
    // the second argument.
    assertEquals(null, result[0]);
    return ((WritableNativeMap) result[1]).toHashMap();
  }

  private int alarmReceiverState() {
    // Reads the component's enabled setting from the package manager: enabled after login,
    // disabled after logout.
    return host.application.getPackageManager().getComponentEnabledSetting(new ComponentName(host.application, AlarmReceiver.class));
  }

  /**
   * Adapts OblenexService.ResultCallback to a React Callback, so the test sees "connected",
   * "error" with the code, or the message of an exception thrown by connect.
   */
  private void connect(OblenexCredential credential, com.facebook.react.bridge.Callback callback) {
    try {
      OblenexService.getSharedInstance().connect("https://unused.invalid", credential, new OblenexService.ResultCallback() {
        @Override
        public void onSuccess() {
          callback.invoke("connected");
        }

        @Override
        public void onError(int errorCode) {
          callback.invoke("error", errorCode);
        }
      });
    } catch (Exception e) {
      callback.invoke(e.getMessage());
    }
  }
}
