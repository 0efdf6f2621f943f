package fi.oblenex.service.server.communication;

/**
 * Receives the outcome of a ServerClient call: the reply body, or null when it failed.
 */
public interface ServerCallback {

    default String onResult(String result) {
        return result;
    }
}
