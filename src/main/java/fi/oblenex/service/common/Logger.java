package fi.oblenex.service.common;

/**
 * Receives every line that Util.log writes, once set with Util.setLogger.
 */
public interface Logger {

    void log(String tag, String msg);

    void log(String tag, String msg, Throwable t);
}
