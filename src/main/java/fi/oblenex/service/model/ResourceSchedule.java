/*
 * Holds one weekly rule read from server JSON. fromJson fills it through the setters, and the five
 * extra getters read the kind, weekday and time fields under other names, so one setter call is
 * seen through both getters.
 */
package fi.oblenex.service.model;

import org.json.JSONObject;

/**
 * A recurring weekly access rule. Weekdays are upper-case English names such as "MONDAY", and
 * times use "HH:mm:ss".
 */
public class ResourceSchedule {

    private String name;
    private int kind;
    private String startWeekday;
    private String endWeekday;
    private String startTime;
    private String endTime;

    public ResourceSchedule() {
    }

    /** Missing keys give null or 0. */
    public static ResourceSchedule fromJson(JSONObject json) {
        ResourceSchedule schedule = new ResourceSchedule();
        // isNull is true both for a missing key and for JSON null, so either one gives a Java null
        // rather than the String optString would return.
        schedule.setName(json.isNull("name") ? null : json.optString("name"));
        // optInt gives 0 for a missing key or one that can't be read as a number, so a kind of 0
        // looks the same as an absent one.
        schedule.setKind(json.optInt("kind"));
        // Weekdays are stored as sent. Nothing checks their case or that the start comes before
        // the end, so a range from "FRIDAY" to "MONDAY" passes through unchanged.
        schedule.setStartWeekday(json.isNull("startWeekday") ? null : json.optString("startWeekday"));
        schedule.setEndWeekday(json.isNull("endWeekday") ? null : json.optString("endWeekday"));
        schedule.setStartTime(json.isNull("startTime") ? null : json.optString("startTime"));
        schedule.setEndTime(json.isNull("endTime") ? null : json.optString("endTime"));
        // For {"startWeekday":"MONDAY","endWeekday":"FRIDAY","kind":1}, getFromDay gives "MONDAY",
        // getToDay gives "FRIDAY" and getResourceType gives 1, while the name and both times are
        // null.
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

    public String getStartWeekday() {
        return startWeekday;
    }

    public void setStartWeekday(String startWeekday) {
        this.startWeekday = startWeekday;
    }

    public String getEndWeekday() {
        return endWeekday;
    }

    public void setEndWeekday(String endWeekday) {
        this.endWeekday = endWeekday;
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
    public int getResourceType() {
        return kind;
    }

    /** Same as getStartWeekday(). */
    public String getFromDay() {
        return startWeekday;
    }

    /** Same as getEndWeekday(). */
    public String getToDay() {
        return endWeekday;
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
