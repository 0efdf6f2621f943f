/*
 * Checks which native modules the host creates, the Expo package list, and how the Sentry module
 * turns logcat output into breadcrumbs or reports a logcat that can't run.
 */
package com.fenrelio.spacehub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrelio.spacehub.generated.BasePackageList;
import com.fenrelio.spacehub.sentry.RNFenrelioCustomSentryModule;

import expo.modules.application.ApplicationPackage;
import expo.modules.webbrowser.WebBrowserPackage;

import fi.oblenex.service.common.Util;

import io.sentry.Breadcrumb;
import io.sentry.NoOpTransportFactory;
import io.sentry.Sentry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.unimodules.core.interfaces.Package;

public class MainApplicationTest extends HostTestCase {

  private RNFenrelioCustomSentryModule sentry;

  @Before
  public void initSentry() {
    // JUnit runs the superclass @Before first, so host is already started when the module is
    // fetched. The no-op transport keeps events inside the test.
    Sentry.init(options -> {
      options.setDsn("https://public@sentry.invalid/1");
      options.setTransportFactory(NoOpTransportFactory.getInstance());
    });
    sentry = host.module("RNFenrelioCustomSentryModule");
  }

  @After
  public void closeSentry() {
    Sentry.close();
  }

  @Test
  public void hostCreatesTheModulesAndExpoListsItsPackages() {
    assertEquals(Set.of("RNOblenexSDKManager", "RNFenrelioCustomSentryModule"), host.modules.keySet());
    List<Package> expo = new BasePackageList().getPackageList();
    // The exact count and the first and last entries are fixed, so adding, removing or reordering
    // packages fails this test.
    assertEquals(17, expo.size());
    assertTrue(expo.get(0) instanceof ApplicationPackage);
    assertTrue(expo.get(16) instanceof WebBrowserPackage);
  }

  @Test
  public void logcatLinesBecomeBreadcrumbs() {
    Util.log("MainApplicationTest", "line for Sentry");
    assertArrayEquals(new Object[]{null, "logcat is registered"}, call(callback -> sentry.recordCurrentLogcatToSentry(3.0, callback)));
    List<String> messages = new ArrayList<>();
    Sentry.configureScope(scope -> {
      for (Breadcrumb breadcrumb : scope.getBreadcrumbs()) {
        messages.add(breadcrumb.getMessage());
      }
    });
    // The breadcrumb must hold the logged tag and text in exactly this form. The collected list is
    // put into the failure message to show what did arrive.
    assertTrue(messages.toString(), messages.contains("E/MainApplicationTest,SDK 35 Main Thread: line for Sentry"));
  }

  @Test
  public void logcatThatCannotRunIsReported() {
    File logcat = new File("stubs/bin/logcat");
    // Passing false for ownerOnly removes the execute right for everyone. The assertion makes sure
    // the change took effect, since otherwise the failure path would not be reached.
    assertTrue(logcat.setExecutable(false, false));
    try {
      assertArrayEquals(new Object[]{"Unexpected error when trying to record current logcat"},
          call(callback -> sentry.recordCurrentLogcatToSentry(3.0, callback)));
    } finally {
      // The right is restored even when the assertion fails, so later tests can still run logcat.
      logcat.setExecutable(true, false);
    }
  }
}
