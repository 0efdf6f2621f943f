/*
 * Exercises the SDK's Bluetooth paths against simulated locks: one-off nearby scans, the
 * background scan's found and lost events, and access requests with their results and errors.
 * Results come back as callback argument arrays, a lone message on error or null followed by the
 * value on success. Tests that must move time or start a lock while a request is pending call
 * accessResource directly and collect its result in an AtomicReference instead of going through
 * call.
 */
package com.fenrelio.spacehub.oblenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.fenrelio.spacehub.HostTestCase;

import fi.oblenex.service.data.Database;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import stubs.Lock;
import stubs.ReactHost;

public class RNOblenexSDKManagerBleTest extends HostTestCase {

  private static final String FRONT_DOOR = "AA:BB:CC:DD:EE:01";
  private static final String BACK_DOOR = "AA:BB:CC:DD:EE:02";
  /**
   * Access data the simulated front door accepts; a lock started with any other data answers
   * ACCESS_DENIED.
   */
  private static final String ACCESS_DATA = "EBESExQVFhc=";

  /**
   * Runs before every test; passing true makes the refresh fetch from the server rather than
   * answer from the stored list, so every test starts from the server's resources.
   */
  @Before
  public void loginAndRefresh() {
    login(USER, PASSWORD);
    call(callback -> sdk.refreshResourcesAndroid(true, callback));
  }

  @Test
  public void scanFindsTheUsersResourcesInRange() {
    new Lock(FRONT_DOOR, ACCESS_DATA).start();
    // Index 1 holds the array of stored resources that were seen in range; the started lock's
    // address is the front door's, so it shows up under id 01020304.
    Object[] result = call(sdk::scanForNearbyResourcesAndroid);
    WritableNativeMap resource = (WritableNativeMap) ((WritableNativeArray) result[1]).getMap(0);
    assertEquals("01020304", resource.getString("id"));
    assertEquals(-60, resource.getInt("rssi"));
  }

  @Test
  public void scanWithNothingInRangeGivesAnEmptyArray() {
    Object[] result = call(sdk::scanForNearbyResourcesAndroid);
    assertEquals(0, ((WritableNativeArray) result[1]).size());
  }

  @Test
  public void scanWithBluetoothOffIsAnError() {
    ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(false);
    assertArrayEquals(new Object[]{"Bluetooth is not enabled"}, call(sdk::scanForNearbyResourcesAndroid));
  }

  @Test
  public void backgroundScanEmitsFoundAndLostResources() {
    Lock lock = new Lock(FRONT_DOOR, ACCESS_DATA);
    lock.start();
    assertArrayEquals(new Object[]{null, "STARTED"}, call(sdk::startBackgroundScan));
    // Polls until the background scan has emitted its first event, the front door being found.
    ReactHost.waitFor(() -> host.context.getEmittedEvents().isEmpty() ? null : true);
    lock.stop();
    // Twelve seconds is longer than the ten seconds a lock may go unseen, so the stopped lock is
    // reported lost before the count is checked.
    ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
    // Exactly two events, found then lost, and the lost one is sent as RESOURCE_UPDATED.
    assertEquals(2, host.context.getEmittedEvents().size());
    assertEquals("RESOURCE_UPDATED", host.context.getEmittedEvents().get(1)[0]);
  }

  @Test
  public void accessResourceIsGranted() {
    new Lock(FRONT_DOOR, ACCESS_DATA).start();
    assertArrayEquals(new Object[]{null, "ACCESS_GRANTED"}, call(callback -> sdk.accessResource("01020304", callback)));
  }

  @Test
  public void accessResourceIsDeniedForOtherData() {
    new Lock(FRONT_DOOR, "AAAAAAAAAAA=").start();
    // A denial is still a successful callback: the error slot is null and the value is
    // ACCESS_DENIED.
    assertArrayEquals(new Object[]{null, "ACCESS_DENIED"}, call(callback -> sdk.accessResource("01020304", callback)));
  }

  @Test
  public void anotherLockLeavingRangeDoesNotEndAnAccess() throws Exception {
    Database database = Database.getInstance(host.application);
    // Appends a back door resource to the stored list; the refresh with false then answers from
    // that stored list without a fetch, so the scan tracks both doors.
    database.replaceResources(new JSONArray(database.getResources()).put(new JSONObject().put("resourceId", "BQYHCA==")
        .put("macAddress", BACK_DOOR)));
    call(callback -> sdk.refreshResourcesAndroid(false, callback));
    Lock backDoor = new Lock(BACK_DOOR, ACCESS_DATA);
    backDoor.start();
    assertArrayEquals(new Object[]{null, "STARTED"}, call(sdk::startBackgroundScan));
    ReactHost.waitFor(() -> host.context.getEmittedEvents().isEmpty() ? null : true);
    backDoor.stop();
    // Four seconds unseen is not yet enough for the back door to be reported lost.
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

    AtomicReference<Object[]> result = new AtomicReference<>();
    // The front door is not in range yet, so this access stays pending.
    sdk.accessResource("01020304", result::set);
    // The back door is lost (ten seconds unseen) before the eight second access timeout.
    ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
    // The back door has now been unseen for 11.5 seconds and is lost (the second event), yet the
    // access is still pending, so a different lock leaving range does not end it.
    assertEquals(2, host.context.getEmittedEvents().size());
    assertNull(result.get());
    // The front door appears before the eight-second access timeout has run out, so the pending
    // request completes.
    new Lock(FRONT_DOOR, ACCESS_DATA).start();
    assertArrayEquals(new Object[]{null, "ACCESS_GRANTED"}, ReactHost.waitFor(result::get));
  }

  @Test
  public void accessWithoutAValidRecordIsAnError() throws Exception {
    new Lock(FRONT_DOOR, ACCESS_DATA).start();
    // A record whose window ended at time 1 is expired, so the front door has no valid record and
    // the access fails with the generic message even though the lock is in range.
    JSONObject expired = new JSONObject().put("startTime", "0").put("endTime", "1").put("resourceType", 0).put("data", ACCESS_DATA);
    Database.getInstance(host.application).replaceResources(new JSONArray().put(new JSONObject().put("resourceId", "AQIDBA==")
        .put("macAddress", FRONT_DOOR).put("accessRecords", new JSONArray().put(expired))));
    assertArrayEquals(new Object[]{"Something went wrong when trying to access resource"},
        call(callback -> sdk.accessResource("01020304", callback)));
  }

  @Test
  public void accessThatCannotStartOnceTheLockIsFoundIsAnError() {
    AtomicReference<Object[]> result = new AtomicReference<>();
    // The request is made while Bluetooth is on and waits for the lock; the adapter is off by the
    // time the lock appears, so the access cannot start and reports the Bluetooth error.
    sdk.accessResource("01020304", result::set);
    ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(false);
    new Lock(FRONT_DOOR, ACCESS_DATA).start();
    assertArrayEquals(new Object[]{"Bluetooth is not enabled"}, ReactHost.waitFor(result::get));
  }

  @Test
  public void accessResourceChecksTheRequest() {
    // 0A0B0C0D is not among the stored resources.
    assertArrayEquals(new Object[]{"Cannot find the resource"}, call(callback -> sdk.accessResource("0A0B0C0D", callback)));
    // With location off the request is refused before any lock is looked for; it is switched back
    // on so the rest of the test is unaffected.
    ReactHost.setLocationEnabled(false);
    assertArrayEquals(new Object[]{"Location service not enabled"}, call(callback -> sdk.accessResource("01020304", callback)));
    ReactHost.setLocationEnabled(true);

    AtomicReference<Object[]> first = new AtomicReference<>();
    sdk.accessResource("01020304", first::set);
    // A second request while the first is still pending is refused at once.
    assertArrayEquals(new Object[]{"ANOTHER_REQUEST_ONGOING"}, call(callback -> sdk.accessResource("01020304", callback)));
    // No lock is ever started, so the first request ends with "Cannot find this resource", a
    // different message from the unknown-id error above.
    assertArrayEquals(new Object[]{"Cannot find this resource"}, ReactHost.waitFor(first::get));
  }
}
