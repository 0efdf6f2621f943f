/*
 * Holds one dated override read from server JSON. fromJson fills it through the setters, and the
 * three extra getters read the kind, start and end fields under other names, so one setter call is
 * seen through both getters.
 */
package fi.oblenex.service.model;

import org.json.JSONObject;

/**
 * An exception day that overrides the weekly rules. The date uses "yyyy-MM-dd" and times use
 * "HH:mm:ss".
 */
public class ProtocolSchedule {

    private String name;
    private int kind;
    private int priority;
    private String date;
    private String startTime;
    private String endTime;

    public ProtocolSchedule() {
    }

    /** Missing keys give null or 0. */
    public static ProtocolSchedule fromJson(JSONObject json) {
        ProtocolSchedule schedule = new ProtocolSchedule();
        // isNull is true both for a missing key and for JSON null, so either one gives a Java null
        // rather than the String optString would return.
        schedule.setName(json.isNull("name") ? null : json.optString("name"));
        // optInt gives 0 for a missing key or one that can't be read as a number, so a kind or
        // priority of 0 looks the same as an absent one.
        schedule.setKind(json.optInt("kind"));
        schedule.setPriority(json.optInt("priority"));
        schedule.setDate(json.isNull("date") ? null : json.optString("date"));
        schedule.setStartTime(json.isNull("startTime") ? null : json.optString("startTime"));
        schedule.setEndTime(json.isNull("endTime") ? null : json.optString("endTime"));
        // For {"kind":2,"startTime":"08:00:00"} the result has kind 2, priority 0, start time
        // "08:00:00", and a null name, date and end time.
        return schedule;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /** Same as getKind(). */
    public int getProtocolType() {
        return kind;
    }

    /** Same as getStartTime(). */
    public String getFromTime() {
        return startTime;
    }

    /** Same as getEndTime(). */
    public String getToTime() {
        return endTime;
    }
}
