/*
 * Tests the sync alarm receiver through Robolectric's shadow AlarmManager: a fired alarm refreshes
 * the auth token, syncs reservations if the last sync is more than four hours old, and schedules
 * the next alarm. With no session the receiver disables itself and sets no new alarm, and boot
 * completion sets an alarm two minutes out. Setup logs in, which leaves the sync alarm pending;
 * the last sync time is kept in FeatureFlags under "last.sync.time" as a millisecond string.
 */
package fi.oblenex.service.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.fenrelio.spacehub.HostTestCase;

import fi.oblenex.service.common.FeatureFlags;
import fi.oblenex.service.data.Database;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import stubs.ReactHost;

public class AlarmReceiverTest extends HostTestCase {

    /**
     * The action the scheduled alarm's intent must carry.
     */
    private static final String ACTION_EXECUTE = "fi.oblenex.service.server.communication.AlarmReceiver.ACTION_EXECUTE";
    private static final long HOUR = 3600 * 1000;

    private ShadowAlarmManager alarms;

    @Before
    public void loginWithTheSyncAlarmSet() {
        alarms = shadowOf((AlarmManager) host.application.getSystemService(Context.ALARM_SERVICE));
        login(USER, PASSWORD);
    }

    @Test
    public void alarmRefreshesTheTokenSyncsAndSetsTheNextAlarm() {
        long start = System.currentTimeMillis();
        // A minute past the four-hour mark, so this alarm must sync.
        setLastSync(start - 4 * HOUR - 60000);
        ScheduledAlarm next = fireAndAwaitTheNextAlarm();
        // The sync stored the server's reservations, the first with id 7.
        assertEquals(7, Database.getInstance(host.application).getReservations().get(0).getId());
        assertEquals(1, host.server.posted("/auth/refresh").size());
        // The sync wrote a new last-sync time no earlier than the test's start.
        assertTrue(Long.parseLong(FeatureFlags.getInstance().get("last.sync.time")) >= start);
        // A minute before the refreshed token expires (in an hour, before the next four-hour sync).
        long inSeconds = (next.triggerAtTime - SystemClock.elapsedRealtime()) / 1000;
        // The upper bound is 3600 - 60 = 3540 seconds; the lower bound leaves room for time that
        // passed while the test ran.
        assertTrue(inSeconds > 3500 && inSeconds <= 3540);
        assertEquals(ACTION_EXECUTE, shadowOf(next.operation).getSavedIntent().getAction());
    }

    @Test
    public void alarmWithinFourHoursOfTheLastSyncDoesNotSync() {
        // A minute short of four hours, so no sync is due; the string is kept to check that the
        // flag is left untouched.
        String lastSync = String.valueOf(System.currentTimeMillis() - 4 * HOUR + 60000);
        setLastSync(Long.parseLong(lastSync));
        fireAndAwaitTheNextAlarm();
        // The token is refreshed even when no sync runs.
        assertEquals(1, host.server.posted("/auth/refresh").size());
        assertTrue(Database.getInstance(host.application).getReservations().isEmpty());
        assertEquals(lastSync, FeatureFlags.getInstance().get("last.sync.time"));
    }

    @Test
    public void alarmWithNobodyLoggedInDisablesTheReceiver() {
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        // A rejected login clears the session but leaves the alarm pending.
        call(callback -> sdk.authenticate(USER, "wrong", callback));
        // Fires the alarm left pending by the login in setup.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        // No further alarm is set and no token refresh is attempted.
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(host.server.posted("/auth/refresh").isEmpty());
    }

    @Test
    public void bootSetsTheAlarmInTwoMinutes() {
        host.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 120000 ms is the two minutes after boot.
        assertEquals(120000, alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime());
    }

    /** Delivers the pending sync alarm as the AlarmManager does and waits until the next one is set. */
    private ScheduledAlarm fireAndAwaitTheNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Polls until the receiver has scheduled the next alarm and returns it.
        return ReactHost.waitFor(alarms::peekNextScheduledAlarm);
    }

    private static void setLastSync(long time) {
        FeatureFlags.getInstance().put("last.sync.time", String.valueOf(time));
    }

    private int receiverState() {
        // Reads whether the receiver component is currently enabled or disabled in the package
        // manager.
        return host.application.getPackageManager().getComponentEnabledSetting(new ComponentName(host.application, AlarmReceiver.class));
    }
}
