/*
 * Parses one command APDU laid out as CLA, INS, P1, P2, a length byte and a payload. It also
 * offers static helpers that read the domain and version from a SELECT payload (AID). The
 * constructor copies the bytes and runs validate, so every constructed Apdu has CLA 0 and a known
 * INS. For SELECT, CHALLENGE, PROTOCOL_COMPLETE and MAINTENANCE, the payload length must also
 * match the length byte. ApduHandler uses isSupported, getAidVersion and isVersionUnsupported to
 * accept or refuse a SELECT.
 */
package fi.oblenex.service.resource.communication.apdu;

import fi.oblenex.service.common.Util;

import java.util.Arrays;

public class Apdu {

    /**
     * Matched whole with Arrays.equals; getAidAttribute maps it to domain "Legacy" and version
     * "1.3.0" without parsing it.
     */
    public final static byte[] legacyAid = new byte[]{
            0x66, 0x6C, 0x65, 0x66, 0x73, 0x61
    };

    /**
     * Protocol version: 1.4.0
     */
    public final static byte[] aidVersion1_4_0 = new byte[]{
            0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x01, 0x04, 0x00
    };

    /**
     * Protocol version: 1.5.0
     */
    public final static byte[] aidVersion1_5_0 = new byte[]{
            0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x01, 0x05, 0x00
    };

    /**
     * Protocol version: 1.6.0
     */
    public final static byte[] aidVersion1_6_0 = new byte[]{
            0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x01, 0x06, 0x00
    };

    /**
     * Protocol version: 2.0.0
     */
    public final static byte[] aidVersion2_0_0 = new byte[]{
            0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03, 0x02, 0x00, 0x00
    };

    private final static byte[] aidPrefix = new byte[]{
            0x08, 0x42, 0x69, 0x74, 0x77, 0x61, 0x72, 0x64, 0x73, 0x03
    };

    // APDU protocol status codes
    public final static byte[] statusOk = new byte[]{(byte) 0x90, (byte) 0x00};
    /**
     * ApduHandler detects failure by comparing a response against this array's content, not by
     * identity.
     */
    public final static byte[] statusError = new byte[]{(byte) 0x69, (byte) 0x00};

    private byte[] apduBytes = null;

    public Apdu(byte[] apdu) throws ApduException {
        // Copied, so the caller's array can change without affecting the parsed command.
        apduBytes = apdu.clone();
        validate();
    }

    private void validateLength() throws ApduException {
        // Five header bytes plus Lc must equal the total. Example: Lc 3 needs exactly 8 bytes. A
        // 4-byte APDU gives Lc 0, needs 5 bytes, and is rejected.
        if ((getLc() + 5) != apduBytes.length) {
            throw new ApduException(String.format("APDU - payload data length mismatch, APDU header length=%d, APDU payload length=%d", getLc(), apduBytes.length-5));
        }
    }

    private void validate() throws ApduException {
        // Two bytes are needed for CLA and INS.
        if (apduBytes.length < 2) {
            throw new ApduException(String.format("APDU - too short, length=%d", apduBytes.length));
        }
        if (getCla() != 0) {
            throw new ApduException(String.format("APDU - unknown CLASS: 0x%02X", getCla()));
        }
        switch (getIns()) {
            case (byte) 0xA4: // SELECT
            case 0x02: // CHALLENGE
            case 0x04: // PROTOCOL_COMPLETE
            case 0x10: // MAINTENANCE
                validateLength();
                break;
            // The length check is skipped because ApduHandler reads byte 4 of GET_RESPONSE as the
            // requested response length, not as a payload length.
            case (byte) 0xC0: // GET_RESPONSE
                break;
            default:
                throw new ApduException(String.format("APDU - unknown COMMAND: 0x%02X", getIns()));
        }
    }

    public byte getCla() {
        return apduBytes[0];
    }

    public byte getIns() {
        return apduBytes[1];
    }

    /**
     * Always returns a non-null array: bytes 5 through 4+Lc, or an empty array when Lc is 0.
     */
    public byte[] getPayload() {
        if (getLc() > 0) {
            return Arrays.copyOfRange(apduBytes, 5, getLc() + 5);
        } else {
            return new byte[0];
        }
    }

    public int getLc() {
        if (apduBytes.length > 4) {
            // Masked to unsigned, so 0xF0 gives 240 rather than -16.
            return apduBytes[4] & 0xFF;
        } else {
            return 0;
        }
    }

    public byte getP1() {
        return apduBytes[2];
    }

    public byte getP2() {
        return apduBytes[3];
    }

    /**
     * Returns null instead of throwing. Any failure is caught: an unknown attribute type, a
     * version length other than 3, an AID shorter than its length bytes claim, or a null AID.
     */
    public static String getAidAttribute(byte[] aid, String attributeType) {
        try {
            if (!Arrays.equals(legacyAid, aid)) {
                int offset = 0;
                // Layout is a domain length byte, that many domain bytes, a version length byte,
                // then the version bytes. Example: for aidVersion1_5_0 the first byte 8 selects 8
                // domain bytes, the next byte 3 is the version length, and bytes 1, 5, 0 give
                // "1.5.0".
                int domainLength = aid[offset++] & 0x00FF;
                byte[] domainBytes = new byte[domainLength];
                System.arraycopy(aid, offset, domainBytes, 0, domainLength);
                offset += domainLength;
                // The bytes are decoded with the platform default charset.
                String domain = new String(domainBytes);
                int versionLength = aid[offset++];
                if (versionLength != 3) {
                    throw new ApduException("Malformed version");
                }
                byte[] versionBytes = new byte[versionLength];
                System.arraycopy(aid, offset, versionBytes, 0, versionLength);
                String version = (versionBytes[0] & 0xFF) + "." + (versionBytes[1] & 0xFF) + "." + (versionBytes[2] & 0xFF);

                if ("domain".equalsIgnoreCase(attributeType)) {
                    return domain;
                } else if ("version".equalsIgnoreCase(attributeType)) {
                    return version;
                } else {
                    throw new ApduException("Bad type: " + attributeType);
                }
            } else {
                if ("domain".equals(attributeType)) {
                    return "Legacy";
                } else if ("version".equals(attributeType)) {
                    return "1.3.0";
                } else {
                    throw new ApduException("Bad type: " + attributeType);
                }
            }
        } catch (Exception e) {
            Util.log("Apdu", "Bad AID: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A supported AID needs a parseable domain, and its version must be accepted by
     * Util.isApduProtocolSupported. An AID that parses but has a rejected version only logs a
     * warning before returning false.
     */
    public static boolean isSupported(byte[] aid) {
        if (Apdu.getAidAttribute(aid, "domain") != null && Util.isApduProtocolSupported(Apdu.getAidAttribute(aid, "version"))) {
            return true;
        }
        String aidVersion = getAidVersion(aid);
        if (aidVersion != null) {
            Util.log("Apdu", "WARNING: AID is in correct format, but the APDU protocol version (" + aidVersion + ") is not supported by this version of Lockline SDK.");
        }
        return false;
    }

    /**
     * A non-legacy AID that fails to parse yields null.
     */
    public static String getAidVersion(byte[] aid) {
        // The legacy AID maps to version 1.3.0
        if (Arrays.equals(legacyAid, aid)) {
            return "1.3.0";
        }
        return Apdu.getAidAttribute(aid, "version");
    }

    /**
     * Anything not starting with "1." counts as unsupported. For example, "2.0.0" gives true and
     * "1.6.0" gives false.
     */
    public static boolean isVersionUnsupported(String version) {
        // Only major version 1 is handled here
        return !(version.startsWith("1."));
    }
}
