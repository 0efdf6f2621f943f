/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package fi.oblenex.service.server.communication;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
