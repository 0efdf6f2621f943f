/*
 * Plays a card reader against the NFC service through the NfcReader stub: selecting an application
 * id, sending the challenge or maintenance command, reading long responses in parts and completing
 * the protocol. Responses end in a two-byte status word, 90 00 for success and 69 00 for the error
 * these tests expect, with 61 xx meaning xx more bytes can be fetched. Setup logs in and stores
 * the resources, so the front door's id block resolves to resource 01020304.
 */
package fi.oblenex.service.resource.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrelio.spacehub.HostTestCase;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.resource.communication.apdu.Apdu;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.NfcReader;
import stubs.ReactHost;

public class NFCServiceTest extends HostTestCase {

    /**
     * A tag-length-value block: tag 0x01, length 4, then the four id bytes 01 02 03 04.
     */
    private static final byte[] FRONT_DOOR = {0x01, 0x04, 0x01, 0x02, 0x03, 0x04};
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] ERROR = {0x69, 0x00};

    private NfcReader reader;

    @Before
    public void loginAndBind() {
        login(USER, PASSWORD);
        call(callback -> sdk.refreshResourcesAndroid(true, callback));
        reader = new NfcReader();
    }

    @Test
    public void challengeIsAnsweredWithTheValidAccessRecord() {
        assertArrayEquals(OK, reader.select(Apdu.legacyAid));
        // The challenge is answered with the stored access data followed by OK.
        assertArrayEquals(concat(Util.decodeBase64("EBESExQVFhc="), OK), reader.exchange(0x02, 0x01, FRONT_DOOR));
        assertArrayEquals(OK, reader.protocolComplete(new byte[]{0x01}));
        // The completion's result byte appears in the log as 01.
        assertTrue(logged("Protocol complete for 01020304, result 01"));
    }

    @Test
    public void maintenanceDataIsStoredAndTheBlackListStreamsBack() {
        assertArrayEquals(OK, reader.select(Apdu.aidVersion1_4_0));
        // Three more blocks follow the id: tag 0x10 with 12 34, tag 0x11 with 05 and tag 0x12 with
        // 06, reported below as PIN entry data, a PIN delivered and a PIN delivery that failed.
        byte[] blocks = concat(FRONT_DOOR, new byte[]{0x10, 0x02, 0x12, 0x34, 0x11, 0x01, 0x05, 0x12, 0x01, 0x06});
        // The maintenance response carries the black list streamed back, followed by OK.
        assertArrayEquals(concat(Util.decodeBase64("obLD1AAB"), OK), reader.exchange(0x10, 0x00, blocks));
        assertArrayEquals(OK, reader.protocolComplete(new byte[]{0x01}));

        // Reports are posted asynchronously, so each check polls until its post arrives.
        JSONObject blackList = waitForPost("/maintenance/black-list-delivered");
        assertEquals("01020304", blackList.optString("resourceId"));
        assertEquals(3, blackList.optInt("snapshotVersion"));
        assertEquals(Util.encodeBase64(new byte[]{0x12, 0x34}), waitForPost("/maintenance/pin-entry").optString("data"));
        assertEquals("05", waitForPost("/maintenance/pin-delivered").optString("pinId"));
        assertEquals("06", waitForPost("/maintenance/pin-delivery-failed").optString("pinId"));
        // Once delivery has been reported, the stored black-list deliveries for the resource are
        // cleared.
        assertTrue(ReactHost.waitFor(() -> Database.getInstance(host.application).getBlackListDeliveries("01020304").isEmpty() ? true : null));
    }

    @Test
    public void unsupportedAidIsRefused() {
        assertArrayEquals(ERROR, reader.select(Apdu.aidVersion2_0_0));
        // The refusal is logged asynchronously as "Error 273", so the check polls.
        assertTrue(ReactHost.waitFor(() -> logged("Error 273") ? true : null));
    }

    @Test
    public void challengeWithoutValidRecordGetsTheErrorStatus() {
        reader.select(Apdu.legacyAid);
        // An id with no stored resource gets the error status instead of access data.
        assertArrayEquals(ERROR, reader.exchange(0x02, 0x01, new byte[]{0x01, 0x04, 0x09, 0x09, 0x09, 0x09}));
        // A GET RESPONSE (0xC0) afterwards also gets the error, since the failed challenge left
        // nothing to fetch.
        assertArrayEquals(ERROR, reader.transceive(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, 0x00}));
    }

    @Test
    public void longResponseIsReadInBlocksOfTheMtu() throws Exception {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x5A);
        JSONObject record = new JSONObject().put("startTime", "0").put("endTime", "4102444800000").put("resourceType", 0)
                .put("protocolType", 0).put("data", Util.encodeBase64(data));
        Database.getInstance(host.application).replaceResources(new JSONArray().put(new JSONObject()
                .put("resourceId", "AQIDBA==").put("accessRecords", new JSONArray().put(record))));
        reader.select(Apdu.legacyAid);
        // 300 bytes of access data do not fit in one reply, so the challenge answers 61 F0: 240
        // bytes are ready to be fetched.
        assertArrayEquals(new byte[]{0x61, (byte) 0xF0}, reader.transceive(NfcReader.command(0x02, 0x01, 0x00, FRONT_DOOR)));
        byte[] first = reader.transceive(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) 0xF0});
        // 240 data bytes plus a two-byte status word.
        assertEquals(242, first.length);
        // 61 3C says 60 bytes remain, since 240 + 60 = 300.
        assertArrayEquals(new byte[]{0x61, 60}, Arrays.copyOfRange(first, 240, 242));
        // The last 60 bytes end with OK; every byte is 0x5A, so any 60 bytes of data compare
        // equal.
        assertArrayEquals(concat(Arrays.copyOf(data, 60), OK), reader.transceive(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, 60}));
    }

    @Test
    public void disconnectBeforeCompletionIsAnError() {
        reader.select(Apdu.legacyAid);
        reader.deactivate();
        // Deactivating before protocol completion is logged as "Error -13".
        assertTrue(ReactHost.waitFor(() -> logged("Error -13") ? true : null));
    }

    private JSONObject waitForPost(String path) {
        // Returns the first body posted to the path once there is one; null keeps waitFor polling.
        return ReactHost.waitFor(() -> host.server.posted(path).isEmpty() ? null : host.server.posted(path).get(0));
    }

    private static boolean logged(String message) {
        // Matches the exact message against every log Robolectric captured.
        return ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg));
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
