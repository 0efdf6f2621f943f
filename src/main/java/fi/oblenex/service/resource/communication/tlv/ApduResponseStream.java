package fi.oblenex.service.resource.communication.tlv;

import fi.oblenex.service.core.ResourceSession;
import fi.oblenex.service.resource.communication.apdu.Apdu;

/**
 * A response too long for one APDU, read by the reader in GET_RESPONSE blocks of at most the MTU.
 * When the last byte has been read, the listener gets the continuation command.
 */
public class ApduResponseStream {

    private final byte[] data;
    private final int mtu;
    private final byte[] command;
    private ResourceSession.DataListener listener;
    private int position = 0;

    public ApduResponseStream(byte[] data, boolean secureChannel, int mtu) {
        this(data, secureChannel, mtu, null, null);
    }

    public ApduResponseStream(byte[] data, boolean secureChannel, int mtu, byte[] command, ResourceSession.DataListener listener) {
        this.data = data;
        this.mtu = mtu;
        this.command = command;
        this.listener = listener;
    }

    /**
     * 61 XX while XX more bytes (at most the MTU) can be read, 90 00 once all are read.
     */
    public byte[] getStatusWords() {
        if (available() == 0) {
            return Apdu.statusOk;
        }
        return new byte[]{(byte) 0x61, (byte) Math.min(available(), mtu)};
    }

    public int available() {
        return data.length - position;
    }

    public int read(byte[] buffer, int offset, int length) {
        int count = Math.min(length, available());
        System.arraycopy(data, position, buffer, offset, count);
        position += count;
        if (available() == 0 && listener != null) {
            listener.onData(command);
            listener = null;
        }
        return count;
    }
}
