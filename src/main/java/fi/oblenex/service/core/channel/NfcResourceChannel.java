/*
 * Implements the NFC side of the lock protocol by splitting each incoming payload into
 * manufacturer data blocks and taking the lock's id as the hex of its resource-id block. A
 * challenge is answered from the access records stored for that id. A maintenance command saves
 * each pin report to the Database first, then posts its delivery to the ServerHandler thread, and
 * answers with the resource's stored black list. Black-list delivery is recorded by the session's
 * listeners, which read a version from the first block of the following command. The remaining
 * callbacks only log.
 */
package fi.oblenex.service.core.channel;

import android.os.Handler;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.ResourceInfo;
import fi.oblenex.service.core.ResourceSession;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.data.BlackListEntry;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.data.PinDelivery;
import fi.oblenex.service.data.PinEntry;
import fi.oblenex.service.model.AccessRecord;
import fi.oblenex.service.resource.communication.tlv.ManufacturerDataBlock;

import java.nio.ByteBuffer;
import java.util.Date;

import org.json.JSONObject;

/**
 * Answers a lock over NFC. The lock names itself in a block of type 0x01; a challenge is answered
 * with the access record valid now, and maintenance data is stored for delivery to the server
 * while the resource's pending black list streams back.
 */
public class NfcResourceChannel implements ResourceChannel {

    private static final String TAG = "NfcResourceChannel";

    /**
     * Block type codes compared with ManufacturerDataBlock.getType(); onMaintenance skips any
     * block whose type is not one of these.
     */
    private static final int BLOCK_RESOURCE_ID = 0x01;
    private static final int BLOCK_PIN_ENTRY = 0x10;
    private static final int BLOCK_PIN_DELIVERED = 0x11;
    private static final int BLOCK_PIN_DELIVERY_FAILED = 0x12;
    private static final int BLOCK_BLACK_LIST_VERSION = 0x13;

    @Override
    public void onResourceConnected(ResourceInfo resource, String protocolVersion) {
        Util.log(TAG, "Resource connected, APDU protocol " + protocolVersion);
    }

    /**
     * An empty response tells the lock that there is no valid access record.
     */
    @Override
    public ResourceSession onChallenge(byte[] challenge) {
        // The id is read from the challenge's own blocks; the ResourceInfo passed to
        // onResourceConnected is not used here.
        String resourceId = findResourceId(challenge);
        // Util.selectCurrentEntry picks, among the records stored under this hex id, the one to
        // answer with now.
        AccessRecord record = Util.selectCurrentEntry(resourceId, AppState.getAccessRecords(resourceId));
        ResourceSession session = new ResourceSession();
        session.response = (record.getData() == null) ? new byte[0] : record.getData();
        return session;
    }

    @Override
    public ResourceSession onMaintenance(byte mode, byte[] data) {
        // Final so the lambdas posted below can capture it.
        final String resourceId = findResourceId(data);
        final Database database = Database.getInstance(Util.getContext());
        // Server calls are posted to this named handler, so the NFC callback returns without
        // waiting on the network.
        Handler serverHandler = Util.getNamedHandler("ServerHandler");
        Util.log(TAG, "Maintenance " + mode + " from " + resourceId);

        // Each block is handled on its own, so one payload can carry several pin reports.
        for (ManufacturerDataBlock block : ManufacturerDataBlock.parse(data)) {
            if (block.getType() == BLOCK_PIN_ENTRY) {
                final PinEntry pinEntry = new PinEntry();
                pinEntry.setResourceId(resourceId);
                pinEntry.setData(Util.encodeBase64(block.getValue()));
                // A new entry starts as NOT_DELIVERED with NO_STATUS_CODE; AppState.sendPinEntry
                // overwrites both after its attempt.
                pinEntry.setStatus("NOT_DELIVERED");
                pinEntry.setStatusCode("NO_STATUS_CODE");
                pinEntry.setTimestamp(new Date().getTime());
                // Saved before posting, so the entry is in the database whether or not the send
                // succeeds.
                database.savePinEntry(pinEntry);
                serverHandler.post(() -> AppState.sendPinEntry(pinEntry));
            } else if (block.getType() == BLOCK_PIN_DELIVERED || block.getType() == BLOCK_PIN_DELIVERY_FAILED) {
                final PinDelivery pinDelivery = new PinDelivery();
                pinDelivery.setResourceId(resourceId);
                pinDelivery.setPinId(Util.toHex(block.getValue()));
                // For example, a block of type 0x12 gives delivered false, and the next line then
                // picks PIN_DELIVERY_FAILED_ENDPOINT.
                pinDelivery.setDelivered(block.getType() == BLOCK_PIN_DELIVERED);
                database.savePinDelivery(pinDelivery);
                final String endpoint = pinDelivery.isDelivered() ? "PIN_DELIVERED_ENDPOINT" : "PIN_DELIVERY_FAILED_ENDPOINT";
                serverHandler.post(() -> AppState.sendPinDeliveryStatus(pinDelivery, endpoint));
            }
        }

        ResourceSession session = new ResourceSession();
        // The lock gets an empty response when the resource or its blackList object is not stored.
        session.response = new byte[0];
        JSONObject resource = database.getResource(resourceId);
        JSONObject blackList = (resource == null) ? null : resource.optJSONObject("blackList");
        if (blackList != null) {
            session.response = Util.decodeBase64(blackList.optString("data"));
            // Type byte, length byte 4, then the snapshot version as a big-endian int; for version
            // 7 the six bytes are 13 04 00 00 00 07.
            session.continuation.command = ByteBuffer.allocate(6).put((byte) BLOCK_BLACK_LIST_VERSION).put((byte) 4)
                    .putInt(blackList.optInt("snapshotVersion")).array();
            // The lock has read the black list once the reader goes on to its next command.
            session.dataListener = command -> {
                // Reads the first four bytes of the first block's value as a big-endian int, which
                // becomes the version recorded for this resource.
                int version = ByteBuffer.wrap(ManufacturerDataBlock.parse(command).get(0).getValue()).getInt();
                final BlackListEntry entry = new BlackListEntry(resourceId, version);
                database.saveBlackListDelivery(entry);
                serverHandler.post(() -> AppState.sendBlackListDeliveryStatus(entry));
            };
            // The completion callback reuses the same parsing and recording step.
            session.completeListener = session.dataListener;
        }
        return session;
    }

    @Override
    public void onProtocolComplete(byte[] resourceId, byte[] result) {
        Util.log(TAG, "Protocol complete for " + Util.toHex(resourceId) + ", result " + Util.toHex(result));
    }

    @Override
    public void onError(int errorCode, ResourceInfo resource) {
        Util.log(TAG, "Error " + errorCode);
    }

    @Override
    public void onResourceDisconnected(ResourceInfo resource) {
        Util.log(TAG, "Resource disconnected");
    }

    /**
     * Hex of the value of the first block of type 0x01, or null when there is none.
     */
    private static String findResourceId(byte[] data) {
        // The first block of type 0x01 wins; later ones are ignored.
        for (ManufacturerDataBlock block : ManufacturerDataBlock.parse(data)) {
            if (block.getType() == BLOCK_RESOURCE_ID) {
                return Util.toHex(block.getValue());
            }
        }
        return null;
    }
}
