/*
 * Keeps a recurring background sync going while a user is logged in, using an AlarmManager alarm
 * that fires this same receiver. enable switches the component on and schedules an alarm. Each
 * alarm refreshes the token, syncs with the server when the last sync is over four hours old, and
 * schedules the next alarm. disable switches the component off and cancels the pending alarm, and
 * onReceive calls it when nobody is logged in. The last sync time, stored in FeatureFlags, drives
 * both the four-hour gate and the delay to the next alarm, and that delay is pulled in to a minute
 * before token expiry.
 */
package fi.oblenex.service.server.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

import fi.oblenex.service.common.FeatureFlags;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.core.session.SessionException;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Static synchronized like enable and cancelAlarm, so they share the class lock and component
     * toggling does not interleave with alarm changes.
     */
    public static synchronized void disable(final Context context) {
        if (AlarmReceiver.isEnabled(context)) {
            Util.log("AlarmReceiver", "Disabling AlarmReceiver...");
            disableComponent(context);
            cancelAlarm(context);
        } else {
            Util.log("AlarmReceiver", "AlarmReceiver already disabled!");
        }
    }

    private static void enableComponent(final Context context) {
        final ComponentName componentName = new ComponentName(context, AlarmReceiver.class);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * When already enabled it still reschedules, so a repeated call moves the alarm to whatever
     * getSecondsUntilNextSync gives now.
     */
    public static synchronized void enable(final Context context) {
        if (AlarmReceiver.isEnabled(context)) {
            Util.log("AlarmReceiver", "AlarmReceiver already enabled!");

            // Update alarm time
            AlarmReceiver.scheduleAlarm(context, AlarmReceiver.getSecondsUntilNextSync());
        } else {
            Util.log("AlarmReceiver", "Enabling AlarmReceiver...");
            enableComponent(context);
            AlarmReceiver.scheduleAlarm(context, AlarmReceiver.getSecondsUntilNextSync());
        }
    }

    /**
     * Only an explicit ENABLED setting counts. The DEFAULT state, returned before any setting is
     * made, reads as disabled, so the first enable goes through enableComponent.
     */
    private static boolean isEnabled(final Context context) {
        final ComponentName componentName = new ComponentName(context, AlarmReceiver.class);
        return (context.getPackageManager().getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Key under which saveLastSyncTime stores the wall-clock milliseconds of the last sync as a
     * decimal string.
     */
    private final static String ALARM_FEATURE_FLAG_KEY = "last.sync.time";

    private final static String OBLENEX_ALARM_ACTION_NAME = "fi.oblenex.service.server.communication.AlarmReceiver.ACTION_EXECUTE";

    private static synchronized void cancelAlarm(Context context) {
        Util.log("AlarmReceiver", "Remove alarm");
        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(OBLENEX_ALARM_ACTION_NAME);
        // The request code and action must match scheduleAlarm's, since AlarmManager cancels by
        // PendingIntent equality. With a different code the scheduled alarm would stay in place.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234324223, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The reservation list fetch runs only for ROLE_USER. A SessionException while reading the
     * user skips just that step, and the general synchronize call below still runs for every role.
     */
    private void synchronize(final Context context) {
        Util.log("AlarmReceiver", "synchronize()");

        try {
            // Only end users fetch their current reservation list
            if (AppState.getUser(false).getRole().equals("ROLE_USER")) {
                new ReservationClient().getCurrentReservationList(new ServerCallback() {
                    @Override
                    public String onResult(String result) {
                        Util.log("AlarmReceiver", "Get current reservation list " + result);
                        return null;
                    }
                });
            }
        } catch (SessionException e) {
            Util.log("AlarmReceiver", e.getMessage(), e);
            e.printStackTrace();
        }

        new ReservationClient().synchronize(new ServerCallback() {});
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Util.log("AlarmReceiver", "onReceive() with " + intent.getAction());

        // This must be set first, because synchronize later reads the context back through
        // Util.getContext().
        Util.setContext(context);

        // Logging out turns the receiver off entirely, so no further alarm or boot broadcasts
        // reach it until enable is called again.
        if (!AppState.isLoggedIn()) {
            Util.log("AlarmReceiver", "End user is not logged in, disabling AlarmReceiver...");
            disable(context);
            return;
        }

        // Only the boot and alarm actions are handled; any other action falls out of the switch
        // without doing anything.
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
                Util.log("AlarmReceiver", "Setting alarm to execute in 2 minutes...");
                // Alarms do not survive a reboot, so a fresh one is set two minutes out instead of
                // computing the normal delay.
                AlarmReceiver.scheduleAlarm(context, 120);
                break;
            case OBLENEX_ALARM_ACTION_NAME:
                Util.log("AlarmReceiver", "Executing alarm...");

                // Refresh the token on the background handler
                final long currentTime = System.currentTimeMillis();
                Util.getNamedHandler("OblenexServiceHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        Util.log("AlarmReceiver", "Refreshing token with server...");
                        AppState.refreshToken();
                    }
                });

                // 4 * 60 * 1000 * 60 is 14,400,000 ms, four hours. With no stored time
                // getLastSyncTime gives 0, so the first alarm always passes this check and syncs.
                if (!(currentTime - AlarmReceiver.getLastSyncTime() > 4 * 60 * 1000 * 60)) {
                    Util.log("AlarmReceiver", "Not synchronizing, previous sync was less than four hours ago");
                } else {
                    // The time is saved before the sync is posted, so an alarm arriving before the
                    // posted work runs already sees the new time and skips the sync.
                    AlarmReceiver.saveLastSyncTime(currentTime);
                    Util.getNamedHandler("OblenexServiceHandler").post(new Runnable() {
                        @Override
                        public void run() {
                            Util.log("AlarmReceiver", "Synchronizing with the server...");
                            AlarmReceiver.this.synchronize(Util.getContext());
                        }
                    });
                }
                Util.log("AlarmReceiver", "Alarm execution done!");

                // Set up next alarm
                Util.getNamedHandler("OblenexServiceHandler").post(new Runnable() {
                    @Override
                    public void run() {
                        AlarmReceiver.scheduleAlarm(context, AlarmReceiver.getSecondsUntilNextSync());
                    }
                });
                break;
        }
    }

    private static void disableComponent(final Context context) {
        final ComponentName componentName = new ComponentName(context, AlarmReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Worked case: a last sync 3 h ago gives 4 h − 3 h = 3,600,000 ms. If the token expires in 30
     * min, delta 1,800,000 is smaller, giving 1,800,000 − 60,000 = 1,740,000 ms, returned as 1740
     * s. A sync older than four hours, or an already expired token, gives a negative value that
     * the final max lifts to 60 s.
     */
    private static int getSecondsUntilNextSync() {
        final long currentTime = System.currentTimeMillis();

        // Synchronization minimum interval is four hours
        final long lastSyncTime = AlarmReceiver.getLastSyncTime();
        long timeUntilNextSync;
        if (lastSyncTime == 0) { // If no previous sync time found, set up next alarm in 8 hours
            // With no token expiry known, the default four-hour delta below is smaller than this,
            // so the result becomes 4 h minus one minute, 14,340 s.
            timeUntilNextSync = (long) 8 * 60 * 60 * 1000;
        } else { // Set up next alarm using normal synchronization frequency
            timeUntilNextSync = 4 * 60 * 60 * 1000 - (currentTime - AlarmReceiver.getLastSyncTime());
        }

        // Check token validity and if token expires before minimum sync interval, set up next alarm before token expiry
        long delta = 4 * 60 * 60 * 1000;
        if (AppState.getTokenExpiry() != null) {
            delta = AppState.getTokenExpiry().getTime() - currentTime;
        }
        if (delta < timeUntilNextSync) {
            timeUntilNextSync = delta - 60 * 1000;
        }

        // Return seconds, with a minimum of 60 seconds
        return (int) (Math.max(timeUntilNextSync, 60 * 1000) / 1000);
    }

    /**
     * Formats seconds as H:MM:SS for the log only; hours are neither padded nor capped, so 3725
     * gives 1:02:05.
     */
    private static String formatDuration(final int secondsToTrigger) {
        String result = "";

        final int hours = secondsToTrigger / 3600;
        final int remainingSeconds = secondsToTrigger % 3600;
        final int minutes = remainingSeconds / 60;
        final int seconds = remainingSeconds % 60;

        result = hours + "";

        String minutesString = minutes + "";
        if (minutesString.length() == 1) {
            minutesString = "0" + minutesString;
        }
        result += ":" + minutesString;

        String secondsString = seconds + "";
        if (secondsString.length() == 1) {
            secondsString = "0" + secondsString;
        }
        result += ":" + secondsString;

        return result;
    }

    private static void scheduleAlarm(final Context context, final int secondsFromNow) {
        final long currentTime = System.currentTimeMillis();
        Util.log("AlarmReceiver", "Setting alarm to trigger "
                + secondsFromNow + " seconds " + "(" + formatDuration(secondsFromNow) + ")" + " from now" + " (around " + new Date(currentTime + secondsFromNow * 1000L) + ")...");

        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(OBLENEX_ALARM_ACTION_NAME);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent with this code and action, so a
        // rescheduled alarm replaces the previous one instead of adding a second.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234324223, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and ignores wall-clock changes. It does not wake the
        // device, and setAndAllowWhileIdle lets it fire during Doze. The 1000L keeps the
        // millisecond product in long arithmetic.
        AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + secondsFromNow * 1000L, pendingIntent);
    }

    private static void saveLastSyncTime(final long time) {
        FeatureFlags.getInstance().put(ALARM_FEATURE_FLAG_KEY, "" + time);
    }

    /**
     * Returns 0 when nothing is stored, which getSecondsUntilNextSync and onReceive treat as never
     * synced.
     */
    private static long getLastSyncTime() {
        final String lastSyncTime = FeatureFlags.getInstance().get(ALARM_FEATURE_FLAG_KEY);
        if (lastSyncTime == null) {
            return 0;
        } else {
            return Long.parseLong(lastSyncTime);
        }
    }
}
