/*
 * Checks that maintenance rows the server did not take stay queued in the Database and are sent
 * again after a connectivity-change broadcast. The queues are pin entries, delivered and failed
 * pin deliveries, black-list deliveries, new-resource installations and reservation updates. Each
 * test starts logged in, with the reservation list fetched, and saves rows straight into the
 * database through the helpers. It then steers the server with refuse and reads the request bodies
 * back through posted. Waits go through ReactHost.waitFor with lambdas that return null while the
 * condition is unmet and a value once it holds.
 */
package fi.oblenex.service.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrelio.spacehub.HostTestCase;

import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.data.BlackListEntry;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.data.NewResource;
import fi.oblenex.service.data.PinDelivery;
import fi.oblenex.service.data.PinEntry;
import fi.oblenex.service.data.Reservation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ReactHost;

public class SendUndeliveredMaintenanceDataTest extends HostTestCase {

    /**
     * Resource id given to every saved row; queuedRows counts only rows of this id, except
     * reservation updates.
     */
    private static final String LOCK = "01020304";
    /**
     * The six endpoints the first test refuses and later expects exactly one post on, one per
     * queued row.
     */
    private static final List<String> PATHS = List.of("/maintenance/pin-entry", "/maintenance/pin-delivered",
            "/maintenance/pin-delivery-failed", "/maintenance/black-list-delivered", "/installation/resources",
            "/reservations/release");

    private Database database;

    @Before
    public void loginWithTheReservation() {
        login(USER, PASSWORD);
        // The callback is empty because nothing here uses the result; the first test later reads
        // database.getReservations().get(0), and no row of it is saved by the test itself.
        new ServerClient().getCurrentReservationList(new ServerCallback() {});
        database = Database.getInstance(host.application);
    }

    @Test
    public void rowsTheServerCouldNotTakeAreResentOnConnectivityChange() {
        // Timestamp of now keeps this entry from counting as stuck; the third test shows only an
        // entry about 16 s old is resent.
        PinEntry pinEntry = pinEntry("EjQ=", "NOT_DELIVERED", System.currentTimeMillis());
        PinDelivery delivered = pinDelivery("05", true);
        PinDelivery failed = pinDelivery("06", false);
        BlackListEntry blackList = new BlackListEntry(LOCK, 3);
        database.saveBlackListDelivery(blackList);
        NewResource newResource = new NewResource();
        newResource.setSerialNumber("SN-1");
        newResource.setResourceId("AQIDBA==");
        newResource.setInstallationRequestId(11);
        database.saveNewResource(newResource);

        PATHS.forEach(path -> host.server.refuse(path, 503));
        host.server.refuse("/maintenance/pin-entry", 403);
        AppState.sendPinEntry(pinEntry);
        AppState.sendPinDeliveryStatus(delivered, "PIN_DELIVERED_ENDPOINT");
        AppState.sendPinDeliveryStatus(failed, "PIN_DELIVERY_FAILED_ENDPOINT");
        AppState.sendBlackListDeliveryStatus(blackList);
        // The installation reports its failure as the return value, while the other sends report
        // theirs through logs or the database.
        assertEquals("RESULT_ADD_NEW_RESOURCE_FAILED", AppState.sendNewResourceInstallation(newResource));
        AppState.releaseResourceReservation(7);
        // The wait ends only once the black-list failure is logged, so by then that send has been
        // answered.
        assertTrue(ReactHost.waitFor(() -> logged("RESULT_BLACK_LIST_DELIVERY_FAILED") ? true : null));
        // Six rows are queued: 1 pin entry + 1 delivered pin + 1 failed delivery + 1 black-list +
        // 1 installation + 1 reservation update from the release of 7.
        assertEquals(6, queuedRows());
        assertEquals("NOT_DELIVERED", database.getPinEntries(LOCK).get(0).getStatus());
        assertEquals("403", database.getPinEntries(LOCK).get(0).getStatusCode());

        // Status 0 lifts each refusal, so the resends below can succeed.
        PATHS.forEach(path -> host.server.refuse(path, 0));
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After 900 ms the entry is already marked as scheduled, yet all six rows are still
        // counted. A row is therefore marked before it is sent and removed only after delivery.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertEquals("SCHEDULED_TO_SEND_TO_SERVER", database.getPinEntries(LOCK).get(0).getStatus());
        assertEquals(6, queuedRows());
        assertTrue(ReactHost.waitFor(() -> queuedRows() == 0 ? true : null));
        // Exactly one post per path shows that no row was sent twice, either by the first attempt
        // or by the resend.
        PATHS.forEach(path -> assertEquals(path, 1, host.server.posted(path).size()));
        assertEquals("DELIVERED", database.getReservations().get(0).getUpdateStatus());
    }

    @Test
    public void eachPendingReservationUpdateGoesOnceToTheUpdateEndpoint() throws Exception {
        List<Reservation> updates = new ArrayList<>();
        for (int id : new int[]{7, 8}) {
            // Both updates use LOCK and the undelivered status, so they go to the queue that
            // getUndeliveredReservationUpdates reads.
            updates.add(Reservation.fromJson(new JSONObject().put("id", id).put("resourceId", LOCK)
                    .put("updateStatus", "UNDELIVERED_RESOURCE_RESERVATION_UPDATE")));
        }
        database.replaceReservations(updates);
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Returns the list only once two bodies have arrived; the checks below expect ids 7 then
        // 8, the order of the saved list.
        List<JSONObject> posted = ReactHost.waitFor(() -> host.server.posted("/reservations/update").size() < 2 ? null
                : host.server.posted("/reservations/update"));
        assertEquals(7, posted.get(0).optInt("id"));
        assertEquals(8, posted.get(1).optInt("id"));
        // The queue must also empty, so the rows are removed once the server has answered.
        assertTrue(ReactHost.waitFor(() -> database.getUndeliveredReservationUpdates().isEmpty() ? true : null));
    }

    @Test
    public void entryStuckInScheduledForOver15SecondsIsResent() {
        pinEntry("EjQ=", "SCHEDULED_TO_SEND_TO_SERVER", System.currentTimeMillis());
        // 16000 ms old, just past the 15 s limit in the test name; the other entry has the same
        // status but is fresh.
        pinEntry("VlY=", "SCHEDULED_TO_SEND_TO_SERVER", System.currentTimeMillis() - 16000);
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("VlY=", waitForPost("/maintenance/pin-entry").optString("data"));
        // At the moment the first post is seen, only the old entry has gone out; the fresh one
        // counts as still in flight.
        assertEquals(1, host.server.posted("/maintenance/pin-entry").size());
    }

    @Test
    public void blackListIsMarkedDeliveredOnlyOn200() throws IOException {
        BlackListEntry entry = new BlackListEntry(LOCK, 3);
        database.saveBlackListDelivery(entry);
        host.server.refuse("/maintenance/black-list-delivered", 401);
        assertEquals("RESULT_AUTH_TOKEN_EXPIRED", sendBlackList(entry));
        assertEquals(1, database.getBlackListDeliveries(LOCK).size());
        host.server.refuse("/maintenance/black-list-delivered", 403);
        assertEquals("RESULT_ACCESS_FORBIDDEN", sendBlackList(entry));
        assertEquals(1, database.getBlackListDeliveries(LOCK).size());
        URL cutShort = replyCutShortAfter200();
        // Runs the task directly against the local one-reply server instead of the test server's
        // base URL.
        assertEquals("RESULT_BLACK_LIST_DELIVERY_FAILED", call(callback -> new BlackListDeliveryTask(callback::invoke, entry)
                .execute(cutShort))[0]);
        assertEquals(1, database.getBlackListDeliveries(LOCK).size());
        host.server.refuse("/maintenance/black-list-delivered", 0);
        assertEquals("RESULT_BLACK_LIST_DELIVERY_SUCCESSFUL", sendBlackList(entry));
        assertTrue(database.getBlackListDeliveries(LOCK).isEmpty());
    }

    @Test
    public void withoutAConnectedNetworkNothingIsSent() {
        pinEntry("EjQ=", "NOT_DELIVERED", System.currentTimeMillis());
        ConnectivityManager connectivity = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("NOT_DELIVERED", database.getPinEntries(LOCK).get(0).getStatus());
        assertTrue(host.server.posted("/maintenance/pin-entry").isEmpty());
    }

    private PinEntry pinEntry(String data, String status, long timestamp) {
        PinEntry entry = new PinEntry();
        entry.setResourceId(LOCK);
        entry.setData(data);
        entry.setStatus(status);
        // Starting from NO_STATUS_CODE lets the first test see that a 403 answer overwrote the
        // code.
        entry.setStatusCode("NO_STATUS_CODE");
        entry.setTimestamp(timestamp);
        database.savePinEntry(entry);
        return entry;
    }

    private PinDelivery pinDelivery(String pinId, boolean delivered) {
        PinDelivery delivery = new PinDelivery();
        delivery.setResourceId(LOCK);
        delivery.setPinId(pinId);
        // The flag decides which queue the row lands in: getDeliveredPins when true,
        // getFailedPinDeliveries when false.
        delivery.setDelivered(delivered);
        database.savePinDelivery(delivery);
        return delivery;
    }

    private int queuedRows() {
        // Sum of the six queues that the first test expects to drain to 0.
        return database.getPinEntries(LOCK).size() + database.getDeliveredPins(LOCK).size()
                + database.getFailedPinDeliveries(LOCK).size() + database.getBlackListDeliveries(LOCK).size()
                + database.getUndeliveredInstallations(LOCK).size() + database.getUndeliveredReservationUpdates().size();
    }

    private String sendBlackList(BlackListEntry entry) {
        return (String) call(callback -> {
            try {
                new ServerClient().sendBlackListDeliveryStatus(entry, new ServerCallback() {
                    @Override
                    public String onResult(String result) {
                        callback.invoke(result);
                        return result;
                    }
                });
            } catch (MalformedURLException e) {
                // A bad URL passes its message on as the result, so the calling assertion fails
                // with that message.
                callback.invoke(e.getMessage());
            }
        })[0];
    }

    /**
     * A one-reply server whose 200 reply ends partway through its body.
     */
    private static URL replyCutShortAfter200() throws IOException {
        // Port 0 picks a free port, and a backlog of 1 suits the single connection it accepts.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket socket = server.accept()) {
                // Under HTTP/1.1 chunked encoding, "64" announces a chunk of 0x64 = 100 bytes, but
                // only the 6 bytes {"id": follow.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n{\"id\":".getBytes());
                // Ending the output makes the client hit end of stream partway through the chunk.
                socket.shutdownOutput();
                // Reads the request until the client closes its side; try-with-resources then
                // closes both the socket and the listener.
                socket.getInputStream().readAllBytes();
            } catch (IOException ignored) {
            }
        }).start();
        return new URL("http://127.0.0.1:" + server.getLocalPort() + "/maintenance/black-list-delivered");
    }

    private JSONObject waitForPost(String path) {
        // Gives the first body posted to the path, once any has arrived.
        return ReactHost.waitFor(() -> host.server.posted(path).isEmpty() ? null : host.server.posted(path).get(0));
    }

    private static boolean logged(String message) {
        // Matches the whole log message exactly, not a substring.
        return ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg));
    }
}
