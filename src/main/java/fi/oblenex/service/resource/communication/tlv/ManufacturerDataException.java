package fi.oblenex.service.resource.communication.tlv;

/**
 * Thrown for data that does not split into whole type-length-value blocks.
 */
public class ManufacturerDataException extends RuntimeException {

    public ManufacturerDataException(String message) {
        super(message);
    }
}
