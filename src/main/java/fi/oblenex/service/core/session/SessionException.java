/*
 * A checked exception that carries a message only, with no cause attached.
 */
package fi.oblenex.service.core.session;

public class SessionException extends Exception {

    public SessionException(String message) {
        super(message);
    }
}
