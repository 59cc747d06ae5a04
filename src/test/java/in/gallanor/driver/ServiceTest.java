/*
 * Robolectric tests that drive the real service through DriverHost and check its effects end to
 * end. Before each test the host is launched with driver permissions, and after it the host is
 * closed. A test goes online with a duty lifetime, then feeds location fixes, changes the
 * backend's state or taps notification actions. It then polls with waitFor until the
 * notifications, the DutyStore contents or the backend's records reach the expected values.
 */
package in.gallanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  /**
   * Duty lifetime passed to goOnline, long enough that no renewal is due during a test.
   */
  private static final long HOURS_8 = 8 * 3_600_000L;
  private DriverHost host;

  @Before
  public void setUp() throws Exception {
    // Permissions must be granted before launch, or the service would start without them.
    host = new DriverHost().grantDriverPermissions();
    host.launch();
  }

  @After
  public void tearDown() {
    host.close();
  }

  private Notification notification(int id) {
    // Returns null when no notification with that id is showing, and the tests compare with null
    // to see one posted or removed.
    return shadowOf(host.notifications()).getNotification(id);
  }

  private String text(int id) {
    // Assumes the notification exists; call it only after waiting for it.
    return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  private void tapGoOffline() {
    // Replays the first action of the duty notification (id 3601) as a service start, then pumps
    // the host so the command is handled before the test goes on.
    host.app.startService(shadowOf(notification(3601).actions[0].actionIntent).getSavedIntent());
    host.pump();
  }

  @Test
  public void stopTellsTheBackendAndEndsDuty() throws Exception {
    host.goOnline(HOURS_8);
    host.fix(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946);
    // The backend marks a driver online only when it accepts a location report, so this waits for
    // the first fix to be reported.
    assertTrue(host.waitFor(() -> host.backend.isOnline(DriverHost.DRIVER), 5_000));
    // post returns a listener id at once, and the stop's answer arrives later through answers.
    String stop = host.post("stop", "{}");
    JSONObject refused = host.call("start", new JSONObject().put("apiBase", host.backend.baseUrl())
      .put("dutyToken", host.backend.currentToken(DriverHost.DRIVER)).toString());
    // While the stop is still in progress, a new start is refused with DUTY_STOPPING rather than
    // being queued.
    assertEquals("DUTY_STOPPING", refused.getString("code"));
    assertTrue(host.waitFor(() -> !host.answers(stop).isEmpty(), 10_000));
    assertFalse(host.answers(stop).get(0).getBoolean("online"));
    assertFalse(host.answers(stop).get(0).getBoolean("running"));
    assertNull(host.service);
    assertFalse(new DutyStore(host.app).isEnabled());
    assertFalse(host.backend.isOnline(DriverHost.DRIVER));
    // A stop after duty has already ended still answers with online false.
    assertFalse(host.call("stop", "{}").getBoolean("online"));
  }

  @Test
  public void goOfflineActionKeepsAnActiveTripAndMarksAFailureStale() throws Exception {
    host.goOnline(HOURS_8);
    // Reporting web polling ready with no trip makes the go-offline action appear on the duty
    // notification.
    host.call("setWebPollingReady", "{\"ready\":true,\"tripActive\":false}");
    assertTrue(host.waitFor(() -> notification(3601).actions != null, 5_000));
    host.backend.startTrip(DriverHost.DRIVER, "trip-1");
    // The backend answers the offline request with ACTIVE_TRIP, so duty stays enabled, the trip is
    // saved and the action is removed.
    tapGoOffline();
    DutyStore store = new DutyStore(host.app);
    assertTrue(host.waitFor(() -> store.getTripState().tripActive, 10_000));
    assertTrue(store.isEnabled());
    assertTrue(host.waitFor(() -> notification(3601).actions == null || notification(3601).actions.length == 0, 5_000));
    host.backend.endTrip(DriverHost.DRIVER);
    host.call("setWebPollingReady", "{\"ready\":true,\"tripActive\":false}");
    assertTrue(host.waitFor(() -> notification(3601).actions != null && notification(3601).actions.length == 1, 5_000));
    // With the backend down the offline request cannot complete, so duty stays enabled and the
    // notification reports the failure.
    host.backend.stop();
    tapGoOffline();
    assertTrue(host.waitFor(DriverOnlineService::isRunningPingStale, 10_000));
    assertTrue(host.waitFor(() -> text(3601).startsWith("Can't reach RoadHop"), 5_000));
    assertTrue(store.isEnabled());
  }

  @Test
  public void noHeartbeatMarksTheStatusStaleUntilFreshFixesAreReportedAtTheBalancedPace() throws Exception {
    host.goOnline(HOURS_8);
    String locations = host.listen("location");
    // With no fix for 46 s the ping becomes stale and the notification text changes to the failure
    // message.
    host.advance(46_000);
    assertTrue(host.waitFor(DriverOnlineService::isRunningPingStale, 8_000));
    assertTrue(host.waitFor(() -> text(3601).startsWith("Can't reach RoadHop"), 5_000));
    host.fix(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946);
    assertTrue(host.waitFor(() -> host.backend.locations(DriverHost.DRIVER).size() == 1, 5_000));
    assertEquals(77.5946, host.answers(locations).get(0).getDouble("lng"), 1e-9);
    assertTrue(host.waitFor(() -> text(3601).startsWith("Sharing your location"), 5_000));
    // Waits 1.5 s to show that no second report follows without a new fix.
    host.waitFor(() -> false, 1_500);
    assertEquals(1, host.backend.locations(DriverHost.DRIVER).size());
    // Moves the clock 8 s so the next fix is reported, and the second report carries its latitude.
    host.advance(8_000);
    host.fix(LocationManager.NETWORK_PROVIDER, 12.9720, 77.5950);
    assertTrue(host.waitFor(() -> host.backend.locations(DriverHost.DRIVER).size() == 2, 5_000));
    assertEquals(12.9720, host.answers(locations).get(1).getDouble("lat"), 1e-9);
  }

  @Test
  public void anOfferWhileHiddenIsEmittedOnceNotifiedAndExpires() throws Exception {
    host.goOnline(HOURS_8);
    String offers = host.listen("offer");
    host.hide();
    // The offer expires 10 s from now while the app is hidden.
    host.backend.postOffer(DriverHost.DRIVER, "offer-1", "trip-9", "MG Road Metro, Gate 2", "250", System.currentTimeMillis() + 10_000);
    assertTrue(host.waitFor(() -> notification(3602) != null, 5_000));
    assertEquals("New ride offer", notification(3602).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("\u20B9250 \u00B7 MG Road Metro, Gate 2", text(3602));
    // The offer notification is removed after expiry, and the offer listener received it exactly
    // once.
    assertTrue(host.waitFor(() -> notification(3602) == null, 15_000));
    assertEquals(1, host.answers(offers).size());
    assertEquals("trip-9", host.answers(offers).get(0).getString("tripId"));
  }

  @Test
  public void aTripThatEndsOnTheServerIsSavedAndNotified() throws Exception {
    host.goOnline(HOURS_8);
    host.hide();
    host.backend.startTrip(DriverHost.DRIVER, "trip-3");
    DutyStore store = new DutyStore(host.app);
    assertTrue(host.waitFor(() -> store.getTripState().tripActive, 5_000));
    LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    // During a trip the service asks for GPS updates.
    assertTrue(host.waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 5_000));
    host.backend.endTrip(DriverHost.DRIVER);
    // Advancing 10 s lets the service poll the trip again and see that it ended.
    host.advance(10_000);
    assertTrue(host.waitFor(() -> notification(3604) != null, 5_000));
    assertFalse(store.getTripState().tripActive);
  }

  @Test
  public void aDutyTokenNearItsDeadlineIsRenewedOnce() throws Exception {
    String updates = host.listen("sessionUpdated");
    // A 60 min lifetime is already near the deadline, so a renewal starts right after going
    // online.
    host.goOnline(60 * 60_000L);
    String first = host.backend.currentToken(DriverHost.DRIVER);
    assertTrue(host.waitFor(() -> host.backend.refreshCount(DriverHost.DRIVER) == 1, 5_000));
    DutyStore store = new DutyStore(host.app);
    assertTrue(host.waitFor(() -> !store.currentSession().dutyToken.equals(first), 5_000));
    assertEquals(host.backend.currentToken(DriverHost.DRIVER), store.currentSession().dutyToken);
    assertTrue(host.waitFor(() -> !host.answers(updates).isEmpty(), 5_000));
    assertEquals(store.currentSession().dutyToken, host.answers(updates).get(0).getJSONObject("session").getString("dutyToken"));
    // A 2 s pause confirms that the renewed token does not set off a second refresh.
    host.waitFor(() -> false, 2_000);
    assertEquals(1, host.backend.refreshCount(DriverHost.DRIVER));
  }

  @Test
  public void aRevokedDriverIsTakenOffline() throws Exception {
    host.goOnline(HOURS_8);
    host.hide();
    // Once the driver is revoked, the backend rejects calls with REAUTHENTICATION_REQUIRED. The
    // service then stops, shows the offline notification (3603) and disables duty.
    host.backend.revoke(DriverHost.DRIVER);
    assertTrue(host.waitFor(() -> host.service == null, 10_000));
    assertEquals("You are offline", notification(3603).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertFalse(new DutyStore(host.app).isEnabled());
  }
}
