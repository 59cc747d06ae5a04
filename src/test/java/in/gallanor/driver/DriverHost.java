package in.gallanor.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.DeviceKeyStore;
import standin.DriverBackend;

/**
 * The host's part under Robolectric: starts MainActivity in the Capacitor host, calls the plugin as the web
 * app posts to it, hands each started service intent to the one service instance as Android would, and
 * keeps the looper clock in step with real time while the service's threads talk to the backend stand-in.
 */
final class DriverHost {
  static final String DRIVER = "driver-7";
  static final String[] DRIVER_PERMISSIONS = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS
  };

  final DriverBackend backend = new DriverBackend();
  final Application app = RuntimeEnvironment.getApplication();
  final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
  ActivityController<MainActivity> activity;
  ServiceController<DriverOnlineService> service;
  private MessageHandler bridge;
  private int callbackIds;
  private int startIds;
  /**
   * Real time, in nanoseconds, up to which the looper clock has been moved. pump advances it only
   * by whole milliseconds.
   */
  private long clockAt = System.nanoTime();

  DriverHost() throws Exception {
    DeviceKeyStore.install();
    backend.start();
    // The service's HttpsURLConnection calls reach the backend through its own TLS context.
    HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientContext().getSocketFactory());
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    // Set before any launch so the WebView package is in place when MainActivity's host starts.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
  }

  DriverHost grantDriverPermissions() {
    shadowOf(app).grantPermissions(DRIVER_PERMISSIONS);
    return this;
  }

  MainActivity launch(Intent intent) {
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Must run before any post, so that every answer and event lands in messages.
    bridge = new RecordingHandler(activity.get().getBridge());
    pump();
    return activity.get();
  }

  MainActivity launch() {
    return launch(new Intent(app, MainActivity.class));
  }

  void hide() {
    // Pause then stop: the app is no longer visible, as when the driver leaves it.
    activity.pause().stop();
    pump();
  }

  void show() {
    activity.restart().resume();
    pump();
  }

  /** Issues a duty token on the backend and goes online with it through the plugin; returns the answer. */
  JSONObject goOnline(long tokenLifetimeMillis) throws JSONException {
    String token = backend.issueDutyToken(DRIVER, tokenLifetimeMillis);
    return call("start", new JSONObject()
      .put("apiBase", backend.baseUrl())
      .put("dutyToken", token)
      .put("dutyExpiresAt", backend.dutyExpiresAt(DRIVER))
      .put("riderId", DRIVER)
      .toString());
  }

  /** A fresh fix from the platform provider that the fused-location stand-in listens to. */
  void fix(String provider, double latitude, double longitude) {
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(8f);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    pump();
  }

  NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Moves the looper clock ahead, as if that much time had passed. */
  void advance(long millis) {
    // Robolectric's SystemClock drives the main looper. The following pump runs whatever became
    // due within millis.
    SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + millis);
    pump();
  }

  /**
   * Posts a plugin call exactly as the web app's bridge does, and waits until the plugin thread has run it
   * without running the main looper, so nothing the call started (a stop, say) goes on before the next call.
   */
  String post(String method, String options) {
    // Ids count from 1 per host. answers matches on them, so each post needs a new one.
    String id = String.valueOf(++callbackIds);
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"PersistentOnline\","
      + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    CountDownLatch ran = new CountDownLatch(1);
    // Queued on the plugin thread after the posted message, so the latch opens only once the
    // call's handler has run. The await result is not checked; after 5 s post returns anyway, and
    // call's own wait reports the missing answer.
    activity.get().getBridge().execute(ran::countDown);
    try {
      ran.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException error) {
      throw new AssertionError(error);
    }
    return id;
  }

  /** The first answer to a call: its "data" when it resolved, its "error" (with "code") when it was rejected. */
  JSONObject call(String method, String options) {
    String id = post(method, options);
    // 15 s of real time. waitFor pumps meanwhile, so main-looper work the call depends on still
    // runs.
    if (!waitFor(() -> !answers(id).isEmpty(), 15_000)) throw new AssertionError(method + " did not answer");
    // Only the first answer. Later answers to the same id, such as listener events, are read
    // through answers.
    return answers(id).get(0);
  }

  List<JSONObject> answers(String callbackId) {
    List<JSONObject> found = new ArrayList<>();
    // Copied first because the plugin thread may add messages while this loop runs.
    for (JSONObject message : new ArrayList<>(messages)) {
      if (!callbackId.equals(message.optString("callbackId"))) continue;
      found.add(message.optBoolean("success") ? message.optJSONObject("data") : message.optJSONObject("error"));
    }
    return found;
  }

  String listen(String eventName) {
    String id = post("addListener", "{\"eventName\":\"" + eventName + "\"}");
    pump();
    return id;
  }

  /** Runs what is due on the main looper, delivers started service intents, and moves the clock with real time. */
  void pump() {
    // Example: 2.7 ms since clockAt moves the clock 2 ms. clockAt moves 2 ms too, so the 0.7 ms
    // carries over to the next pump.
    long millis = (System.nanoTime() - clockAt) / 1_000_000L;
    clockAt += millis * 1_000_000L;
    SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + millis);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    boolean busy = true;
    // Repeats until a whole pass does nothing. A delivered intent can post tasks, and a task can
    // start or stop the service.
    while (busy) {
      busy = false;
      Intent started = shadowOf(app).getNextStartedService();
      if (started != null) {
        deliver(started);
        busy = true;
      }
      if (!main.isIdle()) {
        main.runOneTask();
        busy = true;
      }
      // A service that stopped itself is destroyed here, as Android would. The next started intent
      // then builds a new instance.
      if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
        busy = true;
      }
    }
  }

  /**
   * Polls about every 20 ms of real time, pumping before each check. It returns false only when
   * the condition still fails after the deadline.
   */
  boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
    long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
    while (true) {
      pump();
      if (condition.getAsBoolean()) return true;
      if (System.nanoTime() > deadline) return false;
      try {
        Thread.sleep(20);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
  }

  /** Android restarting the sticky service after the process was reclaimed: a new instance, no intent. */
  DriverOnlineService restartServiceWithoutIntent() {
    service = Robolectric.buildService(DriverOnlineService.class).create();
    DriverOnlineService restarted = service.get();
    // Null intent with a fresh start id, as the system restarts a sticky service.
    restarted.onStartCommand(null, 0, ++startIds);
    pump();
    return restarted;
  }

  void close() {
    if (service != null) service.destroy();
    if (activity != null) activity.pause().stop().destroy();
    pump();
    // Stopped only after the last pump, so calls made during teardown still find the backend
    // running.
    backend.stop();
  }

  private void deliver(Intent intent) {
    // Only intents for DriverOnlineService are delivered. Any other started service is dropped.
    if (!DriverOnlineService.class.getName().equals(intent.getComponent().getClassName())) return;
    // One instance receives every intent, as Android keeps one per service. It is created with the
    // first intent.
    if (service == null) service = Robolectric.buildService(DriverOnlineService.class, intent).create();
    service.get().onStartCommand(intent, 0, ++startIds);
  }

  /** The bridge's message handler, recording each answer and event as it is sent to the web view. */
  private final class RecordingHandler extends MessageHandler {
    RecordingHandler(Bridge bridge) {
      super(bridge, bridge.getWebView(), null);
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult data, PluginResult error) {
      // When error is set it wins, and the message is recorded as a failure.
      PluginResult result = error == null ? data : error;
      try {
        messages.add(new JSONObject()
          .put("callbackId", call.getCallbackId())
          .put("methodName", call.getMethodName())
          .put("success", error == null)
          .put(error == null ? "data" : "error", new JSONObject(result == null ? "{}" : result.toString())));
      } catch (JSONException exception) {
        throw new AssertionError(exception);
      }
      // Still forwarded, so the web view receives the answer as well.
      super.sendResponseMessage(call, data, error);
    }
  }
}
