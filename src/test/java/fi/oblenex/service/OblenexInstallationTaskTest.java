/*
 * Drives installer flows of the service against the stub account server and simulated locks:
 * fetching installation requests, installing a lock step by step, finalizing and reporting
 * results, refusing a serial already in use, cancelling, resource updates and admin info. Each
 * installation test builds an Outcome whose callbacks record progress as "mode:status" strings,
 * the task passed to success and the try count passed to failure, and then polls those references.
 * lock() programs the simulated lock with the value it expects for each configuration mode, by
 * default the server's value for SERIAL, so passing a different value makes that step be refused.
 * A task can be installed again after a failure, and after a successful install it is finalized to
 * post the result.
 */
package fi.oblenex.service;

import static fi.oblenex.service.OblenexInstallationTask.ProgressListener.MODE_BLE_CONFIG;
import static fi.oblenex.service.OblenexInstallationTask.ProgressListener.MODE_DESFIRE_CONFIG;
import static fi.oblenex.service.OblenexInstallationTask.ProgressListener.MODE_KEY_UPDATE;
import static fi.oblenex.service.OblenexInstallationTask.ProgressListener.MODE_RESOURCE_CONFIG;
import static fi.oblenex.service.OblenexInstallationTask.ProgressListener.MODE_SET_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenrelio.spacehub.HostTestCase;

import fi.oblenex.service.OblenexResourceUpdateService.ResourceUpdateRequest;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.data.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubs.AccountServer;
import stubs.Lock;
import stubs.ReactHost;

public class OblenexInstallationTaskTest extends HostTestCase {

    private static final String LOCK = "AA:BB:CC:DD:EE:02";
    private static final String SERIAL = "CgsMDQ==";
    /**
     * MODES and FIELDS are parallel: index i pairs a configuration mode with the server field that
     * holds its value.
     */
    private static final int[] MODES = {MODE_KEY_UPDATE, MODE_SET_TIME, MODE_DESFIRE_CONFIG, MODE_BLE_CONFIG, MODE_RESOURCE_CONFIG};
    private static final String[] FIELDS = {"keyUpdate", "setTime", "desfireConfiguration", "bleConfig", "resourceConfig"};
    /** "mode:status": the server step (7), then each configuration step. */
    private static final List<String> STEPS = List.of("7:1", "7:2", "2:1", "2:2", "3:1", "3:2", "4:1", "4:2", "5:1", "5:2", "6:1", "6:2");

    private OblenexService service;

    @Before
    public void loginAsInstaller() {
        login("installer@example.com", "installer-password");
        // Taken after login, the same shared instance every Outcome builds its task from.
        service = OblenexService.getSharedInstance();
    }

    @Test
    public void requestedLockIsInstalledAndTheResultReported() throws Exception {
        OblenexInstallationRequest request = requests().get(0);
        // The first of the two fetched requests has id 11; the second, used below, has id 12.
        assertEquals(11, request.getInstallationRequestId());
        lock(LOCK);
        // A null resource leaves the task without a resource up front, unlike the second request
        // in the taken-serial test.
        Outcome outcome = new Outcome(request, null);

        outcome.task.install();
        // install completes asynchronously; the test polls until the success callback has received
        // this very task.
        assertSame(outcome.task, ReactHost.waitFor(outcome.success::get));
        assertEquals(OblenexInstallationTask.STATUS_INSTALLATION_SUCCESSFUL, outcome.task.getStatus());
        // All twelve entries in order: the server step (mode 7), then modes 2 to 6, each with
        // status 1 followed by status 2.
        assertEquals(STEPS, outcome.progress);
        // The lock's serial reaches the server when the resource is posted during install.
        assertEquals(SERIAL, host.server.posted("/installation/resources").get(0).optString("serialnumber"));
        // After install but before finalize, the stored installation 11 is still PENDING.
        assertEquals("PENDING", Database.getInstance(host.application).getInstallation(11).getStatus());

        AtomicReference<OblenexInstallationTask> finalized = new AtomicReference<>();
        outcome.task.finalize(finalized::set);
        assertSame(outcome.task, ReactHost.waitFor(finalized::get));
        assertEquals(OblenexInstallationTask.STATUS_FINALIZATION_SUCCESSFUL, outcome.task.getStatus());
        // Finalizing posts the result with the request id, the serial and success true.
        JSONObject result = host.server.posted("/installation/result").get(0);
        assertEquals(11, result.optInt("installationRequestId"));
        assertEquals(SERIAL, result.optString("serialnumber"));
        assertTrue(result.optBoolean("success"));
    }

    @Test
    public void refusedConfigurationFailsTheInstallationUntilRetried() throws Exception {
        // "AAAA" replaces only the first mode's expected value, so the first configuration step is
        // refused (status 3) and the install stops there with one try reported.
        lock(LOCK, "AAAA");
        Outcome outcome = new Outcome(requests().get(0), null);

        outcome.task.install();
        assertEquals(1, (int) ReactHost.waitFor(outcome.failureTries::get));
        assertEquals(OblenexInstallationTask.STATUS_INSTALLATION_FAILED, outcome.task.getStatus());
        assertEquals(List.of("7:1", "7:2", "2:1", "2:3"), outcome.progress);

        // Reprogramming the lock with the server's values and installing the same task again
        // succeeds.
        lock(LOCK);
        outcome.progress.clear();
        outcome.task.install();
        assertSame(outcome.task, ReactHost.waitFor(outcome.success::get));
        // The retry's progress starts at the configuration steps, so the server step that already
        // succeeded is not repeated.
        assertEquals(STEPS.subList(2, STEPS.size()), outcome.progress);
    }

    @Test
    public void cancelledInstallationWritesNoConfiguration() throws Exception {
        lock(LOCK);
        Outcome outcome = new Outcome(requests().get(0), null);
        CountDownLatch paused = new CountDownLatch(1);
        // The posted wait holds the service's named handler thread, so the task's queued work
        // cannot run while the status is read and cancel is called.
        onServiceThread(() -> await(paused));
        int statusOnInstall;
        try {
            outcome.task.install();
            statusOnInstall = outcome.task.getStatus();
            outcome.task.cancel();
        } finally {
            // Released in finally so the handler thread is not left blocked for the full thirty
            // seconds if install or cancel throws.
            paused.countDown();
        }
        CountDownLatch done = new CountDownLatch(1);
        // Once this runnable runs, everything posted to the handler before it has run too; idling
        // the main looper then delivers any callbacks that were posted.
        onServiceThread(done::countDown);
        assertTrue(await(done));
        ShadowLooper.idleMainLooper();

        assertEquals(OblenexInstallationTask.STATUS_INSTALLATION_ONGOING, statusOnInstall);
        assertEquals(OblenexInstallationTask.STATUS_INSTALLATION_CANCELLED, outcome.task.getStatus());
        // Only server-step progress may appear; no configuration step was started after
        // cancelling.
        assertTrue(outcome.progress.stream().allMatch(step -> step.startsWith("7:")));
        assertNull(outcome.success.get());
        assertNull(outcome.failureTries.get());
    }

    @Test
    public void lockWhoseSerialIsTakenIsRefusedForAnotherRequest() throws Exception {
        List<OblenexInstallationRequest> requests = requests();
        lock(LOCK);
        Outcome first = new Outcome(requests.get(0), null);
        first.task.install();
        assertSame(first.task, ReactHost.waitFor(first.success::get));

        // The second request is given a resource at the first lock's address, whose serial is
        // already installed, so the server step itself fails (7:3) and nothing is stored for
        // request 12.
        Outcome second = new Outcome(requests.get(1), new OblenexResource(new JSONObject().put("macAddress", LOCK), 0));
        second.task.install();
        assertEquals(1, (int) ReactHost.waitFor(second.failureTries::get));
        assertEquals(OblenexInstallationTask.STATUS_INSTALLATION_FAILED, second.task.getStatus());
        assertEquals(List.of("7:1", "7:3"), second.progress);
        assertNull(Database.getInstance(host.application).getInstallation(12));
    }

    @Test
    public void resourceUpdateIsWrittenAndItsResultReported() throws Exception {
        Updates requests = new Updates();
        new OblenexResourceUpdateService(service).getResourceUpdateRequests(requests);
        ResourceUpdateRequest request = ReactHost.waitFor(requests::get).get(0);
        // Five values cover all five MODES, so none of the expected values come from the server's
        // installation values.
        lock(request.getResourceMacAddress(), "ISIjJA==", "MTIz", "QUJDRA==", "YWJj", "UVI=");
        AtomicReference<OblenexResourceUpdateTask> updated = new AtomicReference<>();
        OblenexResourceUpdateTask task = new OblenexResourceUpdateTask.Builder(request).setOnSuccessCallback(updated::set).build(service);

        task.update();
        assertSame(task, ReactHost.waitFor(updated::get));
        AtomicReference<OblenexResourceUpdateTask> finalized = new AtomicReference<>();
        task.finalize(finalized::set);
        ReactHost.waitFor(finalized::get);
        assertEquals(OblenexResourceUpdateTask.STATUS_UPDATE_FINALIZATION_SUCCESSFUL, task.getStatus());
        JSONObject result = host.server.posted("/resource-updates/result").get(0);
        assertEquals(21, result.optInt("ticketId"));
        assertEquals("SUCCESSFUL", result.optString("status"));
    }

    @Test
    public void adminInfoIsFetched() throws Exception {
        AdminInfo info = new AdminInfo();
        service.getOblenexAdminInfo(info);
        // The account name comes from the server's admin info for the installer.
        assertEquals("Example Installations", ReactHost.waitFor(info::get).getAccountName());
    }

    private List<OblenexInstallationRequest> requests() throws Exception {
        Requests requests = new Requests();
        service.getOblenexInstallationRequests(requests);
        // The stub server holds exactly two installation requests for the installer; the tests
        // rely on both.
        assertEquals(2, ReactHost.waitFor(requests::get).size());
        return requests.get();
    }

    /** Starts a lock with serial 0A0B0C0D that takes these values, then the server's, for MODES. */
    private static void lock(String macAddress, String... values) {
        // The identity bytes give the serial that the server later receives as SERIAL; the version
        // strings are whatever the lock reports about itself.
        Lock lock = new Lock(macAddress, "AA==").setIdentity(new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, "1.2.3", "abc123", "2");
        for (int i = 0; i < MODES.length; i++) {
            // Takes value i from the arguments when one is given, otherwise the account server's
            // installation value for FIELDS[i] and SERIAL, so lock(LOCK) expects exactly what the
            // server hands out.
            lock.expectConfiguration(MODES[i], i < values.length ? values[i] : AccountServer.installValue(FIELDS[i], SERIAL));
        }
        lock.start();
    }

    private static void onServiceThread(Runnable runnable) {
        Util.getNamedHandler("OblenexServiceHandler").post(runnable);
    }

    private static boolean await(CountDownLatch latch) {
        try {
            // Returns false on timeout or interruption instead of throwing, so callers can assert
            // on the result.
            return latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** What a fetch's callback got on the main looper. */
    private static class Got<T> extends AtomicReference<T> {
        /**
         * Stores the fetched value; onError ignores the code, so a failed fetch leaves the
         * reference null and waitFor keeps polling.
         */
        public void onSuccess(T value) {
            set(value);
        }

        public void onError(int errorCode) {
        }
    }

    /**
     * Binds Got to a service callback interface whose success and error methods Got already
     * supplies.
     */
    private static final class Requests extends Got<List<OblenexInstallationRequest>>
            implements OblenexService.OblenexInstallationRequestListCallback {
    }

    private static final class Updates extends Got<List<ResourceUpdateRequest>>
            implements OblenexResourceUpdateService.ResourceUpdateRequestListCallback {
    }

    private static final class AdminInfo extends Got<OblenexAdminInfo> implements OblenexService.OblenexAdminInfoCallback {
    }

    /** A task for the request, and what its callbacks got on the main looper. */
    private static final class Outcome {
        /**
         * The task the success callback got, or null while none has arrived.
         */
        final AtomicReference<OblenexInstallationTask> success = new AtomicReference<>();
        /**
         * The try count the failure callback got, or null while none has arrived.
         */
        final AtomicReference<Integer> failureTries = new AtomicReference<>();
        final List<String> progress = new ArrayList<>();
        final OblenexInstallationTask task;

        Outcome(OblenexInstallationRequest request, OblenexResource resource) {
            // Each progress report becomes a "mode:status" string appended in arrival order, which
            // the tests compare against STEPS.
            task = new OblenexInstallationTask.Builder(request).setOblenexResource(resource)
                    .setProgressListener((t, mode, status) -> progress.add(mode + ":" + status))
                    .setOnSuccessCallback(success::set)
                    .setOnFailureCallback((t, tries) -> failureTries.set(tries))
                    .build(OblenexService.getSharedInstance());
        }
    }
}
