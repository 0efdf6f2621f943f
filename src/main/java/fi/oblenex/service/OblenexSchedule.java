/*
 * Builds an immutable access schedule from model lists: weekday rules and dated exception days,
 * with each time stored as minutes since midnight. Parsing happens in the constructor, so a bad
 * date or weekday fails construction. hasAccess checks exception days first. If any exception date
 * matches, that date alone decides the result, and the weekly rules are consulted only when no
 * date matches. All calendar arithmetic uses the default time zone.
 */
package fi.oblenex.service;

import fi.oblenex.service.model.ProtocolSchedule;
import fi.oblenex.service.model.ResourceSchedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Access schedule of a Oblenex Resource.
 *
 * <p>The schedule has two parts. The first being a set of recurring
 * access rules. Each rule determines when access is allowed on any
 * week day. The other part is a set of exceptions dates, which
 * overrule the recurring rules in access determination. If a
 * particular day is not an exception day in the exception rule set,
 * then the recurring access rules are consulted for access
 * determination.</p>
 */
public class OblenexSchedule {

    /**
     * Parses exception dates to local midnight. DateFormat is lenient by default, so an
     * out-of-range day rolls into the next month instead of failing.
     */
    private static SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd");

    /**
     * A dated override of the weekly rules. A starting time of -1, which comes from a missing
     * time, closes the whole day.
     */
    public static final class ExceptionDay {
        private int kind;
        private int priority;
        private String name;
        private Date exceptionDate;
        private int startingTime;
        private int endingTime;

        public int getEndingTime() {
            return endingTime;
        }

        public Date getExceptionDate() {
            // Returns a clone so that callers cannot change the stored date through the returned
            // object.
            return (Date)exceptionDate.clone();
        }

        public String getName() {
            return name;
        }

        public int getStartingTime() {
            return startingTime;
        }

        /**
         * A malformed date throws IllegalArgumentException. A time without a colon, or with
         * non-digits, throws from parseTime.
         */
        private ExceptionDay(ProtocolSchedule proto) {
            kind = proto.getKind();
            priority = proto.getPriority();
            name = proto.getName();
            exceptionDate = parseExceptionDate(proto.getDate());
            startingTime = parseTime(proto.getStartTime());
            endingTime = parseTime(proto.getEndTime());
        }
    }

    /**
     * The weekday range is compared as Calendar numbers, from SUNDAY=1 to SATURDAY=7, so MONDAY to
     * FRIDAY covers 2..6. A range such as FRIDAY to MONDAY (6..2) matches no day.
     */
    public static final class Rule {
        private int kind;
        private String name;
        private int startingWeekday;
        private int endingWeekday;
        private int startingTime;
        private int endingTime;

        public int getEndingTime() {
            return endingTime;
        }

        public int getEndingWeekday() {
            return endingWeekday;
        }

        public String getName() {
            return name;
        }

        public int getStartingTime() {
            return startingTime;
        }

        public int getStartingWeekday() {
            return startingWeekday;
        }

        private Rule(ResourceSchedule proto) {
            kind = proto.getKind();
            name = proto.getName();
            startingWeekday = parseWeekday(proto.getStartWeekday());
            endingWeekday = parseWeekday(proto.getEndWeekday());
            startingTime = parseTime(proto.getStartTime());
            endingTime = parseTime(proto.getEndTime());
        }
    }
    /**
     * Stays null when the constructor received a null or empty list, so getRules can return null
     * rather than an empty list.
     */
    private List<Rule> rules = null;

    private List<ExceptionDay> exceptionDays = null;

    public List<ExceptionDay> getExceptionDays() {
        return exceptionDays;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public boolean hasAccess(Date datetime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(datetime);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        // Gives minutes since midnight; for example, 14:35 gives 14*60+35 = 875. Seconds are
        // ignored.
        int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 +
                calendar.get(Calendar.MINUTE);
        if (null != exceptionDays) {
            boolean matches = false;
            for (ExceptionDay exceptionDay : exceptionDays) {
                if (isSameDay(datetime, exceptionDay.getExceptionDate())) {
                    matches = true;
                    // Exceptions are checked in list order, so the first matching closed day
                    // denies access even if a later exception on the same date would allow it.
                    if (exceptionDay.getStartingTime() == -1) {
                        return false;
                    }
                    // As in the weekly rules, the start is inclusive and the end exclusive. With
                    // start 480 and end 1020 (08:00 to 17:00), 08:00 is allowed and 17:00 denied.
                    if ((exceptionDay.getStartingTime() <= time) &&
                            (exceptionDay.getEndingTime() > time)) {
                        return true;
                    }
                }
            }
            // The date matched but no window contained the time, so access is denied without
            // consulting the weekly rules.
            if (matches) {
                return false;
            }
        }
        if (null != rules) {
            for (Rule rule : rules) {
                // Start is inclusive and end exclusive. For example, MONDAY to FRIDAY from 08:00
                // to 17:00 gives 2..6 and 480..1020, so Wednesday (4) at 875 is allowed and
                // Saturday (7) is not. A rule with missing times has -1 for both, and -1 > time
                // never holds, so it never matches.
                if ((rule.getStartingWeekday() <= weekday) &&
                        (rule.getEndingWeekday() >= weekday) &&
                        (rule.getStartingTime() <= time) &&
                        (rule.getEndingTime() > time)) {
                    return true;
                }
            }
        }
        // Reached when no rule matches, or when both lists are null.
        return false;
    }

    /**
     * Truncates both dates to midnight in the default time zone, reusing one Calendar, and
     * compares the results. Only year, month and day decide equality.
     */
    private static boolean isSameDay(Date day1, Date day2) {
        Calendar dayBegin = Calendar.getInstance();
        dayBegin.setTime(day1);
        dayBegin.set(Calendar.HOUR_OF_DAY, 0);
        dayBegin.set(Calendar.MINUTE, 0);
        dayBegin.set(Calendar.SECOND, 0);
        dayBegin.set(Calendar.MILLISECOND, 0);
        Date day1begin = dayBegin.getTime();
        dayBegin.setTime(day2);
        dayBegin.set(Calendar.HOUR_OF_DAY, 0);
        dayBegin.set(Calendar.MINUTE, 0);
        dayBegin.set(Calendar.SECOND, 0);
        dayBegin.set(Calendar.MILLISECOND, 0);
        Date day2begin = dayBegin.getTime();
        return day1begin.equals(day2begin);
    }

    protected OblenexSchedule(List<ResourceSchedule> rules,
                            List<ProtocolSchedule> exceptionDays) {
        // A null or empty list leaves the field null, not an empty list.
        if ((null != rules) && (rules.size() > 0)) {
            this.rules = new LinkedList<Rule>();
            for (ResourceSchedule rule : rules) {
                this.rules.add(new Rule(rule));
            }
            // Wraps the list so that the getters' callers cannot change it.
            this.rules = Collections.unmodifiableList(this.rules);
        }
        if ((null != exceptionDays) && (exceptionDays.size() > 0)) {
            this.exceptionDays = new LinkedList<ExceptionDay>();
            for (ProtocolSchedule exceptionDay : exceptionDays) {
                this.exceptionDays.add(new ExceptionDay(exceptionDay));
            }
            this.exceptionDays =
                    Collections.unmodifiableList(this.exceptionDays);
        }
    }

    private static final Date parseExceptionDate(String date) {
        Date result;
        try {
            result = DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad exception day: " +
                    e.getMessage());
        }
        return result;
    }

    /** Parses "HH:mm" into minutes since midnight, or -1 for a missing time. */
    private static final int parseTime(String time) {
        // The literal string "null" counts as missing, as does a null reference; both yield -1.
        if ((null == time) || ("null".equals(time))) {
            return -1;
        }
        String[] parts = time.split(":");
        // For example, "08:30" gives 8*60+30 = 510. Hours and minutes are not range-checked, so
        // "25:99" gives 1599.
        return Integer.parseInt(parts[0], 10) * 60 +
                Integer.parseInt(parts[1], 10);
    }

    private static final int parseWeekday(String weekday) {
        // Names must match exactly in uppercase. A null weekday throws NullPointerException from
        // the string switch.
        switch (weekday) {
            case "SUNDAY": return Calendar.SUNDAY;
            case "MONDAY": return Calendar.MONDAY;
            case "TUESDAY": return Calendar.TUESDAY;
            case "WEDNESDAY": return Calendar.WEDNESDAY;
            case "THURSDAY": return Calendar.THURSDAY;
            case "FRIDAY": return Calendar.FRIDAY;
            case "SATURDAY": return Calendar.SATURDAY;
        }
        throw new IllegalArgumentException("Bad weekday: " + weekday);
    }
    public static final String TAG = "OblenexSchedule";
}
