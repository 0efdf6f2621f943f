// Stand-in for the React Native host and the phone under Robolectric: it starts the account server stand-in, points the SDK at it, turns Bluetooth and location on, and calls the app's native modules as the JS side does.
package stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import fi.oblenex.service.OblenexService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * One app start: the application Robolectric created from the manifest, a React context and the
 * native modules of MainApplication's packages, by name.
 */
public class ReactHost {

    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(application);
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final AccountServer server;

    private ReactHost(AccountServer server) {
        this.server = server;
        for (NativeModule module : ((ReactApplication) application).getReactNativeHost().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    /**
     * Starts the account server and sets the phone up; the log goes to target/logcat.txt, where
     * the logcat stand-in reads it.
     */
    public static ReactHost start() throws IOException {
        resetProcess();
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.txt"), true);
        AccountServer server = AccountServer.start();
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = Shadow.extract(application.getPackageManager());
        Bundle metaData = new Bundle();
        metaData.putString(OblenexService.API_URL_SETTING, server.getUrl());
        packageManager.getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        setLocationEnabled(true);
        return new ReactHost(server);
    }

    public static void setLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ((ShadowLocationManager) Shadow.extract(locationManager)).setLocationEnabled(enabled);
    }

    public void stop() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    /**
     * Calls a module method with a callback and runs the main looper, 100 ms of clock at a time,
     * until the callback is invoked; returns what it got, or null after 30 s.
     */
    public static Object[] call(Consumer<Callback> method) {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        method.accept(args -> result.compareAndSet(null, args));
        return waitFor(result::get);
    }

    public static <T> T waitFor(java.util.function.Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 30000;
        while (value.get() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return value.get();
    }

    /**
     * A new app process: the SDK's singletons, which outlive Robolectric's application between
     * tests, are dropped.
     */
    private static void resetProcess() {
        try {
            for (String[] field : new String[][]{{"fi.oblenex.service.OblenexService", "sharedInstance"},
                    {"fi.oblenex.service.data.Database", "instance"}, {"fi.oblenex.service.auth.AuthTokenStore", "instance"},
                    {"fi.oblenex.service.common.FeatureFlags", "instance"}, {"fi.oblenex.service.core.session.AppState", "user"}}) {
                Field staticField = Class.forName(field[0]).getDeclaredField(field[1]);
                staticField.setAccessible(true);
                staticField.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
