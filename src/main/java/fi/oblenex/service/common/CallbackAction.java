package fi.oblenex.service.common;

/**
 * An action that CallbackRegistry runs on the main thread.
 */
public interface CallbackAction {

    void execute() throws Exception;
}
