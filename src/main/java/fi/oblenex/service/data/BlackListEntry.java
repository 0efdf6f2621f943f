package fi.oblenex.service.data;

/**
 * A black-list snapshot version delivered to a resource, waiting to be confirmed to the server.
 */
public class BlackListEntry {

    private String resourceId;
    private int snapshotVersion;

    /**
     * @param resourceId hex of the resource id, upper case
     * @param snapshotVersion version of the delivered black-list snapshot
     */
    public BlackListEntry(String resourceId, int snapshotVersion) {
        this.resourceId = resourceId;
        this.snapshotVersion = snapshotVersion;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getSnapshotVersion() {
        return snapshotVersion;
    }
}
