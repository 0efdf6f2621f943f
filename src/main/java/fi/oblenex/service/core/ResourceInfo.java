package fi.oblenex.service.core;

/**
 * The resource at the other end of a channel, when it is known before the exchange; an NFC
 * reader session starts without one.
 */
public class ResourceInfo {
}
