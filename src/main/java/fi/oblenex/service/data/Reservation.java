package fi.oblenex.service.data;

import org.json.JSONObject;

/**
 * A reservation of a resource by the user. The update status is null unless a reservation
 * update is pending.
 */
public class Reservation {

    private int id;
    private String resourceId;
    private String updateStatus;

    /** Missing keys and JSON null give null or 0. */
    public static Reservation fromJson(JSONObject json) {
        Reservation reservation = new Reservation();
        reservation.setId(json.optInt("id"));
        reservation.setResourceId(json.isNull("resourceId") ? null : json.optString("resourceId"));
        reservation.setUpdateStatus(json.isNull("updateStatus") ? null : json.optString("updateStatus"));
        return reservation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Hex of the resource id, upper case. */
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }
}
