package fi.oblenex.service;

/**
 * Error thrown by the Oblenex service. The error code defaults to -1 when none is given.
 */
public class OblenexException extends Exception {

    private int errorCode = -1;

    public OblenexException(String message) {
        super(message);
    }

    public OblenexException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
