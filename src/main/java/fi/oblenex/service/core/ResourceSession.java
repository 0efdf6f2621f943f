package fi.oblenex.service.core;

/**
 * What a ResourceChannel answers to one command: the response to stream back, and the listeners
 * that learn what the resource has received once it goes on.
 */
public class ResourceSession {

    public interface DataListener {
        void onData(byte[] data);
    }

    public static class Continuation {
        public byte[] command;
    }

    public byte[] response;
    public DataListener dataListener;
    public DataListener completeListener;
    public Continuation continuation = new Continuation();
}
