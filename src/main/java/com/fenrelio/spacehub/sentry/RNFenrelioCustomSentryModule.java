/*
 * Exposes one JavaScript-callable method that copies this process's most recent logcat lines into
 * the current Sentry scope as breadcrumbs, so later events from that scope carry them. It runs
 * logcat as a child process, reads its output line by line, and reports the outcome through an
 * error-first callback.
 */
package com.fenrelio.spacehub.sentry;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RNFenrelioCustomSentryModule extends ReactContextBaseJavaModule {
  @ReactMethod
  public void recordCurrentLogcatToSentry(Double numberOfLogs, Callback callback) {
    Sentry.configureScope(scope -> {
      java.lang.Process process = null;
      try {
        String pidQuery = String.valueOf(android.os.Process.myPid());
        String numberOfLogsQuery = String.valueOf(numberOfLogs.intValue());
        process = Runtime.getRuntime().exec("logcat -t " + numberOfLogsQuery + " --pid " + pidQuery + " *:I");
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        String line;

        while ((line = bufferedReader.readLine()) != null) {
          // Each output line becomes one DEBUG breadcrumb. Lines added before an IOException stay
          // in the scope even though the error callback then runs.
          Breadcrumb breadcrumb = new Breadcrumb();
          breadcrumb.setMessage(line);
          breadcrumb.setType("LOGCAT");
          breadcrumb.setCategory("Oblenex");
          breadcrumb.setLevel(SentryLevel.DEBUG);
          scope.addBreadcrumb(breadcrumb);
        }

        // Success fills the error slot with null and puts the message second, while failure passes
        // only the error string.
        callback.invoke(null, "logcat is registered");
      } catch (IOException e) {
        e.printStackTrace();
        callback.invoke("Unexpected error when trying to record current logcat");
      } finally {
        // Destroying the process also closes the pipe the reader reads.
        if (process != null) {
          process.destroy();
        }
      }
    });
  }

  @Override
  public String getName() {
    return "RNFenrelioCustomSentryModule";
  }
}
