package fi.oblenex.service.data;

/**
 * A pin entry read from a resource, queued until the server has received it.
 */
public class PinEntry {

    private long id;
    private String resourceId;
    private String data;
    private String status;
    private String statusCode;
    private long timestamp;

    /** The database row id, set when the entry is saved. */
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

    /** Base64 of the entry data. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    /** Epoch milliseconds of the last status change. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
