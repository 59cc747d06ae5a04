/*
 * Tests the PersistentOnline plugin end to end through DriverHost. Each test gets a fresh host
 * with a running backend, launches MainActivity, and calls the plugin the way the web app does. It
 * then checks the plugin's answers, the DriverOnlineService, the status notification, location
 * requests and the persisted DutyStore. Some tests post a call and keep working while it is
 * pending, because the answer only comes after a permission flow or a settings screen.
 */
package in.gallanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  /**
   * Eight hours in milliseconds, 28,800,000: a token lifetime long enough to never expire during a
   * test.
   */
  private static final long HOURS_8 = 8 * 3_600_000L;
  private DriverHost host;

  @Before
  public void setUp() throws Exception {
    host = new DriverHost();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /**
   * Sends only apiBase and dutyToken. Returns the rejection's "code", or "" when the call
   * resolved, since optString answers "" for a missing key.
   */
  private String start(String apiBase, String dutyToken) throws Exception {
    JSONObject answer = host.call("start", new JSONObject().put("apiBase", apiBase).put("dutyToken", dutyToken).toString());
    return answer.optString("code");
  }

  private LocationManager locationManager() {
    return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * The status notification, under the id that the restart test also finds as the service's
   * foreground notification id.
   */
  private Notification statusNotification() {
    return shadowOf(host.notifications()).getNotification(3601);
  }

  @Test
  public void startGoesOnlineInTheForeground() throws Exception {
    host.grantDriverPermissions().launch();
    JSONObject status = host.goOnline(HOURS_8);
    // A successful start answers running, ready and online, and the session holds the backend's
    // current token.
    assertTrue(status.getBoolean("running"));
    assertTrue(status.getBoolean("ready"));
    assertTrue(status.getBoolean("online"));
    assertEquals(host.backend.currentToken(DriverHost.DRIVER), status.getJSONObject("session").getString("dutyToken"));
    // With no ride active, the service asks for location from the network provider, and only one
    // such request is made.
    assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
    assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
  }

  @Test
  public void startRefusesWhatCannotGoOnline() throws Exception {
    host.grantDriverPermissions().launch();
    String base = host.backend.baseUrl();
    String token = host.backend.issueDutyToken(DriverHost.DRIVER, HOURS_8);
    // Plain http, a user-info part and a query string are each refused as an api base.
    assertEquals("INVALID_API_BASE", start(base.replace("https:", "http:"), token));
    assertEquals("INVALID_API_BASE", start(base.replace("https://", "https://driver@"), token));
    assertEquals("INVALID_API_BASE", start(base + "?debug=1", token));
    assertEquals("INVALID_SESSION", start(base, ""));
    // Denials accumulate, so the codes show the order of the checks. Missing fine location is
    // reported before background location, which is reported before notifications.
    shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("NOTIFICATION_PERMISSION_REQUIRED", start(base, token));
    shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    assertEquals("BACKGROUND_LOCATION_PERMISSION_REQUIRED", start(base, token));
    shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals("LOCATION_PERMISSION_REQUIRED", start(base, token));
    // After hiding, three permissions are denied, yet ACTIVITY_NOT_VISIBLE is the code reported.
    host.hide();
    assertEquals("ACTIVITY_NOT_VISIBLE", start(base, token));
    // None of the refused starts enabled a session.
    assertFalse(new DutyStore(host.app).isEnabled());
  }

  @Test
  public void statusReportsTheDutyTheLatestFixAndAStaleFix() throws Exception {
    host.grantDriverPermissions().launch();
    JSONObject offline = host.call("status", "{}");
    assertFalse(offline.getBoolean("online"));
    // While offline, the status carries no session.
    assertFalse(offline.has("session"));
    host.goOnline(HOURS_8);
    host.fix(LocationManager.NETWORK_PROVIDER, 12.9716, 77.5946);
    JSONObject status = host.call("status", "{}");
    assertTrue(status.getBoolean("appVisible"));
    assertEquals(DriverHost.DRIVER, status.getJSONObject("session").getString("riderId"));
    assertEquals(12.9716, status.getJSONObject("latestLocation").getDouble("lat"), 1e-9);
    assertTrue(status.getLong("lastLocationAt") > 0);
    assertFalse(status.has("failureReason"));
    // Moves the clock 31 seconds with no new fix. The test then waits until the service reports
    // itself running but unreliable, after which status flags the fix as stale.
    host.advance(31_000);
    assertTrue(host.waitFor(DriverOnlineService::isRunningAndUnreliable, 8_000));
    status = host.call("status", "{}");
    assertTrue(status.getBoolean("locationStale"));
    assertEquals("LOCATION_FIX_STALE", status.getString("failureReason"));
  }

  @Test
  public void updateSessionStoresTokensOnlyWhileOnline() throws Exception {
    host.grantDriverPermissions().launch();
    // While offline, updateSession stores nothing, and the stored duty token stays empty.
    host.call("updateSession", "{\"dutyToken\":\"offline-token\"}");
    assertEquals("", new DutyStore(host.app).currentSession().dutyToken);
    String token = host.backend.issueDutyToken(DriverHost.DRIVER, HOURS_8);
    // Goes online using accessToken, refreshToken and expiresAt instead of the dutyToken keys.
    host.call("start", new JSONObject().put("apiBase", host.backend.baseUrl())
      .put("accessToken", token).put("refreshToken", "refresh-1").put("expiresAt", host.backend.dutyExpiresAt(DriverHost.DRIVER)).toString());
    long expiresAt = host.backend.dutyExpiresAt(DriverHost.DRIVER) + 60_000L;
    JSONObject session = host.call("updateSession", new JSONObject().put("dutyToken", token)
      .put("dutyExpiresAt", expiresAt).put("displayName", "Asha").toString()).getJSONObject("session");
    assertEquals(token, session.getString("dutyToken"));
    assertEquals(expiresAt, session.getLong("dutyExpiresAt"));
    // After the update, the session reports empty access and refresh tokens. The new duty token,
    // its expiry and the display name are kept.
    assertEquals("", session.getString("accessToken"));
    assertEquals("", session.getString("refreshToken"));
    assertEquals("Asha", session.getString("displayName"));
  }

  @Test
  public void tripAndOfferStateAreTakenOnlyFromTheVisiblePollingApp() throws Exception {
    host.grantDriverPermissions().launch();
    host.goOnline(HOURS_8);
    // The Go offline action appears only after the web app reports that polling is ready.
    assertEquals(0, statusNotification().actions == null ? 0 : statusNotification().actions.length);
    host.call("setWebPollingReady", "{\"ready\":true,\"tripActive\":false,\"offerActive\":false}");
    assertTrue(host.waitFor(() -> statusNotification().actions != null && statusNotification().actions.length == 1, 5_000));
    assertEquals("Go offline", statusNotification().actions[0].title.toString());
    // An active ride switches location to a GPS request, drops the network request and removes the
    // Go offline action.
    host.call("setRideActive", "{\"active\":true}");
    assertTrue(host.waitFor(() -> shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size() == 1, 5_000));
    assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    assertTrue(statusNotification().actions == null || statusNotification().actions.length == 0);
    // Once hidden, the app's reports are ignored. The GPS request stays and the stored trip stays
    // active.
    host.hide();
    host.call("setRideActive", "{\"active\":false}");
    host.call("setOfferActive", "{\"active\":false}");
    assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    assertTrue(new DutyStore(host.app).getTripState().tripActive);
  }

  @Test
  public void dutyPermissionsAreAskedInTurn() throws Exception {
    // The app is launched without the driver permissions, so the full request sequence runs.
    Activity activity = host.launch();
    ShadowActivity shadow = shadowOf(activity);
    // Posted, because the answer comes only after every step of the sequence.
    String id = host.post("requestDutyPermissions", "{}");
    assertTrue(host.waitFor(() -> shadow.getLastRequestedPermission() != null, 5_000));
    // Foreground location is asked first, and notifications after it.
    grant(activity, shadow.getLastRequestedPermission(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    assertTrue(host.waitFor(() -> List.of(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS), 5_000));
    grant(activity, shadow.getLastRequestedPermission(), Manifest.permission.POST_NOTIFICATIONS);
    // Background location is reached through a dialog whose positive button opens this app's
    // details settings.
    assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5_000));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(host.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 5_000));
    Intent settings = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // Granted before the settings result is delivered, so the plugin's recheck sees it.
    shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    shadow.receiveResult(settings, Activity.RESULT_OK, null);
    assertTrue(host.waitFor(() -> !host.answers(id).isEmpty(), 5_000));
    JSONObject granted = host.answers(id).get(0);
    assertTrue(granted.getBoolean("location"));
    assertTrue(granted.getBoolean("notifications"));
    assertTrue(granted.getBoolean("backgroundLocation"));
  }

  /**
   * Grants the given permissions, then answers the request as the system would. Each requested
   * permission gets 0 (granted) or -1 (denied), according to the app's current state.
   */
  private void grant(Activity activity, ShadowActivity.PermissionsRequest request, String... permissions) {
    shadowOf(host.app).grantPermissions(permissions);
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = host.app.checkSelfPermission(request.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED ? 0 : -1;
    }
    // As the system's permission dialog answers: the activity takes a new request only after this one.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    // Pumping afterwards lets the plugin's next step, posted to the main looper, run.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    host.pump();
  }

  @Test
  public void tappingANotificationEmitsAppOpenForALateListener() throws Exception {
    host.grantDriverPermissions().launch();
    host.goOnline(HOURS_8);
    host.hide();
    // The notification's saved intent is delivered to the running activity, just as a tap would
    // deliver it.
    Intent tap = shadowOf(statusNotification().contentIntent).getSavedIntent();
    host.activity.newIntent(tap);
    host.pump();
    // The listener is added after the tap, yet it still receives appOpen with source
    // "notification". The event is held until someone listens.
    String listener = host.listen("appOpen");
    assertTrue(host.waitFor(() -> !host.answers(listener).isEmpty(), 5_000));
    assertEquals("notification", host.answers(listener).get(0).getString("source"));
  }

  @Test
  public void resumesAfterTheProcessWasReclaimed() throws Exception {
    host.grantDriverPermissions().launch();
    host.goOnline(HOURS_8);
    host.hide();
    // Destroying the service and restarting it without an intent, as Android does for a sticky
    // service, resumes the stored session until it is start-ready.
    host.service.destroy();
    host.service = null;
    host.restartServiceWithoutIntent();
    assertTrue(host.waitFor(DriverOnlineService::isStartReady, 5_000));
    host.service.destroy();
    host.service = null;
    // Showing the app again also brings the service back to start-ready.
    host.show();
    assertTrue(host.waitFor(DriverOnlineService::isStartReady, 5_000));
    host.service.destroy();
    host.service = null;
    DutyStore store = new DutyStore(host.app);
    // A new generation with an empty api base and token cannot go online. On restart, the service
    // stops itself, so pump destroys it and clears host.service, and the store is disabled. The
    // service still posted foreground notification 3601 before stopping.
    store.startNewGeneration("", "", 0L, "", "", 0L, DriverHost.DRIVER, "", null);
    DriverOnlineService refused = host.restartServiceWithoutIntent();
    assertTrue(host.waitFor(() -> host.service == null, 5_000));
    assertFalse(store.isEnabled());
    assertEquals(3601, shadowOf(refused).getLastForegroundNotificationId());
  }

  @Test
  public void plaintextStateMovesIntoTheEncryptedStore() throws Exception {
    String token = host.backend.issueDutyToken(DriverHost.DRIVER, HOURS_8);
    // Writes state in the old plaintext preferences: generation 4, online, with an api base and
    // token.
    host.app.getSharedPreferences("persistent_online_v1", Context.MODE_PRIVATE).edit()
      .putLong("generation", 4L).putBoolean("online", true)
      .putString("api_base", host.backend.baseUrl()).putString("duty_token", token).commit();
    host.grantDriverPermissions().launch();
    JSONObject status = host.call("status", "{}");
    // On launch the old state is moved. Status is online with the same token, and the plaintext
    // preferences are emptied.
    assertTrue(status.getBoolean("online"));
    assertEquals(token, status.getJSONObject("session").getString("dutyToken"));
    assertTrue(host.app.getSharedPreferences("persistent_online_v1", Context.MODE_PRIVATE).getAll().isEmpty());
    File secure = new File(host.app.getDataDir(), "shared_prefs/persistent_online_v2_secure.xml");
    // The secure preferences file does not hold the token in readable form.
    assertFalse(new String(Files.readAllBytes(secure.toPath())).contains(token));
    // The moved state carries no location, since no fix was taken.
    assertNull(status.optJSONObject("latestLocation"));
  }
}
