/*
 * Carries out the SDK's operations for the app. Most calls post their work to one named handler
 * thread, which talks to the server through ApiClient, AppState and Database, or to a resource
 * through a GattLink, and then posts the outcome to the main handler. Server requests that only
 * parse a reply go through fetch, which reports -1 on any failure. Access, installation and update
 * work each opens a GattLink, trades writes for notifications on one of the resource's
 * characteristics, and closes the link in a finally block. Background scanning shares
 * resourcesInRange and lastSeen between scan results and lostCheck, which checks them every
 * second.
 */
package fi.oblenex.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fi.oblenex.service.api.client.ApiClient;
import fi.oblenex.service.auth.AuthTokenStore;
import fi.oblenex.service.common.FeatureFlags;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.core.session.SessionException;
import fi.oblenex.service.data.AdminInfoData;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.data.InstallationRequestData;
import fi.oblenex.service.data.NewResource;
import fi.oblenex.service.data.ResourceInstallation;
import fi.oblenex.service.model.AccessRecord;
import fi.oblenex.service.model.UserProfile;
import fi.oblenex.service.resource.communication.tlv.ManufacturerDataBlock;
import fi.oblenex.service.server.communication.AlarmReceiver;
import fi.oblenex.service.server.communication.ServerCallback;
import fi.oblenex.service.server.communication.ServerClient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK: the session with the account server, the user's resources, and access
 * to them over BLE. Server and BLE work runs on the service's own handler thread; every callback
 * is delivered on the main thread.
 */
public class OblenexService {

    private static final String TAG = "OblenexService";

    /**
     * Manifest meta-data naming another server than the one the app passes to connect.
     */
    public static final String API_URL_SETTING = "fi.oblenex.service.API_URL";

    /**
     * The GATT service of a resource. Access data, configuration commands and the identity request
     * are written to their characteristics, and the resource answers with a notification on the
     * same characteristic.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID ACCESS_CHARACTERISTIC_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID IDENTITY_CHARACTERISTIC_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIGURATION_CHARACTERISTIC_UUID = UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb");

    /**
     * scanForResource collects results for this many milliseconds (4 s) before it reports them.
     */
    private static final long SCAN_PERIOD = 4000;
    /**
     * A resource is lost once more than 10000 ms pass without a scan result for it. Because
     * lostCheck runs every 1000 ms, the loss is reported between about 10 and 11 seconds after the
     * last result.
     */
    private static final long RESOURCE_LOST_TIMEOUT = 10000;
    /**
     * Limits both the connect and discovery wait in GattLink.open and each notification wait in
     * exchange. A single access can therefore keep the handler thread busy for about 20 seconds.
     */
    private static final long BLE_TIMEOUT_SECONDS = 10;

    /**
     * Configuration steps in the order they are written to a resource, with the keys of their
     * values in the installation or update data.
     */
    private static final int[] CONFIGURATION_MODES = {
            OblenexInstallationTask.ProgressListener.MODE_KEY_UPDATE,
            OblenexInstallationTask.ProgressListener.MODE_SET_TIME,
            OblenexInstallationTask.ProgressListener.MODE_DESFIRE_CONFIG,
            OblenexInstallationTask.ProgressListener.MODE_BLE_CONFIG,
            OblenexInstallationTask.ProgressListener.MODE_RESOURCE_CONFIG};
    /**
     * Entry i pairs with CONFIGURATION_MODES[i]. processResourceUpdateTask reads request values in
     * this order, so the two arrays must keep the same length and order.
     */
    static final String[] CONFIGURATION_KEYS = {"keyUpdate", "setTime", "desfireConfiguration", "bleConfig", "resourceConfig"};

    public interface ResultCallback {
        void onSuccess();

        void onError(int errorCode);
    }

    public interface OblenexUserCallback {
        void onSuccess(OblenexUser user);

        void onError(int errorCode);
    }

    public interface OblenexResourceListCallback {
        void onSuccess(List<OblenexResource> resources);

        void onError(int errorCode);
    }

    public interface OblenexInstallationRequestListCallback {
        void onSuccess(List<OblenexInstallationRequest> requests);

        void onError(int errorCode);
    }

    public interface OblenexAdminInfoCallback {
        void onSuccess(OblenexAdminInfo adminInfo);

        void onError(int errorCode);
    }

    /**
     * Given with the resources a scan found: selecting one of them accesses it.
     */
    public interface SelectResourceCallback {
        /**
         * An OblenexException thrown here reaches the app that made the selection, for example
         * when Bluetooth is off.
         */
        void onResourceSelected(OblenexResource resource) throws OblenexException;
    }

    public interface BLEResourceCallback {
        void onSelectResource(List<OblenexResource> resources, SelectResourceCallback selectResourceCallback);

        void onResourceNotFound(OblenexResource targetResource);

        void onAccessGranted(OblenexResource targetResource);

        void onAccessDenied(OblenexResource targetResource, int errorCode);

        void onError(OblenexResource targetResource, int errorCode);
    }

    public interface BackgroundScanCallback {
        void onResourceFound(OblenexResource resource);

        void onResourceLost(OblenexResource resource);

        void onError(int errorCode);
    }

    /**
     * A JSONException thrown while parsing makes fetch report -1 instead of success.
     */
    interface JsonParser<T> {
        T parse(String body) throws JSONException;
    }

    /**
     * Set once, under the class lock in getInstance. Until then getSharedInstance returns null.
     */
    private static OblenexService sharedInstance = null;

    private final Context context;
    private final Handler handler;
    /**
     * Copy-on-write lists are iterated over a snapshot, so the scan result and lostCheck loops do
     * not fail when a callback is registered or removed during the loop.
     */
    private final List<BackgroundScanCallback> scanCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Keyed by upper-case MAC address. A resource enters this map when it is reported found, and
     * lostCheck removes it from both maps together.
     */
    private final Map<String, OblenexResource> resourcesInRange = new HashMap<>();
    private final Map<String, Long> lastSeen = new HashMap<>();
    /**
     * Not null exactly while a background scan runs; isBackgroundScanActive and stopBackgroundScan
     * depend on this.
     */
    private ScanCallback backgroundScanner = null;
    private OblenexInstallationTask installationTask = null;
    /**
     * Counts the processInstallationTask calls for the current task and is reset when a different
     * task arrives. For example, a task that fails three times in a row is reported with tries 3.
     */
    private int installationTries = 0;
    private OblenexResourceUpdateTask resourceUpdateTask = null;

    private OblenexService(Context context) {
        this.context = context;
        // Posting to one handler runs server and BLE work one item at a time, so a blocked
        // GattLink exchange delays every later operation.
        this.handler = Util.getNamedHandler("OblenexServiceHandler");
    }

    /**
     * Creates the shared instance on the first call; later calls return it. The licence is not
     * checked by this version.
     */
    public static synchronized OblenexService getInstance(Context context, String licence) throws OblenexException {
        // Only the first call uses its arguments. Later calls return the existing instance even
        // when context is null.
        if (sharedInstance == null) {
            if (context == null) {
                throw new OblenexException("Context is null");
            }
            Util.setContext(context);
            Util.logProtocolVersions();
            // The application context is stored instead of the one passed in, so the service does
            // not keep a shorter-lived context.
            sharedInstance = new OblenexService(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public static OblenexService getSharedInstance() {
        return sharedInstance;
    }

    public static Handler getMainHandler() {
        return Util.getMainHandler();
    }

    /**
     * Takes the config's settings into the feature flags. Keys already set are replaced only
     * when the config says so.
     */
    public void setConfig(OblenexConfig config) {
        Properties properties = config.getProperties();
        for (String key : properties.stringPropertyNames()) {
            // For example, with overwrite off, a key that already has a flag value keeps it, and
            // only keys missing from the flags are added.
            if (config.isOverWrite() || FeatureFlags.getInstance().get(key) == null) {
                FeatureFlags.getInstance().put(key, properties.getProperty(key));
            }
        }
    }

    public boolean isConnected() {
        return AppState.isLoggedIn();
    }

    public void connect(String url, String email, String password, ResultCallback callback) throws OblenexException {
        OblenexCredential credential = new OblenexCredential.Builder(OblenexCredential.TYPE_USERNAME_PASSWORD)
                .setUsername(email).setPassword(password).build();
        connect(url, credential, callback);
    }

    /**
     * Logs in at url, or at the server the API_URL_SETTING meta-data names. On success the user's
     * profile is fetched and the sync alarm is enabled; when that fetch fails, the tokens are
     * cleared, so no session is left.
     */
    public void connect(String url, final OblenexCredential credential, final ResultCallback callback) throws OblenexException {
        String setting = Util.getMetaData(API_URL_SETTING);
        // The manifest meta-data takes precedence over the url argument when it is present.
        final String baseUrl = (setting != null) ? setting : url;
        handler.post(() -> {
            ApiClient.setBaseUrl(baseUrl);
            // When login fails, the profile fetch is skipped and the caller gets -1.
            boolean success = ApiClient.login(credential.getCredential());
            try {
                if (success) {
                    // A failed profile fetch throws SessionException, which undoes the login
                    // below.
                    AppState.getUser(true);
                    AlarmReceiver.enable(context);
                }
            } catch (SessionException e) {
                Util.log(TAG, e.getMessage(), e);
                AuthTokenStore.getInstance(context).clear();
                success = false;
            }
            // The outcome is copied to a final variable so the main-thread lambda can use it.
            final boolean result = success;
            getMainHandler().post(() -> {
                if (result) {
                    callback.onSuccess();
                } else {
                    // Every failure, whether in login or in the profile fetch, is reported with
                    // the same code -1.
                    callback.onError(-1);
                }
            });
        });
    }

    public void disconnect(final ResultCallback callback) throws OblenexException {
        handler.post(() -> {
            // The reply to the logout request is not checked. Local tokens, resources and the
            // alarm are cleared, and onSuccess is called, either way.
            ApiClient.request("POST", "LOGOUT_ENDPOINT", new JSONObject());
            AuthTokenStore.getInstance(context).clear();
            // Replacing the stored resources with an empty array means findResource matches no
            // scan results after logout.
            Database.getInstance(context).replaceResources(new JSONArray());
            AlarmReceiver.disable(context);
            getMainHandler().post(callback::onSuccess);
        });
    }

    public void getOblenexUser(final OblenexUserCallback callback) throws OblenexException {
        handler.post(() -> {
            try {
                // Each call fetches the profile again with getUser(true); a SessionException
                // becomes error -1.
                final OblenexUser user = new OblenexUser(AppState.getUser(true));
                getMainHandler().post(() -> callback.onSuccess(user));
            } catch (SessionException e) {
                Util.log(TAG, e.getMessage(), e);
                getMainHandler().post(() -> callback.onError(-1));
            }
        });
    }

    /**
     * Sends the changed profile; the callback gets the profile as the server stored it.
     */
    public void updateOblenexUser(final OblenexUser user, final OblenexUserCallback callback) throws OblenexException {
        // The reply body is parsed into a new user, so the callback gets the server's copy rather
        // than the object that was sent.
        fetch("PUT", "USER_PROFILE_ENDPOINT", user.getDetails().toJson(),
                body -> new OblenexUser(UserProfile.fromJson(new JSONObject(body))), callback::onSuccess, callback::onError);
    }

    /**
     * With refresh the user's resources are fetched from the server and stored first; without it
     * the stored ones are returned.
     */
    public void getOblenexResourceList(final boolean refresh, final OblenexResourceListCallback callback) throws OblenexException {
        handler.post(() -> {
            // The checks short-circuit. When not logged in, the server is never contacted. Without
            // refresh, synchronize is skipped. A null result from synchronize counts as
            // unavailable and leads to -1.
            boolean available = AppState.isLoggedIn()
                    && (!refresh || new ServerClient().synchronize(new ServerCallback() {}) != null);
            if (!available) {
                getMainHandler().post(() -> callback.onError(-1));
                return;
            }
            final List<OblenexResource> resources = new ArrayList<>();
            for (JSONObject json : Database.getInstance(context).getResources()) {
                // Resources from the list carry RSSI 0 because they come from storage, not from a
                // scan.
                resources.add(new OblenexResource(json, 0));
            }
            getMainHandler().post(() -> callback.onSuccess(resources));
        });
    }

    public void getOblenexInstallationRequests(final OblenexInstallationRequestListCallback callback) throws OblenexException {
        fetch("GET", "INSTALLATION_REQUESTS_ENDPOINT", null, body -> {
            JSONArray json = new JSONArray(body);
            List<OblenexInstallationRequest> requests = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                requests.add(new OblenexInstallationRequest(InstallationRequestData.fromJson(json.getJSONObject(i))));
            }
            return requests;
        }, callback::onSuccess, callback::onError);
    }

    public void getOblenexAdminInfo(final OblenexAdminInfoCallback callback) throws OblenexException {
        fetch("GET", "ADMIN_INFO_ENDPOINT", null, body -> new OblenexAdminInfo(AdminInfoData.fromJson(new JSONObject(body))),
                callback::onSuccess, callback::onError);
    }

    /**
     * Sends one request on the service handler; the parsed 200 body, or an error, reaches the
     * main thread.
     */
    <T> void fetch(final String method, final String endpointName, final JSONObject body, final JsonParser<T> parser,
                   final Consumer<T> onSuccess, final IntConsumer onError) {
        handler.post(() -> {
            // getOkBody yields a body only for a 200 reply. Otherwise reply is null and execution
            // falls through to the error post.
            String reply = ApiClient.getOkBody(ApiClient.request(method, endpointName, body));
            try {
                if (reply != null) {
                    final T result = parser.parse(reply);
                    getMainHandler().post(() -> onSuccess.accept(result));
                    // This return keeps the error post below from also running after a success.
                    return;
                }
            } catch (JSONException e) {
                // A body that does not parse is logged and reported as -1, the same as a failed
                // request.
                Util.log(TAG, e.getMessage(), e);
            }
            getMainHandler().post(() -> onError.accept(-1));
        });
    }

    /**
     * Scans for SCAN_PERIOD ms; the user's resources in range go to onSelectResource, or
     * onResourceNotFound is called when there are none.
     */
    public void scanForResource(final BLEResourceCallback callback) throws OblenexException {
        // getBluetoothAdapter throws before scanning starts when Bluetooth is missing or off.
        final BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
        // Keyed by MAC address, so a resource seen many times appears once, in the order first
        // seen, with the RSSI of its latest result.
        final Map<String, OblenexResource> found = new LinkedHashMap<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                OblenexResource resource = findResource(result);
                if (resource != null) {
                    found.put(resource.getMacAddress(), resource);
                }
            }
        };
        scanner.startScan(scanCallback);
        // The stop and the report both run on the main thread after SCAN_PERIOD, so the callback
        // is called there.
        getMainHandler().postDelayed(() -> {
            scanner.stopScan(scanCallback);
            if (found.isEmpty()) {
                // No resource is given because none of the stored resources was seen.
                callback.onResourceNotFound(null);
            } else {
                // Selecting a resource goes through accessResource with the same callback, so the
                // access outcome reaches the callback that started the scan.
                callback.onSelectResource(new ArrayList<>(found.values()), resource -> accessResource(resource, callback));
            }
        }, SCAN_PERIOD);
    }

    public void accessResource(OblenexResource resource, BLEResourceCallback callback) throws OblenexException {
        // Called only for its checks, so a missing or disabled Bluetooth adapter throws before
        // anything is posted.
        getBluetoothAdapter();
        handler.post(new BleResourceRunnable(this, resource, callback));
    }

    /**
     * Writes the access record valid now to the resource and reports its answer: 01 grants
     * access, 00 followed by a code denies it.
     */
    void accessResourceInternal(final OblenexResource resource, final BLEResourceCallback callback) throws OblenexException {
        String resourceCode = Util.toHex(resource.getResourceId());
        AccessRecord record = Util.selectCurrentEntry(resourceCode, AppState.getAccessRecords(resourceCode));
        // A missing or empty record fails with code -3 before any connection is attempted.
        if (record.getData() == null || record.getData().length == 0) {
            throw new OblenexException("No valid access record for the resource", -3);
        }
        // open fails with -2 when the connection or service discovery does not complete.
        GattLink link = GattLink.open(context, resource.getMacAddress());
        final byte[] answer;
        try {
            answer = link.exchange(ACCESS_CHARACTERISTIC_UUID, record.getData());
        } finally {
            link.close();
        }
        getMainHandler().post(() -> {
            // For example, an answer of {1} grants access, {0, 5} denies it with code 5, and {0}
            // or an empty answer denies it with -1.
            if (answer.length > 0 && answer[0] == 1) {
                callback.onAccessGranted(resource);
            } else {
                callback.onAccessDenied(resource, (answer.length > 1) ? answer[1] : -1);
            }
        });
    }

    /**
     * Adds a callback for the user's resources coming into and going out of range, and starts
     * scanning when none was running. Resources already in range are reported to it at once.
     */
    public void registerBackgroundScanCallback(final BackgroundScanCallback callback) throws OblenexException {
        // Location must be enabled before any scanning; without it the method throws before
        // touching Bluetooth.
        if (!Util.isLocationEnabled()) {
            throw new OblenexException("Device does not have Location service enabled");
        }
        // Only the first registration creates the scanner and starts lostCheck; later
        // registrations only add their callback.
        if (backgroundScanner == null) {
            BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
            backgroundScanner = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    onResourceSeen(result);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    for (BackgroundScanCallback scanCallback : scanCallbacks) {
                        scanCallback.onError(errorCode);
                    }
                }
            };
            scanner.startScan(backgroundScanner);
            // The first check runs after 1000 ms and then reschedules itself.
            getMainHandler().postDelayed(lostCheck, 1000);
        }
        scanCallbacks.add(callback);
        // The new callback is told about resources already in range, so it starts with the same
        // view as the callbacks registered earlier.
        for (final OblenexResource resource : resourcesInRange.values()) {
            getMainHandler().post(() -> callback.onResourceFound(resource));
        }
    }

    /**
     * Scanning stops with the last callback.
     */
    public void unregisterBackgroundScanCallback(BackgroundScanCallback callback) throws OblenexException {
        scanCallbacks.remove(callback);
        // Scanning stops whenever the list becomes empty, even when the removed callback was never
        // registered.
        if (scanCallbacks.isEmpty()) {
            stopBackgroundScan();
        }
    }

    public void startBackgroundScan(BackgroundScanCallback callback) throws OblenexException {
        registerBackgroundScanCallback(callback);
    }

    public void stopBackgroundScan() throws OblenexException {
        // Callbacks are cleared even when no scan is running. No onResourceLost is sent for
        // resources that were in range at the time.
        scanCallbacks.clear();
        if (backgroundScanner != null) {
            getBluetoothAdapter().getBluetoothLeScanner().stopScan(backgroundScanner);
            backgroundScanner = null;
            // Removing the posted check ends the loop that lostCheck keeps by reposting itself.
            getMainHandler().removeCallbacks(lostCheck);
            resourcesInRange.clear();
            lastSeen.clear();
        }
    }

    public boolean isBackgroundScanActive() {
        return backgroundScanner != null;
    }

    private void onResourceSeen(ScanResult result) {
        final OblenexResource resource = findResource(result);
        if (resource == null) {
            return;
        }
        // lastSeen is refreshed on every result, but found is reported only when put returns null,
        // which happens the first time a MAC enters the map.
        lastSeen.put(resource.getMacAddress(), SystemClock.elapsedRealtime());
        if (resourcesInRange.put(resource.getMacAddress(), resource) == null) {
            for (final BackgroundScanCallback callback : scanCallbacks) {
                getMainHandler().post(() -> callback.onResourceFound(resource));
            }
        }
    }

    /**
     * Runs every second while scanning: a resource not seen for RESOURCE_LOST_TIMEOUT ms is lost.
     */
    private final Runnable lostCheck = new Runnable() {
        @Override
        public void run() {
            // Entries are removed through the iterator, so the map can shrink while it is being
            // walked.
            Iterator<Map.Entry<String, Long>> entries = lastSeen.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Long> entry = entries.next();
                // For example, a resource last seen at 1000 ms is lost at 11500 ms (10500 > 10000)
                // but not at 11000 ms, because the comparison is strict.
                if (SystemClock.elapsedRealtime() - entry.getValue() > RESOURCE_LOST_TIMEOUT) {
                    entries.remove();
                    OblenexResource resource = resourcesInRange.remove(entry.getKey());
                    for (BackgroundScanCallback callback : scanCallbacks) {
                        // Called directly, with no extra post, because this runnable already runs
                        // on the main handler.
                        callback.onResourceLost(resource);
                    }
                }
            }
            // Reposting on every run keeps the check going until stopBackgroundScan removes it.
            getMainHandler().postDelayed(this, 1000);
        }
    };

    /**
     * The stored resource whose MAC address sent the scan result, or null.
     */
    private OblenexResource findResource(ScanResult result) {
        // The raw scan record is logged only when scan logging is turned on.
        if (Util.isScanLoggingEnabled()) {
            Util.log(TAG, "Scan result " + result.getDevice().getAddress() + ": " + Util.scanRecordToBase64(result.getScanRecord()));
        }
        // Every scan result walks through all stored resources. The comparison ignores case
        // because getMacAddress returns upper case.
        for (JSONObject json : Database.getInstance(context).getResources()) {
            OblenexResource resource = new OblenexResource(json, result.getRssi());
            if (resource.getMacAddress().equalsIgnoreCase(result.getDevice().getAddress())) {
                return resource;
            }
        }
        return null;
    }

    private static BluetoothAdapter getBluetoothAdapter() throws OblenexException {
        // Checked in order: a device without Bluetooth is reported before a disabled adapter.
        if (!Util.hasBluetooth()) {
            throw new OblenexException("Device does not have Bluetooth");
        }
        if (!Util.isBluetoothEnabled()) {
            throw new OblenexException("Bluetooth is not enabled");
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    public OblenexInstallationTask getInstallationTask() {
        return installationTask;
    }

    /**
     * Registers the resource the task installs with the server and writes the configuration it
     * gets to the resource. A registration the server could not take stays queued for
     * SendUndeliveredMaintenanceData.
     */
    public void processInstallationTask(final OblenexInstallationTask task) throws OblenexException {
        // Tasks are compared by identity, so only the same task object keeps counting tries.
        if (installationTask != task) {
            installationTask = task;
            installationTries = 0;
        }
        installationTries++;
        // The status is set before the work is posted, so a cancel that arrives earlier stops
        // configure at its first check.
        task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_ONGOING);
        final BiConsumer<Integer, Integer> progress = (mode, status) ->
                getMainHandler().post(() -> task.getProgressListener().onProgressChange(task, mode, status));
        handler.post(() -> {
            OblenexInstallationRequest request = task.getOblenexInstallationRequest();
            // The MAC address comes from the task's resource when one is set, and otherwise from
            // the installation request.
            String macAddress = (task.getOblenexResource() != null) ? task.getOblenexResource().getMacAddress() : request.getResourceMacAddress();
            try {
                GattLink link = GattLink.open(context, macAddress);
                try {
                    Database database = Database.getInstance(context);
                    ResourceInstallation installation = database.getInstallation(request.getInstallationRequestId());
                    // A lock registered by an earlier try, or by the resend of a queued registration, is
                    // configured with what the server gave then.
                    if (installation == null) {
                        // The identity is read from the lock only when no stored installation
                        // exists for this request.
                        NewResource newResource = readIdentity(link, request, macAddress);
                        progress.accept(OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION, OblenexInstallationTask.ProgressListener.STATUS_STARTED);
                        // The new resource is stored before the send, so it is kept locally even
                        // when the server does not take it.
                        database.saveNewResource(newResource);
                        String result = AppState.sendNewResourceInstallation(newResource);
                        // Any result that starts with "RESULT_" is treated as a server failure;
                        // every other result counts as success.
                        if (result.startsWith("RESULT_")) {
                            progress.accept(OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION, OblenexInstallationTask.ProgressListener.STATUS_FAILURE);
                            throw new OblenexException(result);
                        }
                        progress.accept(OblenexInstallationTask.ProgressListener.MODE_SERVER_COMMUNICATION, OblenexInstallationTask.ProgressListener.STATUS_SUCCESS);
                        // The installation is read back from the database after the send, and its
                        // values are then written to the lock.
                        installation = database.getInstallation(request.getInstallationRequestId());
                    }
                    // The values are listed in CONFIGURATION_MODES order, since configure pairs
                    // them by index.
                    configure(link, new String[]{installation.getKeyUpdate(), installation.getSetTime(), installation.getDesfireConfiguration(),
                            installation.getBleConfig(), installation.getResourceConfig()}, progress,
                            () -> task.getStatus() == OblenexInstallationTask.STATUS_INSTALLATION_CANCELLED);
                } finally {
                    link.close();
                }
                // The success status is set only after the link is closed and all five steps were
                // taken.
                task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_SUCCESSFUL);
                getMainHandler().post(() -> task.getSuccessCallback().onSuccess(task));
            } catch (OblenexException e) {
                Util.log(TAG, e.getMessage(), e);
                // A cancelled task gets no failure callback, so a cancel ends without any report
                // to the listener.
                if (task.getStatus() != OblenexInstallationTask.STATUS_INSTALLATION_CANCELLED) {
                    task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_FAILED);
                    // The try count is copied now, because a later call could change
                    // installationTries before the main thread runs.
                    final int tries = installationTries;
                    getMainHandler().post(() -> task.getFailureCallback().onFailure(task, tries));
                }
            }
        });
    }

    public void cancelInstallationTask(OblenexInstallationTask task) throws OblenexException {
        // Only the status changes. configure checks it before each step, so a step already being
        // written still runs to its end.
        task.setStatus(OblenexInstallationTask.STATUS_INSTALLATION_CANCELLED);
    }

    /**
     * Reports the outcome of the installation to the server.
     */
    public void finalizeInstallationTask(final OblenexInstallationTask task, final OblenexInstallationTask.OnFinalizedCallback callback) throws OblenexException {
        handler.post(() -> {
            OblenexInstallationRequest request = task.getOblenexInstallationRequest();
            // The result sent to the server depends only on the task's status when this runs.
            boolean success = task.getStatus() == OblenexInstallationTask.STATUS_INSTALLATION_SUCCESSFUL;
            String result = new ServerClient().sendInstallationResult(request.getInstallationRequestId(),
                    request.getResourceSerialNumber(), success, success ? "Installation successful" : "Installation failed");
            // Only this exact reply gives finalization success. callback.onSuccess is called in
            // both cases, and the task's status tells which.
            task.setStatus("RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_SUCCESSFUL".equals(result)
                    ? OblenexInstallationTask.STATUS_FINALIZATION_SUCCESSFUL : OblenexInstallationTask.STATUS_FINALIZATION_FAILED);
            getMainHandler().post(() -> callback.onSuccess(task));
        });
    }

    public OblenexResourceUpdateTask getResourceUpdateTask() {
        return resourceUpdateTask;
    }

    /**
     * Writes the configuration of the update request to the resource.
     */
    public void processResourceUpdateTask(final OblenexResourceUpdateTask task) throws OblenexException {
        // Unlike installation tasks, no try count is kept for updates.
        resourceUpdateTask = task;
        task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_ONGOING);
        final BiConsumer<Integer, Integer> progress = (mode, status) ->
                getMainHandler().post(() -> task.getProgressListener().onProgressChange(task, mode, status));
        handler.post(() -> {
            OblenexResourceUpdateService.ResourceUpdateRequest request = task.getResourceUpdateRequest();
            String macAddress = (task.getOblenexResource() != null) ? task.getOblenexResource().getMacAddress() : request.getResourceMacAddress();
            try {
                GattLink link = GattLink.open(context, macAddress);
                try {
                    String[] values = new String[CONFIGURATION_KEYS.length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = request.getConfiguration(CONFIGURATION_KEYS[i]);
                    }
                    // Values are read by key in CONFIGURATION_KEYS order, which matches the modes
                    // configure writes.
                    configure(link, values, progress, () -> task.getStatus() == OblenexResourceUpdateTask.STATUS_UPDATE_CANCELLED);
                } finally {
                    link.close();
                }
                task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_SUCCESSFUL);
                getMainHandler().post(() -> task.getSuccessCallback().onSuccess(task));
            } catch (OblenexException e) {
                Util.log(TAG, e.getMessage(), e);
                if (task.getStatus() != OblenexResourceUpdateTask.STATUS_UPDATE_CANCELLED) {
                    task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_FAILED);
                    // The failure carries the exception's code, unlike installation, which passes
                    // the try count. Link failures give -2, and a refused step gives the default
                    // -1.
                    getMainHandler().post(() -> task.getFailureCallback().onFailure(task, e.getErrorCode()));
                }
            }
        });
    }

    public void cancelResourceUpdateTask(OblenexResourceUpdateTask task) throws OblenexException {
        task.setStatus(OblenexResourceUpdateTask.STATUS_UPDATE_CANCELLED);
    }

    public void finalizeResourceUpdate(final OblenexResourceUpdateTask task, final OblenexResourceUpdateTask.OnFinalizedCallback callback) throws OblenexException {
        handler.post(() -> {
            boolean success = task.getStatus() == OblenexResourceUpdateTask.STATUS_UPDATE_SUCCESSFUL;
            // The update is identified to the server by its ticket ID.
            String result = new ServerClient().sendResourceUpdateResult(task.getResourceUpdateRequest().getTicketId(), success ? "SUCCESSFUL" : "FAILED");
            // Only this exact reply gives finalization success; the callback is called either way.
            task.setStatus("RESULT_SEND_RESOURCE_UPDATE_STATUS_SUCCESSFUL".equals(result)
                    ? OblenexResourceUpdateTask.STATUS_UPDATE_FINALIZATION_SUCCESSFUL : OblenexResourceUpdateTask.STATUS_UPDATE_FINALIZATION_FAILED);
            getMainHandler().post(() -> callback.onSuccess(task));
        });
    }

    /**
     * The resource answers the identity request with blocks: 01 serial number, 02 firmware
     * info, 03 build hash, 04 protocol version.
     */
    private static NewResource readIdentity(GattLink link, OblenexInstallationRequest request, String macAddress) throws OblenexException {
        NewResource newResource = new NewResource();
        newResource.setInstallationRequestId(request.getInstallationRequestId());
        // The resource ID is stored as Base64, the same form the server uses in resource data.
        newResource.setResourceId(Util.encodeBase64(request.getResourceId()));
        newResource.setMacAddress(macAddress);
        // The identity request is a single zero byte. The answer is parsed into typed blocks.
        for (ManufacturerDataBlock block : ManufacturerDataBlock.parse(link.exchange(IDENTITY_CHARACTERISTIC_UUID, new byte[]{0}))) {
            String text = new String(block.getValue(), StandardCharsets.UTF_8);
            switch (block.getType()) {
                case 0x01:
                    // The serial number keeps its raw bytes as Base64, while the other types are
                    // decoded as UTF-8 text.
                    newResource.setSerialNumber(Util.encodeBase64(block.getValue()));
                    break;
                case 0x02:
                    newResource.setFirmwareInfo(text);
                    break;
                case 0x03:
                    newResource.setBuildHash(text);
                    break;
                case 0x04:
                    newResource.setProtocolVersion(text);
                    // Block types other than these four are ignored.
                    break;
            }
        }
        return newResource;
    }

    /**
     * Writes each configuration step as its mode byte followed by the value; the resource answers
     * 01 when it took it.
     */
    private static void configure(GattLink link, String[] values, BiConsumer<Integer, Integer> progress,
                                  BooleanSupplier cancelled) throws OblenexException {
        for (int i = 0; i < CONFIGURATION_MODES.length; i++) {
            // Cancellation is checked before each step, so steps already written stay on the
            // resource.
            if (cancelled.getAsBoolean()) {
                throw new OblenexException("Cancelled");
            }
            int mode = CONFIGURATION_MODES[i];
            progress.accept(mode, OblenexInstallationTask.ProgressListener.STATUS_STARTED);
            // Each value is stored as Base64 and is decoded to the bytes that are written.
            byte[] value = Util.decodeBase64(values[i]);
            // For example, mode m with a 3-byte value is written as the 4 bytes [m, v0, v1, v2].
            byte[] answer = link.exchange(CONFIGURATION_CHARACTERISTIC_UUID, ByteBuffer.allocate(1 + value.length).put((byte) mode).put(value).array());
            // Only an answer of exactly {1} counts as success; {1, 0} counts as a refusal.
            boolean success = answer.length == 1 && answer[0] == 1;
            progress.accept(mode, success ? OblenexInstallationTask.ProgressListener.STATUS_SUCCESS : OblenexInstallationTask.ProgressListener.STATUS_FAILURE);
            // The first refused step ends the loop, so later steps are not written.
            if (!success) {
                throw new OblenexException("Resource refused configuration step " + mode);
            }
        }
    }

    /**
     * A GATT connection to a resource, used from the service handler: each exchange writes a
     * characteristic and waits for the resource's notification on it.
     */
    private static class GattLink extends BluetoothGattCallback {

        /**
         * Released by service discovery or by any state other than connected. open waits on it for
         * at most BLE_TIMEOUT_SECONDS.
         */
        private final CountDownLatch ready = new CountDownLatch(1);
        /**
         * Notifications are queued as they arrive, and each exchange takes one.
         */
        private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        private BluetoothGatt gatt = null;
        /**
         * True only when discovery succeeded and the resource's service is present; open checks
         * nothing else.
         */
        private boolean discovered = false;

        static GattLink open(Context context, String macAddress) throws OblenexException {
            GattLink link = new GattLink();
            // autoConnect is false, so a connection is attempted directly rather than waiting for
            // the device to appear.
            link.gatt = getBluetoothAdapter().getRemoteDevice(macAddress).connectGatt(context, false, link);
            try {
                // The result of await is not checked. A timeout leaves discovered false, which
                // leads to close and -2 below.
                link.ready.await(BLE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see it.
                Thread.currentThread().interrupt();
            }
            if (!link.discovered) {
                link.close();
                throw new OblenexException("Cannot connect to the resource " + macAddress, -2);
            }
            return link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts as soon as the link connects; open is released only once it
                // finishes.
                gatt.discoverServices();
            } else {
                // A disconnect or a failed connection releases open early, with discovered still
                // false.
                ready.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            discovered = (status == BluetoothGatt.GATT_SUCCESS) && (gatt.getService(SERVICE_UUID) != null);
            ready.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            answers.offer(characteristic.getValue());
        }

        byte[] exchange(UUID characteristicUuid, byte[] value) throws OblenexException {
            BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(characteristicUuid);
            // Notifications are enabled before the write, so that the answer to this write is
            // delivered to the queue.
            gatt.setCharacteristicNotification(characteristic, true);
            characteristic.setValue(value);
            // A write that cannot be started fails at once with -2, without waiting.
            if (!gatt.writeCharacteristic(characteristic)) {
                throw new OblenexException("Cannot write to the resource", -2);
            }
            try {
                // Waits at most BLE_TIMEOUT_SECONDS for the resource's notification.
                byte[] answer = answers.poll(BLE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (answer != null) {
                    return answer;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Both a timeout and an interruption end here with code -2.
            throw new OblenexException("No answer from the resource", -2);
        }

        void close() {
            // Disconnecting and then closing releases the connection and the GATT client.
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Error reports for the service's developers, sent to the server's report endpoint. A report
     * that fails while it is being sent is dropped rather than reported again.
     */
    public static class Debug {

        public static void sendErrorReport(String message, boolean async) {
            Properties report = new Properties();
            report.put("OBLENEX_MESSAGE", message);
            sendErrorReport(report, async);
        }

        public static void sendErrorReport(final Properties report, boolean async) {
            final Handler reportHandler = Util.getNamedHandler("OblenexDebugHandler");
            // A call made on the report thread, such as one caused by a failing send, returns
            // without sending; this applies to both async and sync calls.
            if (Looper.myLooper() == reportHandler.getLooper()) {
                return;
            }
            // Properties is a Map, so its entries become the fields of the JSON body.
            Runnable send = () -> ApiClient.request("POST", "ERROR_REPORT_ENDPOINT", new JSONObject(report));
            if (async) {
                reportHandler.post(send);
            } else {
                // A synchronous report runs on the caller's thread and blocks it until the request
                // ends.
                send.run();
            }
        }
    }
}
