// Stand-in for a lock's NFC reader and Android's NFC stack: it binds NFCService through HostApduService's messenger, sends the lock's command APDUs and reads the response APDUs.
package stubs;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import fi.oblenex.service.resource.communication.NFCService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;

/**
 * A reader session with the phone: SELECT of an AID, then CHALLENGE or MAINTENANCE, with the
 * response read in GET_RESPONSE blocks while the status words are 61 XX.
 */
public class NfcReader {

    private final Messenger service;
    private final AtomicReference<byte[]> response = new AtomicReference<>();
    /**
     * Android's NFC stack lives in another process, so the service's reply arrives as a copy; this
     * binder reads it at once instead of queueing the service's own message.
     */
    private final Messenger reader = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message message) {
            if (message.what == HostApduService.MSG_RESPONSE_APDU) {
                response.set(message.getData().getByteArray(HostApduService.KEY_DATA));
            }
        }
    });

    /**
     * Creates the service from the manifest, as Android does when a reader comes near.
     */
    public NfcReader() {
        NFCService nfcService = Robolectric.buildService(NFCService.class).create().get();
        service = new Messenger(nfcService.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
    }

    /**
     * Sends one command APDU; returns the response APDU, or null when the phone gave none.
     */
    public byte[] transceive(byte[] command) {
        response.set(null);
        Message message = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray(HostApduService.KEY_DATA, command);
        message.setData(data);
        message.replyTo = reader;
        send(message);
        return ReactHost.waitFor(response::get);
    }

    /**
     * The reader loses the phone.
     */
    public void deactivate() {
        send(Message.obtain(null, HostApduService.MSG_DEACTIVATED, HostApduService.DEACTIVATION_LINK_LOSS, 0));
    }

    public byte[] select(byte[] aid) {
        return transceive(command(0xA4, 0x04, 0x00, aid));
    }

    /**
     * Sends a CHALLENGE or MAINTENANCE command in one APDU and reads the whole response; the last
     * two bytes of the result are the final status words.
     */
    public byte[] exchange(int instruction, int p1, byte[] data) {
        byte[] reply = transceive(command(instruction, p1, 0x00, data));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        while (reply != null && reply.length >= 2 && reply[reply.length - 2] == 0x61) {
            result.write(reply, 0, reply.length - 2);
            reply = transceive(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, reply[reply.length - 1]});
        }
        if (reply != null) {
            result.write(reply, 0, reply.length);
        }
        return result.toByteArray();
    }

    public byte[] protocolComplete(byte[] result) {
        return transceive(command(0x04, 0x00, 0x00, result));
    }

    /**
     * A command APDU: class 00, the instruction, P1, P2, Lc and the data.
     */
    public static byte[] command(int instruction, int p1, int p2, byte[] data) {
        byte[] apdu = Arrays.copyOf(new byte[]{0x00, (byte) instruction, (byte) p1, (byte) p2, (byte) data.length}, 5 + data.length);
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    private void send(Message message) {
        try {
            service.send(message);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
