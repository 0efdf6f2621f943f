/*
 * Keeps the state of one APDU exchange, and handleCommand dispatches on INS. SELECT picks the
 * protocol version and reports the connection. CHALLENGE and MAINTENANCE collect payloads that may
 * be split over several commands (P2 1 means more follows, P2 0 means last), pass the data to the
 * ResourceChannel, and wrap its response in an ApduResponseStream. GET_RESPONSE then drains that
 * stream, and PROTOCOL_COMPLETE hands over the captured challenge data. busy marks an exchange
 * that has ended or failed, and cancelled limits notifyError to one report until setCancelled
 * clears it.
 */
package fi.oblenex.service.resource.communication.apdu;

import android.os.Handler;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.ResourceInfo;
import fi.oblenex.service.core.ResourceSession;
import fi.oblenex.service.core.channel.ResourceChannel;
import fi.oblenex.service.core.registry.ComponentLocator;
import fi.oblenex.service.core.registry.ComponentRegistry;
import fi.oblenex.service.resource.communication.tlv.ApduResponseStream;
import fi.oblenex.service.resource.communication.tlv.ManufacturerDataBlock;
import fi.oblenex.service.resource.communication.tlv.ManufacturerDataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ApduHandler {
    public final String logTag = "ApduHandler";

    private ResourceChannel communicator;
    /**
     * Collects a split payload across commands and is null between messages; CHALLENGE with P1 0
     * and MAINTENANCE share it.
     */
    private ByteArrayOutputStream responseBuffer;
    /**
     * Created by CHALLENGE or MAINTENANCE and read chunk by chunk by GET_RESPONSE.
     */
    private ApduResponseStream responseStream;
    /**
     * Value of the last type 0x01 block in the challenge data, handed to onProtocolComplete;
     * SELECT and completion clear it.
     */
    private byte[] pendingData;
    private ResourceInfo selectedResource;
    private String protocolVersion;
    /**
     * True when the selected version is neither "1.3.0" nor "1.4.0", which includes a null
     * version.
     */
    private boolean nonStandardVersion;
    /**
     * NFCService reads this to decide whether to arm its idle timeout. Errors, completion and an
     * empty challenge response set it; SELECT clears it.
     */
    private boolean busy;
    /**
     * Set by MAINTENANCE and cleared by SELECT, CHALLENGE and PROTOCOL_COMPLETE; GET_RESPONSE and
     * PROTOCOL_COMPLETE deliver pendingPayload only while it is set.
     */
    private boolean maintenanceActive;
    /**
     * True only when built with a non-null ResourceInfo; it is passed to each ApduResponseStream.
     */
    private boolean secureChannel;
    private int mtu;

    /**
     * While true, notifyError does nothing. Only setCancelled sets it back to false.
     */
    private boolean cancelled;

    /**
     * Session returned by the channel for the last CHALLENGE or MAINTENANCE; its listeners receive
     * pendingPayload.
     */
    private ResourceSession currentResult;

    /**
     * Filled by the response stream's callback during MAINTENANCE, and delivered and cleared by
     * the next command that checks it.
     */
    private byte[] pendingPayload;

    private Handler mainHandler;
    private Runnable timeoutRunnable;

    public ApduHandler() {
        communicator = null;
        responseBuffer = null;
        responseStream = null;
        pendingData = null;
        selectedResource = null;
        busy = false;
        maintenanceActive = false;
        secureChannel = false;
        cancelled = false;
        currentResult = null;
        pendingPayload = null;
        mainHandler = null;
        timeoutRunnable = null;
        mtu = 240;
        protocolVersion = null;
        nonStandardVersion = false;

        mainHandler = Util.getMainHandler();
        // Both callbacks and error reports for this handler go through this channel.
        communicator = ((ComponentRegistry) ComponentLocator.getInstance()).getResourceChannel();

    }

    public boolean isNonStandardVersion() {
        return nonStandardVersion;
    }

    public ApduHandler(ResourceInfo resourceInfo) {
        this();

        selectedResource = resourceInfo;
        secureChannel = resourceInfo != null;
    }

    /**
     * A statusError result reports error -4, but only while the exchange is not already busy.
     * Example: an unsupported SELECT has already reported 273 and set busy, so no -4 follows.
     */
    public byte[] processApdu(byte[] apdu) {
        byte[] rapdu = handleCommand(apdu);

        if (!isBusy() && Arrays.equals(rapdu, Apdu.statusError)) {
            try {
                setBusy(true);
                notifyError(-4);
            } catch (Throwable e) {
                Util.log(logTag, e.getMessage(), e);
            }
        }
        return rapdu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
        Util.log(logTag, "Setting TLV_BLOCK_MTU=" + this.mtu);
    }

    public boolean isBusy() {
        return busy;
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * If busy, the exchange already ended and the disconnect is passed on as such. Otherwise the
     * disconnect came mid-exchange and is reported as error -13.
     */
    public void onResourceDisconnected() {
        Util.log(logTag, "onResourceDisconnected()");
        if (isBusy()) {
            Util.log(logTag, "calling onResourceDisconnected on Listener");
            try {
                communicator.onResourceDisconnected(selectedResource);
            } catch (Exception e) {
                logError(e);
            }
        } else {
            notifyError(-13);
        }
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void reset() {
        // Called by NFCService when no command follows a response in time.
        notifyError(-4);
    }

    private byte[] handleCommand(byte[] apdu) {
        Apdu command;
        try {
            command = new Apdu(apdu);
        } catch (ApduException e) {
            Util.log(logTag, e.getMessage());
            // processApdu turns this parse failure into error -4.
            return Apdu.statusError;
        }

        switch (command.getIns()) {
            case (byte) 0xA4:
                logMessage("SELECT");
                if (Apdu.isSupported(command.getPayload())) {
                    try {
                        protocolVersion = Apdu.getAidVersion(command.getPayload());
                        // A version that passes isSupported but has a major number other than 1 is
                        // stored, and reported to onResourceConnected, as null.
                        if (Apdu.isVersionUnsupported(protocolVersion)) {
                            protocolVersion = null;
                        }
                        // Example: "1.5.0" sets nonStandardVersion to true.
                        if (!"1.3.0".equals(protocolVersion) && !"1.4.0".equals(protocolVersion)) {
                            nonStandardVersion = true;
                        } else {
                            nonStandardVersion = false;
                        }
                        // A new SELECT starts a fresh exchange: maintenance mode, busy and
                        // captured challenge data are reset.
                        maintenanceActive = false;
                        setBusy(false);
                        pendingData = null;
                        communicator.onResourceConnected(selectedResource, protocolVersion);
                    } catch (Exception e) {
                        logError(e);
                    }
                    // OK is returned even if onResourceConnected throws; the exception is only
                    // logged.
                    return Apdu.statusOk;
                } else {
                    Util.log(logTag, "This version Lockline SDK does not support this APDU protocol version: " + Apdu.getAidVersion(command.getPayload()) + ", update required!");
                    notifyError(273);
                    return Apdu.statusError;
                }
            case 0x02:
                logMessage("CHALLENGE");
                try {
                    maintenanceActive = false;
                    try {
                        // A payload left from maintenance goes to the data listener before the
                        // challenge is handled; errors from the listener are logged and ignored.
                        if (pendingPayload != null) {
                            if (currentResult != null) {
                                currentResult.dataListener.onData(pendingPayload);
                            }
                            pendingPayload = null;
                        }
                    } catch (Throwable t) {
                        Util.log(logTag, "Received error, ignored: " + t.getMessage(), t);
                    }
                    byte[] data = null;
                    // P1 0 means the payload may be split and P2 controls it; any other P1 means
                    // the whole message is in this one command.
                    if (command.getP1() == 0) {
                        if (responseBuffer == null) {
                            responseBuffer = new ByteArrayOutputStream();
                        }

                        // Example: two commands with P2 1 carrying 100 bytes each, then one with
                        // P2 0 carrying 50 bytes, give data of 250 bytes.
                        if (command.getP2() == 1) {
                            // More data incoming in followup
                            responseBuffer.write(command.getPayload());
                            return Apdu.statusOk;
                        } else if (command.getP2() == 0) {
                            // all data received
                            responseBuffer.write(command.getPayload());
                            data = responseBuffer.toByteArray();
                            responseBuffer.reset();
                            responseBuffer = null;
                        } else {
                            return Apdu.statusError;
                        }
                    } else {
                        // assume all data received in a single APDU
                        data = command.getPayload();
                    }
                    // If several type 0x01 blocks appear, the last one wins. A parse failure
                    // reaches the outer catch and returns statusError.
                    for (ManufacturerDataBlock block : ManufacturerDataBlock.parse(data)) {
                        if (block.getType() == 0x01) {
                            pendingData = block.getValue().clone();
                        }
                    }

                    try {
                        currentResult = communicator.onChallenge(data);
                        if (currentResult != null && currentResult.response != null) {
                            // An empty response ends the exchange by marking busy, so processApdu
                            // returns statusError without reporting -4. A null session or a null
                            // response does get -4.
                            if (currentResult.response.length == 0) {
                                setBusy(true);
                                return Apdu.statusError;
                            } else {
                                // The status words returned come from the stream created over the
                                // channel's response.
                                responseStream = new ApduResponseStream(currentResult.response, secureChannel, mtu);
                                return responseStream.getStatusWords();
                            }
                        } else {
                            return Apdu.statusError;
                        }
                    } catch (Exception e) {
                        logError(e);
                        return Apdu.statusError;
                    }
                } catch (Exception e) {
                    logError(e);
                    return Apdu.statusError;
                }
            case (byte) 0xC0:
                logMessage("GET_RESPONSE");
                try {
                    // The pending payload is delivered here only in maintenance mode.
                    if (maintenanceActive) {
                        if (pendingPayload != null) {
                            if (currentResult != null) {
                                currentResult.dataListener.onData(pendingPayload);
                            }
                            pendingPayload = null;
                        }
                    }
                } catch (Throwable t) {
                    Util.log(logTag, "Received error, ignored: " + t.getMessage(), t);
                }

                // Byte 4 is the requested length. A request above the remaining byte count, or
                // any request while there is no response stream, fails without consuming anything.
                int length = command.getLc();
                // Without a stream, available is 0 for the log line below.
                int available = responseStream != null ? responseStream.available() : 0;
                if (responseStream == null || length > available) {
                    logMessage("length: " + length + ", available: " + available);
                    return Apdu.statusError;
                }
                // The reply is the requested bytes followed by the stream's status words taken
                // after the read. Example: a request for 32 bytes with 100 available gives a
                // 34-byte array.
                byte[] rapdu = new byte[length + 2];
                responseStream.read(rapdu, 0, length);
                byte[] tail = responseStream.getStatusWords();
                System.arraycopy(tail, 0, rapdu, length, 2);
                if (available == 0) {
                    responseStream = null;
                }
                return rapdu;
            case 0x04:
                logMessage("PROTOCOL_COMPLETE");
                try {
                    if (maintenanceActive) {
                        if (pendingPayload != null) {
                            if (currentResult != null) {
                                // On completion the pending payload goes to the completion
                                // listener instead of the data listener.
                                currentResult.completeListener.onData(pendingPayload);
                            }
                            pendingPayload = null;
                        }
                    }
                } catch (Throwable t) {
                    Util.log(logTag, "Received error, ignored: " + t.getMessage(), t);
                }
                try {
                    maintenanceActive = false;
                    // busy is set before the callback, so NFCService arms no timeout and a later
                    // disconnect counts as a normal end. pendingData is passed even when no type
                    // 0x01 block was seen.
                    setBusy(true);
                    communicator.onProtocolComplete(pendingData, command.getPayload());
                    pendingData = null;
                    return Apdu.statusOk;
                } catch (Exception e) {
                    logError(e);
                    return Apdu.statusError;
                }
            case 0x10:
                logMessage("MAINTENANCE");
                try {
                    // Unlike CHALLENGE, P1 here does not control splitting; it is passed to
                    // onMaintenance once P2 0 marks the last part.
                    maintenanceActive = true;
                    try {
                        if (pendingPayload != null) {
                            if (currentResult != null) {
                                currentResult.dataListener.onData(pendingPayload);
                            }
                            pendingPayload = null;
                        }
                    } catch (Throwable t) {
                        Util.log(logTag, "Received error, ignored: " + t.getMessage(), t);
                    }
                    if (responseBuffer == null) {
                        responseBuffer = new ByteArrayOutputStream();
                    }

                    if (command.getP2() == 1) {
                        // More data incoming in followup
                        responseBuffer.write(command.getPayload());
                        return Apdu.statusOk;
                    } else if (command.getP2() == 0) {
                        responseBuffer.write(command.getPayload());
                        byte[] data = responseBuffer.toByteArray();
                        responseBuffer.reset();
                        responseBuffer = null;
                        currentResult = new ResourceSession();
                        try {
                            currentResult = communicator.onMaintenance(command.getP1(), data);
                            if (currentResult == null || currentResult.response == null) {
                                return Apdu.statusError;
                            }
                        } catch (Exception e) {
                            logError(e);
                            return Apdu.statusError;
                        }
                        // A non-empty response is streamed with the continuation command and a
                        // callback that stores payloads in pendingPayload. An empty response
                        // returns OK and leaves nothing for GET_RESPONSE.
                        if (currentResult.response.length > 0) {
                            responseStream = new ApduResponseStream(currentResult.response, secureChannel, mtu, currentResult.continuation.command,
                                    payload -> setPendingPayload(payload));
                            return responseStream.getStatusWords();
                        } else {
                            return Apdu.statusOk;
                        }
                    } else {
                        return Apdu.statusError;
                    }
                } catch (ManufacturerDataException e) {
                    logError(e);
                    return Apdu.statusError;
                } catch (IOException e) {
                    logError(e);
                    return Apdu.statusError;
                }
            default:
                logMessage("UNKNOWN COMMAND");
                return Apdu.statusError;
        }
    }

    /**
     * Target of the response stream callback created for MAINTENANCE.
     */
    private void setPendingPayload(byte[] pendingPayload) {
        this.pendingPayload = pendingPayload;
    }

    /**
     * Reports at most once until setCancelled(false). It also sets busy, so processApdu adds no -4
     * and NFCService arms no timeout.
     */
    public void notifyError(final int errorCode) {
        if (!cancelled) {
            try {
                cancelled = true;
                setBusy(true);
                communicator.onError(errorCode, selectedResource);
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    private void logMessage(String msg) {
        Util.log(logTag, msg);
    }

    private void logError(Throwable t) {
        Util.log(logTag, t.getMessage(), t);
    }

}
