package fi.oblenex.service.data;

/**
 * The outcome of delivering a pin to a resource, queued until it has been reported to the server.
 */
public class PinDelivery {

    private long id;
    private String resourceId;
    private String pinId;
    private boolean delivered;

    /** The database row id, set when the delivery is saved. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Hex of the resource id, upper case. */
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getPinId() {
        return pinId;
    }

    public void setPinId(String pinId) {
        this.pinId = pinId;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
}
