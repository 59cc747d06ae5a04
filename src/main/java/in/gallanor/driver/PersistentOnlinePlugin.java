/*
 * Bridges the web layer to native driver duty code through Capacitor. Plugin methods check
 * permissions and input, save a duty session in DutyStore, and start or stop DriverOnlineService,
 * answering each call with a fresh status snapshot. The permission flow chains foreground
 * location, then notifications, then background location; each step's callback either moves on or
 * ends the call with the current grant map. Static emit methods build event payloads and post them
 * to the main thread. There they reach only the plugin held in the shared weak reference that load
 * sets and handleOnDestroy clears.
 */
package in.gallanor.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

@CapacitorPlugin(
  name = "PersistentOnline",
  permissions = {
    @Permission(alias = "location", strings = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    }),
    @Permission(alias = "backgroundLocation", strings = {
      Manifest.permission.ACCESS_BACKGROUND_LOCATION
    }),
    @Permission(alias = "notifications", strings = {
      Manifest.permission.POST_NOTIFICATIONS
    })
  }
)
public final class PersistentOnlinePlugin extends Plugin {

  // Every event, and the reply to stop, is posted through this handler so listener notification
  // and resolve run on the main looper.
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  // Shared by all static emitters. It is weak so a destroyed plugin is not kept alive, and it
  // starts empty, so anything emitted before load is dropped.
  private static WeakReference<PersistentOnlinePlugin> active = new WeakReference<>(null);

  // Runs after the runtime background-location prompt, used only below Android R, and always ends
  // the flow with the current grants.
  @PermissionCallback
  private void dutyBackgroundLocationPermissionResult(PluginCall call) {
    if (call != null) resolveDutyPermissions(call);
  }

  // Runs on return from App info on Android R and later; the result code is ignored and the grants
  // are read fresh.
  @ActivityCallback
  private void dutyBackgroundLocationSettingsResult(PluginCall call, ActivityResult result) {
    if (call != null) resolveDutyPermissions(call);
  }

  @PermissionCallback
  private void dutyForegroundPermissionResult(PluginCall call) {
    if (call == null) return;
    // Only fine location counts here, so a coarse-only answer ends the flow instead of moving on
    // to notifications.
    if (!hasLocationPermission(getContext())) {
      resolveDutyPermissions(call);
      return;
    }
    requestDutyNotificationPermission(call);
  }

  @PermissionCallback
  private void dutyNotificationPermissionResult(PluginCall call) {
    if (call == null) return;
    // If notifications are still unusable after the prompt, for example because the offers channel
    // was lowered, the background step is skipped.
    if (!hasNotificationPermission(getContext())) {
      resolveDutyPermissions(call);
      return;
    }
    requestDutyBackgroundLocationPermission(call);
  }

  private static void emit(String event, JSObject data, boolean retainForLateListeners) {
    // The active plugin is looked up when the posted task runs, not when it is queued, so an event
    // queued just before destroy is dropped; the flag asks Capacitor to keep the event for
    // listeners added later.
    MAIN.post(() -> {
      PersistentOnlinePlugin plugin = active.get();
      if (plugin != null) plugin.notifyListeners(event, data, retainForLateListeners);
    });
  }

  static void emitLocation(Location location) {
    // The same payload goes out under two event names, and neither is kept for late listeners.
    JSObject data = locationObject(location);
    emit("location", data, false);
    emit("locationUpdated", data, false);
  }

  static void emitOffer(DriverDutyApi.Offer offer) {
    JSObject data = new JSObject()
      .put("offerId", offer.offerId)
      .put("tripId", offer.tripId)
      .put("pickupAddress", offer.pickupAddress)
      .put("estimatedFare", offer.estimatedFare)
      .put("expiresAt", offer.expiresAt);
    // Only the "offer" copy is kept for late listeners; "offerAvailable" reaches only listeners
    // already attached.
    emit("offer", data, true);
    emit("offerAvailable", data, false);
  }

  static void emitPendingAppOpen() {
    String source = AppState.takePendingType();
    // An empty source means there is no pending open, so no event is sent.
    if (source.isEmpty()) return;
    emit("appOpen", new JSObject().put("source", source), true);
  }

  static void emitSessionUpdated(DutyStore.DutySession session) {
    // The payload carries the session tokens and is kept for late listeners.
    emit("sessionUpdated", new JSObject().put("session", sessionObject(session)), true);
  }

  static void emitStatusChanged(Context context) {
    JSObject status = statusObject(context);
    emit("statusChanged", status, false);
    emit("serviceStateChanged", status, false);
  }

  private static boolean hasBackgroundLocationPermission(Context context) {
    // Below Android Q background location is not a separate grant, so it counts as granted there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
      || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private static boolean hasLocationPermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  static boolean hasNotificationPermission(Context context) {
    // All three checks must pass: the runtime grant on Android 13 and later, app-wide
    // notifications enabled, and on O and later an offers channel that has not been lowered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // A channel that has not been created yet comes back null, and then the importance check
      // passes.
      NotificationChannel channel = manager == null
        ? null
        : manager.getNotificationChannel("gallanor-offers-private-v2");
      // A channel the user turned down below high importance cannot deliver ride alerts.
      if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
        return false;
      }
    }
    return true;
  }

  // Accepts only an https address with a non-empty host, no user info, and an empty or absent
  // query and fragment; a lone "?" gives an empty query and still passes. An http address or one
  // with credentials fails, and an empty or unparseable string throws and returns false.
  private static boolean isSecureApiBase(String value) {
    try {
      URL url = new URL(value);
      return "https".equalsIgnoreCase(url.getProtocol())
        && url.getHost() != null
        && !url.getHost().isEmpty()
        && url.getUserInfo() == null
        && (url.getQuery() == null || url.getQuery().isEmpty())
        && (url.getRef() == null || url.getRef().isEmpty());
    } catch (MalformedURLException ignored) {
      return false;
    }
  }

  private static JSObject locationObject(Location location) {
    JSObject data = new JSObject()
      .put("lat", location.getLatitude())
      .put("lng", location.getLongitude())
      .put("fixAtMs", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
    if (location.hasBearing()) data.put("heading", location.getBearing());
    // Android reports speed in metres per second, so 10 m/s becomes 36.0 kph. Absent bearing,
    // speed or accuracy keys are left out rather than sent as zero.
    if (location.hasSpeed()) data.put("speedKph", location.getSpeed() * 3.6d);
    if (location.hasAccuracy()) data.put("accuracyMetres", location.getAccuracy());
    return data;
  }

  private static long longValue(PluginCall call, String key) {
    // A missing key yields 0, which the store receives as an unset expiry.
    Long value = call.getLong(key, 0L);
    return value == null ? 0L : value.longValue();
  }

  private void openBackgroundLocationGrant(PluginCall call) {
    // From Android R the all-the-time grant is made on the app's settings page, so App info is
    // opened and the flow resumes in the settings callback. If the activity cannot be launched,
    // the call resolves at once with the current grants.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Intent settings = new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName())
      );
      try {
        startActivityForResult(call, settings, "dutyBackgroundLocationSettingsResult");
      } catch (RuntimeException exception) {
        resolveDutyPermissions(call);
      }
      return;
    }
    // Before Android R the system prompt can grant background location directly.
    requestPermissionForAlias("backgroundLocation", call, "dutyBackgroundLocationPermissionResult");
  }

  @ActivityCallback
  private void overlayPermissionResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // The permission is re-read rather than trusting the result; the overlay is refreshed only
    // when it was granted.
    boolean granted = ForegroundController.hasOverlayPermission(getContext());
    if (granted) DriverOnlineService.refreshOverlay(getContext());
    call.resolve(new JSObject().put("granted", granted));
  }

  private void requestDutyBackgroundLocationPermission(PluginCall call) {
    // Already granted, or no live activity to host the dialog: the flow ends with the current
    // grants instead of prompting.
    if (hasBackgroundLocationPermission(getContext())) {
      resolveDutyPermissions(call);
      return;
    }
    if (getActivity() == null || getActivity().isFinishing()) {
      resolveDutyPermissions(call);
      return;
    }
    // Each way out of the dialog ends in a resolve, so the call always settles. "Not now" and
    // cancel (back or outside tap) resolve directly. "Continue" resolves via the settings or
    // permission callback, or at once if launching fails. The last instruction line depends on the
    // Android version, matching the two grant paths.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
      .setTitle("Keep receiving rides after closing RoadHop")
      .setMessage(
        "While you are Online, RoadHop uses your precise location even when the app is closed. "
          + "This keeps your car live for riders and lets dispatch send nearby ride offers. "
          + "Location sharing stops when you go Offline. "
          + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? "In App info, open Permissions → Location and choose “Allow all the time”, then return to RoadHop."
            : "On the next screen choose “Allow all the time”.")
      )
      .setNegativeButton("Not now", (dialog, which) -> resolveDutyPermissions(call))
      .setPositiveButton("Continue", (dialog, which) -> openBackgroundLocationGrant(call))
      .setOnCancelListener(dialog -> resolveDutyPermissions(call));
    builder.show();
  }

  private void requestDutyNotificationPermission(PluginCall call) {
    // The runtime prompt is shown only on Android 13 and later, and only when the grant is
    // missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissionForAlias("notifications", call, "dutyNotificationPermissionResult");
      return;
    }
    // The grant exists but notifications are disabled or the channel is lowered, which no prompt
    // can fix, so the flow ends here.
    if (!hasNotificationPermission(getContext())) {
      resolveDutyPermissions(call);
      return;
    }
    requestDutyBackgroundLocationPermission(call);
  }

  private void requestOverlayInternal(PluginCall call) {
    // Already granted resolves true without opening settings. A failed settings launch resolves
    // false rather than rejecting.
    if (ForegroundController.hasOverlayPermission(getContext())) {
      call.resolve(new JSObject().put("granted", true));
      return;
    }
    Intent settings = new Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:" + getContext().getPackageName())
    );
    try {
      startActivityForResult(call, settings, "overlayPermissionResult");
    } catch (RuntimeException exception) {
      call.resolve(new JSObject().put("granted", false));
    }
  }

  // This is the single end point of the duty permission flow. Each grant is recomputed now, so a
  // caller who denied a later step still sees the earlier ones as true.
  private void resolveDutyPermissions(PluginCall call) {
    call.resolve(new JSObject()
      .put("location", hasLocationPermission(getContext()))
      .put("backgroundLocation", hasBackgroundLocationPermission(getContext()))
      .put("notifications", hasNotificationPermission(getContext())));
  }

  private static JSObject sessionObject(DutyStore.DutySession session) {
    return new JSObject()
      .put("dutyToken", session.dutyToken)
      .put("dutyExpiresAt", session.dutyExpiresAt)
      .put("accessToken", session.accessToken)
      .put("refreshToken", session.refreshToken)
      .put("expiresAt", session.accessExpiresAt)
      .put("riderId", session.riderId)
      .put("displayName", session.displayName);
  }

  // Built from a new DutyStore and live service flags on every call, so each reply reflects the
  // moment it was made. The session is included only while online with a server session, and the
  // latest stored fix is added when one exists.
  private static JSObject statusObject(Context context) {
    DutyStore store = new DutyStore(context);
    JSObject status = new JSObject()
      .put("supported", true)
      .put("running", DriverOnlineService.isServiceRunning())
      .put("ready", DriverOnlineService.isStartReady())
      .put("stopping", DriverOnlineService.isGateClosed())
      .put("online", store.isEnabled())
      .put("stale", DriverOnlineService.isRunningPingStale())
      .put("locationStale", DriverOnlineService.isRunningAndUnreliable())
      .put("overlayEnabled", store.isOverlayEnabled())
      .put("overlayPermission", ForegroundController.hasOverlayPermission(context))
      .put("appVisible", AppState.isVisible())
      .put("lastLocationAt", store.getLastLocationAt())
      .put("lastServerContactAt", store.lastServerContactAt());
    // A stale heartbeat takes precedence: when both flags are set, the reason is
    // LOCATION_HEARTBEAT_STALE.
    if (DriverOnlineService.isRunningPingStale()) {
      status.put("failureReason", "LOCATION_HEARTBEAT_STALE");
    } else if (DriverOnlineService.isRunningAndUnreliable()) {
      status.put("failureReason", "LOCATION_FIX_STALE");
    }
    DutyStore.DutySession session = store.currentSession();
    if (store.isEnabled() && session.hasServerSession()) {
      status.put("session", sessionObject(session));
    }
    DutyStore.LocationFix latest = store.getLastLocation();
    if (latest != null) status.put("latestLocation", locationObject(latest));
    return status;
  }

  private static String value(String input) {
    // Null becomes empty and whitespace is trimmed, so a blank string counts as missing in the
    // checks that follow.
    return input == null ? "" : input.trim();
  }

  @PluginMethod
  public void canDrawOverlay(PluginCall call) {
    call.resolve(new JSObject().put("granted", ForegroundController.hasOverlayPermission(getContext())));
  }

  @Override
  protected void handleOnDestroy() {
    // Clears only if this instance is still the active one, so destroying an older plugin after a
    // newer one has loaded leaves the newer one reachable.
    if (active.get() == this) active.clear();
  }

  @Override
  public void load() {
    active = new WeakReference<>(this);
    // An app open recorded before this plugin existed is emitted now that the weak reference
    // points here.
    emitPendingAppOpen();
  }

  /**
   * Native duty permission flow: foreground location, then notifications, then background location.
   */
  @PluginMethod
  public void requestDutyPermissions(PluginCall call) {
    // With fine location already granted, the foreground prompt is skipped and the flow goes
    // straight to notifications.
    if (!hasLocationPermission(getContext())) {
      requestPermissionForAlias("location", call, "dutyForegroundPermissionResult");
      return;
    }
    requestDutyNotificationPermission(call);
  }

  @PluginMethod
  public void requestOverlay(PluginCall call) {
    // Same as requestOverlayPermission.
    requestOverlayInternal(call);
  }

  @PluginMethod
  public void setOfferActive(PluginCall call) {
    // A missing or null flag is read as false.
    boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
    DriverOnlineService.sendOfferState(getContext(), active);
    call.resolve(statusObject(getContext()));
  }

  @PluginMethod
  public void setOverlayEnabled(PluginCall call) {
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    // The preference is stored before the refresh and the status reply, so the reply's
    // overlayEnabled already shows the new value.
    new DutyStore(getContext()).setOverlayEnabled(enabled);
    DriverOnlineService.refreshOverlay(getContext());
    call.resolve(statusObject(getContext()));
  }

  @PluginMethod
  public void requestOverlayPermission(PluginCall call) {
    requestOverlayInternal(call);
  }

  @PluginMethod
  public void setRideActive(PluginCall call) {
    boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
    DriverOnlineService.sendRideState(getContext(), active);
    call.resolve(statusObject(getContext()));
  }

  @PluginMethod
  public void setWebPollingReady(PluginCall call) {
    boolean ready = Boolean.TRUE.equals(call.getBoolean("ready", false));
    // The web side's "tripActive" key feeds the service's ride flag.
    boolean rideActive = Boolean.TRUE.equals(call.getBoolean("tripActive", false));
    boolean offerActive = Boolean.TRUE.equals(call.getBoolean("offerActive", false));
    DriverOnlineService.sendWebPolling(getContext(), ready, rideActive, offerActive);
    call.resolve(statusObject(getContext()));
  }

  @PluginMethod
  public void start(PluginCall call) {
    // The checks run in a fixed order, and the first failure rejects with its own code: visible
    // app, fine location, background location, notifications, API address, session.
    if (!AppState.isVisible() || getActivity() == null || getActivity().isFinishing()) {
      call.reject("Open the driver app before going online.", "ACTIVITY_NOT_VISIBLE");
      return;
    }
    if (!hasLocationPermission(getContext())) {
      call.reject("Location permission is required while you are online.", "LOCATION_PERMISSION_REQUIRED");
      return;
    }
    if (!hasBackgroundLocationPermission(getContext())) {
      call.reject("Allow location all the time so a reclaimed driver service can resume safely.", "BACKGROUND_LOCATION_PERMISSION_REQUIRED");
      return;
    }
    if (!hasNotificationPermission(getContext())) {
      call.reject("Notification permission is required for closed-app ride alerts.", "NOTIFICATION_PERMISSION_REQUIRED");
      return;
    }

    String apiBase = value(call.getString("apiBase"));
    if (!isSecureApiBase(apiBase)) {
      call.reject("A secure absolute API address is required.", "INVALID_API_BASE");
      return;
    }
    String dutyToken = value(call.getString("dutyToken"));
    String accessToken = value(call.getString("accessToken"));
    String refreshToken = value(call.getString("refreshToken"));
    // A refresh token alone is not a session; at least one of the duty or access tokens must be
    // present.
    if (dutyToken.isEmpty() && accessToken.isEmpty()) {
      call.reject("The driver session is missing.", "INVALID_SESSION");
      return;
    }

    // The session is saved and the service started only when no offline transition is in progress.
    Context appContext = getContext().getApplicationContext();
    DutyStore store = new DutyStore(appContext);
    // When the gate cannot be entered, nothing is saved and the call is rejected with
    // DUTY_STOPPING; when it is entered, the body settles the call itself.
    if (!DriverOnlineService.tryEnterGate(() -> {
      long saved = store.startNewGeneration(
        apiBase,
        dutyToken,
        longValue(call, "dutyExpiresAt"),
        accessToken,
        refreshToken,
        longValue(call, "expiresAt"),
        value(call.getString("riderId")),
        value(call.getString("displayName")),
        call.getBoolean("overlayEnabled")
      );
      // A negative result from the store marks a failed save, and the service is not started.
      if (saved < 0) {
        call.reject("Could not save the online duty session.", "SESSION_STORAGE_FAILED");
        return;
      }
      // The call stays open until the service reports. Readiness resolves with a status read at
      // that moment, and failure rejects with the service's code and message.
      DriverOnlineService.startDutyWithListener(appContext, new DriverOnlineService.StartListener() {
        @Override
        public void onReady() {
          call.resolve(PersistentOnlinePlugin.statusObject(appContext));
        }
        @Override
        public void onFailed(String code, String message) {
          call.reject(message, code);
        }
      });
    })) {
      call.reject("Please wait until going offline has finished, then try again.", "DUTY_STOPPING");
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(statusObject(getContext()));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Context appContext = getContext().getApplicationContext();
    DutyStore store = new DutyStore(appContext);
    // Nothing is running: clear the stored duty and answer at once.
    if (!store.isEnabled() && !DriverOnlineService.isServiceRunning()
        && !DriverOnlineService.isGateClosed()) {
      store.resetCurrent();
      call.resolve(statusObject(appContext));
      return;
    }
    // While duty is active or still winding down, the reply waits for the service's stop action
    // and is then posted to the main thread, so the status reflects the stopped state.
    DriverOnlineService.stopDutyWithAction(appContext, () ->
      MAIN.post(() -> call.resolve(PersistentOnlinePlugin.statusObject(appContext)))
    );
  }

  /**
   * Refreshes the stored session tokens while online; does nothing to the store when offline.
   */
  @PluginMethod
  public void updateSession(PluginCall call) {
    DutyStore store = new DutyStore(getContext());
    if (store.isEnabled()) {
      // Missing fields reach the store as empty strings or zero. Unlike the others, displayName is
      // passed untrimmed and may be null.
      store.updateDuty(
        value(call.getString("dutyToken")),
        longValue(call, "dutyExpiresAt"),
        value(call.getString("accessToken")),
        value(call.getString("refreshToken")),
        longValue(call, "expiresAt"),
        value(call.getString("riderId")),
        call.getString("displayName")
      );
    }
    call.resolve(statusObject(getContext()));
  }

  // Counterpart for a stored fix: NaN marks an absent heading, speed or accuracy, and the recorded
  // time is sent as it is, without the clock fallback.
  private static JSObject locationObject(DutyStore.LocationFix fix) {
    JSObject data = new JSObject()
      .put("lat", fix.latitude)
      .put("lng", fix.longitude)
      .put("fixAtMs", fix.recordedAt);
    if (!Double.isNaN(fix.heading)) data.put("heading", fix.heading);
    if (!Double.isNaN(fix.speedKph)) data.put("speedKph", fix.speedKph);
    if (!Double.isNaN(fix.accuracyMeters)) data.put("accuracyMetres", fix.accuracyMeters);
    return data;
  }
}
