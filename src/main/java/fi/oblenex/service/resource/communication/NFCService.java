/*
 * Acts as a host card emulation service: each command APDU from the reader is processed on the
 * "NFCHandler" handler by one shared ApduHandler, and the response is sent from the "MAIN" handler
 * with sendResponseApdu. Because of this, processCommandApdu returns null and the reply follows
 * later. After each response, if the ApduHandler is not busy, a 3000 ms timeout is posted to the
 * NFC handler. The next command cancels that timeout, and if none arrives the handler is reset.
 * Deactivation and missing NFC permission are reported through the "NFCErrorHandler" handler.
 */
package fi.oblenex.service.resource.communication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import fi.oblenex.service.OblenexException;
import fi.oblenex.service.OblenexService;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.channel.ResourceChannel;
import fi.oblenex.service.core.registry.ComponentLocator;
import fi.oblenex.service.core.registry.ComponentRegistry;
import fi.oblenex.service.resource.communication.apdu.ApduHandler;

public class NFCService extends HostApduService {

    /**
     * One handler keeps the protocol state across every command of an exchange; it is created in
     * onCreate with a 240-byte MTU.
     */
    private ApduHandler apduHandler = null;
    private Handler nfcHandler = null;
    private Handler nfcErrorHandler = null;
    private Handler mainHandler = null;
    private ResourceChannel resourceChannel = null;

    /**
     * Non-null while a reset timeout is queued on nfcHandler; it is set from the MAIN handler and
     * cleared either by the next command or by the timeout itself.
     */
    private Runnable pendingTimeout = null;

    @Override
    public void onCreate() {
        logMessage("onCreate");
        // The returned instance is discarded; if it fails, the failure is logged and onCreate
        // still continues to the locator lookup and handler setup.
        try {
            OblenexService.getInstance(getApplicationContext(), null);
        } catch (OblenexException e) {
            Util.log("NFCService", e.getMessage(), e);
        }

        // Used only by notifyError when the NFC permission check fails.
        resourceChannel = ((ComponentRegistry) ComponentLocator.getInstance()).getResourceChannel();
        apduHandler = new ApduHandler();
        apduHandler.setMtu(240);
        nfcHandler = Util.getNamedHandler("NFCHandler");
        nfcErrorHandler = Util.getNamedHandler("NFCErrorHandler");
        mainHandler = Util.getNamedHandler("MAIN");
    }

    @Override
    public void onDeactivated(int reason) {
        logMessage("onDeactivated");
        // Uses the same gates as processCommandApdu, so no disconnect is reported while commands
        // are being refused.
        if (!AppState.isNfcEnabled()) {
            return;
        }
        if (Util.isKeyguardRestricted())
            return;

        // Runs on the error handler, so the channel callbacks inside onResourceDisconnected do not
        // run on the caller's thread.
        nfcErrorHandler.post(new Runnable() {
            @Override
            public void run() {
                apduHandler.onResourceDisconnected();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logMessage("onStartCommand");
        // Without NFC permission the handler is cancelled, error -9 is reported, and
        // START_NOT_STICKY keeps the system from recreating the service.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
            Util.log("NFCService", "Application does not have NFC permission!");
            notifyError(resourceChannel, -9);
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public byte[] processCommandApdu(final byte[] command, Bundle extras) {
        // Each refusal returns null and posts nothing, so the reader receives no reply to that
        // command.
        if (!AppState.isNfcEnabled()) {
            return null;
        }
        if (Util.isKeyguardRestricted()) {
            return null;
        }
        if (AppState.isNfcBlocked()) {
            // Deny all APDUs while blocked
            return null;
        }

        logMessage("CAPDU> " + Util.toHex(command));

        // A new command arrived in time, so the queued reset must not fire in the middle of the
        // exchange.
        if (pendingTimeout != null) {
            nfcHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }

        // Every command goes through the single nfcHandler queue, so processApdu calls run one at
        // a time and in arrival order.
        nfcHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] rapdu = apduHandler.processApdu(command);
                sendResponse(rapdu);
            }
        });

        // Null tells the platform that the response will be delivered later by sendResponseApdu.
        return null;
    }

    private void sendResponse(final byte[] rapdu) {
        // Sends the response from the MAIN handler and then, if the exchange is still open, arms
        // the idle timeout.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logMessage("RAPDU> " + Util.toHex(rapdu));
                sendResponseApdu(rapdu);
                // busy means the exchange has ended or failed. Example: after SELECT returns OK,
                // busy is false, so the timeout is armed; if no CHALLENGE follows within 3000 ms,
                // reset reports error -4.
                if (!apduHandler.isBusy()) {
                    pendingTimeout = new Runnable() {
                        @Override
                        public void run() {
                            pendingTimeout = null;
                            // busy is checked again because a command processed in the meantime
                            // may have ended the exchange.
                            if (!apduHandler.isBusy()) {
                                logMessage("timeout for waiting next CAPDU!");
                                apduHandler.reset();
                            }
                        }
                    };
                    nfcHandler.postDelayed(pendingTimeout, 3000);
                }
            }
        });
    }

    private void logMessage(String msg) {
        Util.log("NFCService", msg);
    }

    private void notifyError(final ResourceChannel channel, final int errorCode) {
        // Setting cancelled first means the ApduHandler will not report a second error of its own;
        // the posted error carries a null resource.
        apduHandler.setCancelled(true);
        nfcErrorHandler.post(new Runnable() {
            @Override
            public void run() {
                channel.onError(errorCode, null);
            }
        });
    }
}
