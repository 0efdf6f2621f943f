/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package fi.oblenex.service.resource.communication.apdu;

public class ApduException extends Exception {

    public ApduException(String message) {
        super(message);
    }
}
