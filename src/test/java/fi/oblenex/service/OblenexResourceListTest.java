/*
 * Checks how the resource list is fetched, stored and read back through the SDK's refresh call and
 * the service's list call, and how stored schedules and access records are interpreted. store
 * replaces every stored resource with a single JSON resource, so a test controls exactly what is
 * read back without a server fetch; onlyResource unpacks a successful SDK result into a plain map
 * for comparison.
 */
package fi.oblenex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.fenrelio.spacehub.HostTestCase;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.core.session.AppState;
import fi.oblenex.service.data.Database;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OblenexResourceListTest extends HostTestCase {

    /**
     * The map form of the single resource the server returns for USER, as the SDK reports it after
     * a refresh.
     */
    private static final Map<String, Object> FRONT_DOOR = Map.of("id", "01020304", "address", "Main street 1",
            "resourceDescription", "Front door", "rssi", 0);
    private static final String ERROR = "Something went wrong when refreshing the resources";

    @Test
    public void refreshFetchesAndStoresTheResources() {
        login(USER, PASSWORD);
        assertEquals(FRONT_DOOR, onlyResource(call(callback -> sdk.refreshResourcesAndroid(true, callback))));
        // The stored JSON keeps the lock's MAC address, keyed by the same hex id the SDK reports.
        assertEquals("AA:BB:CC:DD:EE:01", Database.getInstance(host.application).getResource("01020304").optString("macAddress"));
    }

    @Test
    public void withoutRefreshTheStoredListAnswersWithoutAFetch() {
        login(USER, PASSWORD);
        call(callback -> sdk.refreshResourcesAndroid(true, callback));
        // From here every /resources fetch fails with 500: refreshing with false still answers
        // from the stored list, while refreshing with true fetches and gets ERROR.
        host.server.refuse("/resources", 500);
        assertEquals(FRONT_DOOR, onlyResource(call(callback -> sdk.refreshResourcesAndroid(false, callback))));
        assertArrayEquals(new Object[]{ERROR}, call(callback -> sdk.refreshResourcesAndroid(true, callback)));
    }

    @Test
    public void notLoggedInIsAnError() {
        // Without a login even the stored-list path fails with the refresh error.
        assertArrayEquals(new Object[]{ERROR}, call(callback -> sdk.refreshResourcesAndroid(false, callback)));
    }

    @Test
    public void scheduleAnswersFromTheStoredRulesAndExceptionDays() throws Exception {
        login(USER, PASSWORD);
        // A weekday rule (Monday to Friday, 8 to 17) plus a priority exception for one day that
        // allows only 10 to 12.
        store("{'resourceId':'AQIDBA==','resourceSchedules':[{'name':'Office hours','kind':1,'startWeekday':'MONDAY',"
                + "'endWeekday':'FRIDAY','startTime':'08:00:00','endTime':'17:00:00'}],'protocolSchedules':[{'name':'Holiday',"
                + "'kind':1,'priority':1,'date':'2026-12-24','startTime':'10:00:00','endTime':'12:00:00'}]}");
        OblenexSchedule schedule = storedResources().get(0).getSchedule();
        // 9:00 on Wednesday the 23rd is inside the weekday rule.
        assertTrue(schedule.hasAccess(at(23, 9)));
        // On the 24th the exception replaces the weekday rule, so 9:00 is refused although it is a
        // Thursday.
        assertFalse(schedule.hasAccess(at(24, 9)));
        // 11:00 on the 24th falls within the exception's 10 to 12 window.
        assertTrue(schedule.hasAccess(at(24, 11)));
        // The 26th is a Saturday, outside Monday to Friday.
        assertFalse(schedule.hasAccess(at(26, 9)));
    }

    @Test
    public void currentEntryIsTheRecordTheStoredScheduleAllows() throws Exception {
        String record = "{'startTime':'0','endTime':'4102444800000','protocolType':0,";
        // Two records share the same window and protocol and differ only in resourceType and data;
        // the schedule covers every day and hour and has kind 2.
        store("{'resourceId':'CgsMDQ==','accessRecords':[" + record + "'resourceType':1,'data':'AQ=='}," + record
                + "'resourceType':2,'data':'Ag=='}],'resourceSchedules':[{'kind':2,'startWeekday':'SUNDAY',"
                + "'endWeekday':'SATURDAY','startTime':'00:00:00','endTime':'23:59:59'}]}");
        // Expects the second record's data, the one whose resourceType is 2, the same number as
        // the schedule's kind; the stored id is looked up by its hex form 0A0B0C0D.
        assertArrayEquals(new byte[]{2}, Util.selectCurrentEntry("0A0B0C0D", AppState.getAccessRecords("0A0B0C0D")).getData());
    }

    private void store(String resource) throws Exception {
        Database.getInstance(host.application).replaceResources(new JSONArray().put(new JSONObject(resource)));
    }

    @SuppressWarnings("unchecked")
    private static List<OblenexResource> storedResources() {
        // Adapts the list callback to call: the list on success, the error code on error, or the
        // exception's message if the call throws, so only a success puts a list at index 0.
        return (List<OblenexResource>) call(callback -> {
            try {
                OblenexService.getSharedInstance().getOblenexResourceList(false, new OblenexService.OblenexResourceListCallback() {
                    @Override
                    public void onSuccess(List<OblenexResource> resources) {
                        callback.invoke(resources);
                    }

                    @Override
                    public void onError(int errorCode) {
                        callback.invoke(errorCode);
                    }
                });
            } catch (OblenexException e) {
                callback.invoke(e.getMessage());
            }
        })[0];
    }

    private static Map<String, Object> onlyResource(Object[] result) {
        // A null error slot means success; index 1 must hold exactly one resource.
        assertEquals(null, result[0]);
        WritableNativeArray resources = (WritableNativeArray) result[1];
        assertEquals(1, resources.size());
        return ((WritableNativeMap) resources.getMap(0)).toHashMap();
    }

    /** December 2026 in the default time zone; the 24th is a Thursday. */
    private static Date at(int day, int hour) {
        // Calendar months are zero-based, hence the DECEMBER constant; the minute is always 0.
        return new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, 0).getTime();
    }
}
