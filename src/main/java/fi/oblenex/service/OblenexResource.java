package fi.oblenex.service;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.session.AppState;

import org.json.JSONObject;

/**
 * A lock or other resource of the user, as the server describes it, with the signal strength it
 * was last seen at (0 when it comes from the resource list rather than a scan).
 */
public class OblenexResource {

    private final JSONObject data;
    private final int rssi;

    protected OblenexResource(JSONObject data, int rssi) {
        this.data = data;
        this.rssi = rssi;
    }

    public byte[] getResourceId() {
        return Util.decodeBase64(data.optString("resourceId"));
    }

    /**
     * Upper case, colon separated: "AA:BB:CC:DD:EE:01".
     */
    public String getMacAddress() {
        return Util.formatMacAddress(data.optString("macAddress")).toUpperCase();
    }

    public String getAddress() {
        return data.optString("address");
    }

    public String getDescription() {
        return data.optString("description");
    }

    public int getRSSI() {
        return rssi;
    }

    /**
     * The access schedule stored for this resource: its weekly rules and exception days.
     */
    public OblenexSchedule getSchedule() {
        String resourceCode = Util.toHex(getResourceId());
        return new OblenexSchedule(AppState.getResourceSchedules(resourceCode), AppState.getProtocolSchedules(resourceCode));
    }
}
