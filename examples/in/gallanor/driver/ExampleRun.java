/*
 * Plays a JSON list of steps against a DriverHost that runs the app under Robolectric, and after
 * each step prints only what is new. Each step is matched by its first known key and handed to a
 * helper that drives the host, its fake backend or the shadowed Android services. The fields carry
 * what report needs from one step to the next: listener callback ids, each notification's last
 * printed text, the bubble's last state and how many messages were already printed. The host is
 * closed in the finally block even when a step throws.
 */
package in.gallanor.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.DriverBackend;

/**
 * The README's example run: does the host's part (DriverHost) and runs the steps of the JSON file named by
 * the "example" property, printing each answer, event, notification and bubble change as it happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  /**
   * Maps the callback id returned by host.listen to its event name, so report can label the event
   * messages that carry that id.
   */
  private final Map<String, String> events = new HashMap<>();
  /**
   * Holds the last printed "title | text" for each notification id; a notification is printed
   * again only when this changes.
   */
  private final Map<Integer, String> notifications = new HashMap<>();
  private String bubble = "hidden";
  /**
   * Index of the first entry of host.messages not yet printed; it only grows, so each message is
   * printed once.
   */
  private int printed;
  private DriverHost host;

  @Test
  public void run() throws Exception {
    host = new DriverHost();
    try {
      host.grantDriverPermissions().launch();
      // Without the "example" property, Path.of receives null and throws before any step runs.
      JSONArray steps = new JSONArray(Files.readString(Path.of(System.getProperty("example"))));
      for (int i = 0; i < steps.length(); i++) {
        System.out.println("> " + steps.getJSONObject(i));
        step(steps.getJSONObject(i));
        report();
      }
    } finally {
      host.close();
    }
  }

  /**
   * The first key present wins, so a step with both "call" and "wait" only calls; an unknown step
   * throws and ends the run.
   */
  private void step(JSONObject step) throws JSONException {
    if (step.has("call")) {
      // Missing options, or options that are not an object, become an empty object.
      call(step.getString("call"), step.optJSONObject("options") == null ? new JSONObject() : step.getJSONObject("options"));
    } else if (step.has("fix")) {
      JSONObject fix = step.getJSONObject("fix");
      host.fix(fix.getString("provider"), fix.getDouble("lat"), fix.getDouble("lng"));
    } else if (step.has("app")) {
      switch (step.getString("app")) {
        case "hide" -> host.hide();
        case "reclaim" -> reclaim();
        default -> host.show();
      }
    } else if ("allowOverlay".equals(step.optString("settings"))) {
      allowOverlay();
    } else if (step.has("tap")) {
      tap(step.get("tap"));
    } else if (step.has("dispatch")) {
      dispatch(step);
    } else if (step.has("wait")) {
      // Converts seconds to milliseconds, so 2.5 waits 2500 ms; report never returns true, so only
      // the time limit ends this wait, and report prints what arrives in the meantime.
      host.waitFor(this::report, (long) (step.getDouble("wait") * 1000));
    } else {
      throw new IllegalArgumentException("Unknown step: " + step);
    }
  }

  /**
   * Posts the call as the web app does and, like its await, waits for the answer (addListener has none), or
   * until it opens a screen such as Settings that waits for the driver.
   */
  private void call(String method, JSONObject options) throws JSONException {
    if ("addListener".equals(method)) {
      // Nothing is posted here: listen yields the callback id that later event messages carry.
      events.put(host.listen(options.getString("eventName")), options.getString("eventName"));
      return;
    }
    JSONObject filled = new JSONObject();
    for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = options.get(key);
      // String values that start with "$" are swapped through placeholder, so "$apiBase" becomes
      // the backend's base URL; other values pass unchanged.
      filled.put(key, value instanceof String text && text.startsWith("$") ? placeholder(text) : value);
    }
    String id = host.post(method, filled.toString());
    ShadowActivity activity = shadowOf(host.activity.get());
    // Because report is always false, the wait ends when an answer for this id arrives, when an
    // activity started for a result is still pending, or after 15 s.
    host.waitFor(() -> report() || !host.answers(id).isEmpty() || activity.peekNextStartedActivityForResult() != null, 15_000);
  }

  /** What the driver does in the Settings screen the plugin opened: allows the overlay and returns to the app. */
  private void allowOverlay() {
    // Set before the result is delivered, so code run on that result already sees the overlay
    // allowed; with no pending Settings start, only this setting changes.
    ShadowSettings.setCanDrawOverlays(true);
    ShadowActivity activity = shadowOf(host.activity.get());
    ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
    if (settings != null) activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
    host.pump();
  }

  /** Android reclaims the process while the service runs, then restarts the sticky service without an intent. */
  private void reclaim() {
    if (host.service != null) host.service.destroy();
    host.service = null;
    host.restartServiceWithoutIntent();
  }

  private Object placeholder(String name) {
    return switch (name) {
      case "$apiBase" -> host.backend.baseUrl();
      case "$dutyToken" -> host.backend.currentToken(DriverHost.DRIVER);
      case "$dutyExpiresAt" -> host.backend.dutyExpiresAt(DriverHost.DRIVER);
      default -> name;
    };
  }

  /** "goOffline": the status notification's action; "bubble": the overlay; a number: that notification's content. */
  private void tap(Object target) {
    if ("bubble".equals(target)) {
      View view = bubbleView();
      long now = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, 20f, 0));
      // A down and an up at one point, 50 ms apart, stay within the touch slop, so the bubble's
      // listener starts MainActivity; the shadowed app records that start, and it is handed to the
      // activity as a new intent.
      view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20f, 20f, 0));
      Intent started = shadowOf(host.app).getNextStartedActivity();
      if (started != null) host.activity.newIntent(started);
    } else if ("goOffline".equals(target)) {
      // Takes the first action of notification 3601 as go-offline and starts its saved intent
      // directly as a service.
      Notification status = shadowOf(host.notifications()).getNotification(3601);
      host.app.startService(shadowOf(status.actions[0].actionIntent).getSavedIntent());
    } else {
      // Any other target must be a JSON number, or the cast throws; that notification's content
      // intent goes to the activity.
      Notification tapped = shadowOf(host.notifications()).getNotification(((Number) target).intValue());
      host.activity.newIntent(shadowOf(tapped.contentIntent).getSavedIntent());
    }
    host.pump();
  }

  private void dispatch(JSONObject step) throws JSONException {
    DriverBackend backend = host.backend;
    String driver = DriverHost.DRIVER;
    switch (step.getString("dispatch")) {
      // Converts minutes to milliseconds, so 30 gives 1,800,000.
      case "issueDutyToken" -> backend.issueDutyToken(driver, step.getLong("lifetimeMinutes") * 60_000L);
      // The expiry is absolute: 45 seconds gives the wall clock now plus 45,000 ms.
      case "postOffer" -> backend.postOffer(driver, step.getString("offerId"), step.getString("tripId"),
        step.getString("pickupAddress"), step.getString("estimatedFare"),
        System.currentTimeMillis() + step.getLong("expiresInSeconds") * 1000L);
      case "startTrip" -> backend.startTrip(driver, step.getString("tripId"));
      case "endTrip" -> backend.endTrip(driver);
      case "revoke" -> backend.revoke(driver);
      default -> throw new IllegalArgumentException("Unknown dispatch: " + step);
    }
    host.pump();
  }

  /** Prints what is new since the last look; always false, so it can serve as a wait's condition. */
  private boolean report() {
    for (; printed < host.messages.size(); printed++) {
      JSONObject message = host.messages.get(printed);
      String id = message.optString("callbackId");
      // Messages whose callback id was registered by addListener print as the event's name, and
      // all others print as their method name.
      String name = events.containsKey(id) ? "event " + events.get(id) : message.optString("methodName");
      System.out.println("  [" + id + "] " + name + (message.optBoolean("success")
        ? " " + message.opt("data") : " ERROR " + message.opt("error")));
    }
    for (StatusBarNotification posted : host.notifications().getActiveNotifications()) {
      Notification notification = posted.getNotification();
      String shown = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
        + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
      // put returns the previous text, so a first appearance (previous null) or a change prints;
      // removed notifications keep their entry.
      if (!shown.equals(notifications.put(posted.getId(), shown))) {
        System.out.println("  notification " + posted.getId() + ": " + shown);
      }
    }
    View view = bubbleView();
    String now = view == null ? "hidden" : "shown: " + ((TextView) view).getText();
    if (!now.equals(bubble)) System.out.println("  bubble " + now);
    bubble = now;
    return false;
  }

  private View bubbleView() {
    WindowManager windows = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
    // ForegroundController adds its bubble as a TextView window, so the first TextView among the
    // added views is taken as the bubble; finding none means hidden.
    for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
      if (view instanceof TextView) return view;
    }
    return null;
  }
}
