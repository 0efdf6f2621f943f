package fi.oblenex.service.resource.communication.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One type-length-value block: a type byte, a length byte and that many value bytes. Resources use
 * it in their BLE manufacturer data and in the data of APDU commands.
 */
public class ManufacturerDataBlock {

    private final int type;
    private final byte[] value;

    private ManufacturerDataBlock(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public static List<ManufacturerDataBlock> parse(byte[] data) {
        List<ManufacturerDataBlock> blocks = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            if (offset + 2 > data.length) {
                throw new ManufacturerDataException("Truncated block header at " + offset);
            }
            int type = data[offset] & 0xFF;
            int length = data[offset + 1] & 0xFF;
            offset += 2;
            if (offset + length > data.length) {
                throw new ManufacturerDataException("Block of type " + type + " needs " + length + " bytes");
            }
            blocks.add(new ManufacturerDataBlock(type, Arrays.copyOfRange(data, offset, offset + length)));
            offset += length;
        }
        return blocks;
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }
}
