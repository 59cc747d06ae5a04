/*
 * Keeps a driver online as an Android foreground service. It filters fused-location fixes and
 * sends them to the server, polls offers and trip state, refreshes the duty token, and takes the
 * driver offline with a server call before stopping. Static helpers send action intents to
 * onStartCommand, and goForeground starts tracking. Once the first location request succeeds,
 * startClocks schedules periodic ticks that hand network work to executors and post results back
 * through mainHandler. One-job-per-kind flags and session-id checks keep late results from
 * touching a newer session. Stopping runs teardownDuty, stopAfterServerCheck, finishService, then
 * onDestroy, which runs queued pending actions.
 */
package in.gallanor.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public final class DriverOnlineService extends Service {
    /**
     * Action strings that onStartCommand dispatches on. A null intent, as on a sticky restart, is
     * treated as ACTION_START, and so is any action not matched below.
     */
    private static final String ACTION_START = "in.gallanor.driver.duty.START";
    private static final String ACTION_STOP = "in.gallanor.driver.duty.STOP";
    private static final String ACTION_VISIBILITY = "in.gallanor.driver.duty.VISIBILITY";
    private static final String ACTION_OVERLAY_CHANGED = "in.gallanor.driver.duty.OVERLAY_CHANGED";
    private static final String ACTION_RIDE_STATE = "in.gallanor.driver.duty.RIDE_STATE";
    private static final String ACTION_OFFER_STATE = "in.gallanor.driver.duty.OFFER_STATE";
    private static final String ACTION_WEB_POLLING = "in.gallanor.driver.duty.WEB_POLLING";
    /**
     * Notification ids: STATUS_ID is the ongoing foreground notification and OFFER_ID the offer
     * alert, cancelled when the app becomes visible or the offer clears. The stop PendingIntent
     * reuses the number 3602 as its request code.
     */
    private static final int STATUS_ID = 3601;
    private static final int OFFER_ID = 3602;
    private static final String STATUS_CHANNEL = "gallanor_online_duty";
    private static final String OFFER_CHANNEL = "gallanor-offers-private-v2";
    /**
     * Length of the window opened by each web-polling-ready intent. While the window is open and
     * the app is visible, native offer and trip polling pause, and ride or offer commands are
     * accepted.
     */
    private static final long WEB_POLL_FRESH_MILLIS = 10_000;
    /**
     * Base intervals for offer polling and trip-state sync; backoffDelay doubles them after
     * failures.
     */
    private static final long OFFER_POLL_MILLIS = 4_000;
    private static final long STATE_SYNC_MILLIS = 10_000;
    private static final int TRIP_WARNING_ID = 3604;
    /**
     * Duty timing used by nextDutyRefreshTime and isNearDeadline: a routine refresh step of 15
     * minutes, a final window that opens 2 hours before the deadline, and a last check 60 seconds
     * before it.
     */
    private static final long DUTY_REFRESH_MILLIS = 15 * 60_000L;
    private static final long DUTY_FINAL_REFRESH_MILLIS = 2 * 60 * 60_000L;
    private static final long DUTY_END_VERIFY_MILLIS = 60_000L;
    /**
     * Caps how old the last server contact may be taken to be when goForeground seeds
     * lastHeartbeatAt.
     */
    private static final long MAX_SESSION_MILLIS = 24 * 60 * 60_000L;
    /**
     * Kept in nanoseconds for comparison with fix timestamps; runWatchdog divides it by 1,000,000
     * to compare against elapsed milliseconds (30,000).
     */
    private static final long LOCATION_STALE_NANOS = TimeUnit.MILLISECONDS.toNanos(30_000L);
    /**
     * Minimum spacing between store.saveLocation writes; sends and emits are not limited by this
     * value.
     */
    private static final long STATUS_MIN_SEND_MILLIS = 10_000L;

    /**
     * lock guards stateListeners together with startReady, and actionLock guards pendingActions
     * together with gate. Each list is copied and cleared under its lock and then run outside it.
     */
    private static final Object lock = new Object();
    private static final Object actionLock = new Object();
    /**
     * Static, so the gate and these flags outlive one service instance and can be read by callers
     * that hold no instance. onCreate and onDestroy reset the flags.
     */
    private static final SessionGate gate = new SessionGate();
    private static final CopyOnWriteArrayList<StartListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Runnable> pendingActions = new CopyOnWriteArrayList<>();
    private static volatile boolean serviceRunning;
    private static volatile boolean startReady;
    private static volatile boolean pingStale;
    private static volatile boolean gpsUnreliable;

    /**
     * stopping is a one-way latch set by teardownDuty, and most paths give up once it is set. The
     * other flags allow one in-flight job per kind; each is set by compareAndSet before submission
     * and cleared in the job's finally block or on rejection.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    private final AtomicBoolean locationSending = new AtomicBoolean(false);
    private final AtomicBoolean offerChecking = new AtomicBoolean(false);
    private final AtomicBoolean stateChecking = new AtomicBoolean(false);
    private final AtomicBoolean dutyRefreshing = new AtomicBoolean(false);
    private final AtomicBoolean actionPending = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one Runnable instance so removeCallbacks can cancel the 12-second start timeout
     * posted in goForeground.
     */
    private final Runnable startTimeoutTask = this::onStartTimeout;
    private DutyStore store;
    private ExecutorService networkExecutor;
    private ExecutorService heartbeatExecutor;
    private ScheduledExecutorService clockExecutor;
    private FusedLocationProviderClient locationClient;
    private volatile LocationCallback locationCallback;
    private NotificationManager notificationManager;
    private ForegroundController foregroundController;
    private DriverDutyApi dutyApi;
    private volatile boolean visible;
    /**
     * Elapsed-realtime end of the web-polling window; 0 means closed.
     */
    private volatile long webPollingUntil;
    private volatile boolean tripEndPending;
    private volatile boolean tripActive;
    /**
     * False until trip state comes from the store, a command or the server. isRideIdle and
     * shouldStopForPermissionLoss both need it true, so an unknown trip never counts as idle.
     */
    private volatile boolean tripStateKnown;
    private volatile boolean offerActive;
    /**
     * Elapsed-realtime millis when the current offer lapses; 0 means no expiry. pollOffers clears
     * the offer once this time has passed.
     */
    private volatile long offerExpiresAt;
    private volatile boolean highAccuracy;
    /**
     * Both are elapsed-realtime millis; runWatchdog compares them with 45-second and 30-second
     * limits.
     */
    private volatile long lastHeartbeatAt;
    private volatile long lastLocationAt;
    private volatile long lastLocationQueuedAt;
    /**
     * lastFixNanosSeen is the fix time of the last queued send, used to tell a new fix from a
     * resent one. lastAcceptedFixNanos is the newest fix passed by processLocation, used to drop
     * older or repeated fixes.
     */
    private volatile long lastFixNanosSeen;
    private volatile long lastAcceptedFixNanos;
    private volatile long lastRequestRefreshAt;
    private volatile Location lastLocation;
    /**
     * Elapsed-realtime gates: work runs only when now has reached them, so 0 means run at the next
     * tick.
     */
    private volatile long locationBackoffUntil;
    private volatile long offerPollAfter;
    private volatile long stateSyncAfter;
    private volatile long dutyRefreshAfter;
    private volatile long lastStatusSentAt;
    /**
     * Failure counters that drive backoff. Each is reset to 0 after a successful call of its kind.
     */
    private int locationFailures;
    private int offerFailures;
    private int stateFailures;
    private int dutyRefreshFailures;
    /**
     * Session id captured by teardownDuty; finishService and onDestroy end this session in the
     * store.
     */
    private long endingSessionId;
    private boolean clocksStarted;
    /**
     * Incremented for every location request and again in onDestroy. Asynchronous success or
     * failure callbacks carry the value they were issued with and are ignored when it no longer
     * matches.
     */
    private int locationRequestSeq;
    private volatile boolean destroyed;
    private boolean startPending;
    /**
     * Cache for computeDeadline: the wall-clock deadline last converted and its elapsed-realtime
     * result.
     */
    private volatile long cachedDeadlineBase;
    private volatile long cachedDeadline;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static flags survive earlier instances in the same process, so each new instance
        // starts them clean.
        serviceRunning = true;
        startReady = false;
        pingStale = false;
        gpsUnreliable = false;
        store = new DutyStore(this);
        // Seeds trip state from storage, so decisions made before the server answers use the last
        // persisted ride state.
        DutyStore.DutyState initialState = store.getTripState();
        tripStateKnown = initialState.tripKnown;
        tripActive = initialState.tripActive;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        foregroundController = new ForegroundController(this, store);
        visible = AppState.isVisible();
        // Two network threads share offer polling, trip sync, duty refresh and the offline call.
        // Location sends use their own single heartbeat thread, so they do not wait behind those
        // calls.
        networkExecutor = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "gallanor-duty-network");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
        heartbeatExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "gallanor-duty-heartbeat");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        });
        // Runs the one- and five-second tick tasks that startClocks schedules; each tick only
        // checks gates and hands work to the other executors.
        clockExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "gallanor-duty-clock");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
        dutyApi = new DriverDutyApi(store, PersistentOnlinePlugin::emitSessionUpdated);
        // Channels must exist before any notification is built on Android O and later.
        createNotificationChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a sticky restart the system passes a null intent, which is handled as a fresh start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // The notification's go-offline button is ignored unless the ride is known to be idle.
            // The status notification is reposted instead, so it shows the current state.
            if (intent != null && intent.getBooleanExtra("notification_action", false) && !isRideIdle(tripStateKnown, tripActive)) {
                postStatusUpdate();
                return START_STICKY;
            }
            // server_confirmed comes from stopDutyWithAction and tears down at once. Otherwise the
            // server is asked to go offline first, and the service stays sticky until it answers.
            boolean serverConfirmed = intent != null && intent.getBooleanExtra("server_confirmed", false);
            if (serverConfirmed) stopQuietly();
            else requestOfflineStop();
            return serverConfirmed ? START_NOT_STICKY : START_STICKY;
        }
        // Every action except STOP needs an enabled store with a server session. Without one,
        // waiting listeners get INVALID_SESSION and the service is torn down without a
        // session-ended notification.
        if (!store.isEnabled() || !store.currentSession().hasServerSession()) {
            gate.close();
            notifyListenersFailed("INVALID_SESSION", "The saved online session is no longer valid.");
            // Started for the foreground (or restarted sticky): enter it before stopping, as Android requires.
            if (ACTION_START.equals(action)) {
                try { startForeground(STATUS_ID, buildStatusNotification(true)); } catch (RuntimeException ignored) {}
            }
            teardownDuty(false, null);
            return START_NOT_STICKY;
        }
        if (ACTION_VISIBILITY.equals(action)) {
            // Moving to the background closes the web window and zeroes the poll gates, so native
            // offer and trip polling resume on the next tick.
            visible = intent.getBooleanExtra("visible", false);
            AppState.setForeground(visible);
            if (!visible) {
                webPollingUntil = 0;
                offerPollAfter = 0;
                stateSyncAfter = 0;
            }
            updateForegroundState();
            // A visible app handles offers itself, so the offer alert is removed.
            if (visible) notificationManager.cancel(OFFER_ID);
            PersistentOnlinePlugin.emitStatusChanged(this);
            // A visibility change also starts tracking if it is not running yet.
            if (locationCallback == null && store.isEnabled()) goForeground();
            return START_STICKY;
        }
        if (ACTION_OVERLAY_CHANGED.equals(action)) {
            updateForegroundState();
            if (locationCallback == null) goForeground();
            return START_STICKY;
        }
        if (ACTION_RIDE_STATE.equals(action)) {
            // Ride state is taken only while the app is visible and the web window is open.
            // Otherwise the native trip sync stays in charge.
            if (!canAcceptCommands(visible, isWebPollingActive())) return START_STICKY;
            boolean nextTripActive = intent.getBooleanExtra("ride_active", false);
            // changed is true on the first known value or on a flip. Only a change reposts the
            // status, for example to show or hide the go-offline button.
            boolean changed = !tripStateKnown || tripActive != nextTripActive;
            tripActive = nextTripActive;
            tripStateKnown = true;
            store.saveRideState(store.currentSessionId(), true, nextTripActive);
            // Without a callback, goForeground starts tracking at a priority chosen from
            // tripActive. With one, applyRideState switches priority when needed.
            if (locationCallback == null) goForeground();
            else applyRideState();
            if (changed) postStatusUpdate();
            return START_STICKY;
        }
        if (ACTION_OFFER_STATE.equals(action)) {
            if (!canAcceptCommands(visible, isWebPollingActive())) return START_STICKY;
            setOfferActive(intent.getBooleanExtra("offer_active", false));
            if (locationCallback == null) goForeground();
            return START_STICKY;
        }
        if (ACTION_WEB_POLLING.equals(action)) {
            // A ready signal counts only while the app is visible; otherwise the window closes at
            // once.
            boolean ready = intent.getBooleanExtra("web_polling_ready", false) && visible;
            webPollingUntil = ready ? SystemClock.elapsedRealtime() + WEB_POLL_FRESH_MILLIS : 0L;
            if (ready) {
                boolean webTripActive = intent.getBooleanExtra("web_trip_active", false);
                boolean changed = !tripStateKnown || tripActive != webTripActive;
                tripActive = webTripActive;
                tripStateKnown = true;
                store.saveRideState(store.currentSessionId(), true, webTripActive);
                // Web-reported offer state goes through setOfferActive, which switches location
                // priority and the overlay only when the value changes.
                setOfferActive(intent.getBooleanExtra("web_offer_active", false));
                if (changed) postStatusUpdate();
            } else {
                // When the web side stops polling, both native gates reset to 0 so polling
                // restarts on the next tick.
                offerPollAfter = 0L;
                stateSyncAfter = 0L;
            }
            return START_STICKY;
        }
        // ACTION_START and any unmatched action begin tracking; goForeground returns early if
        // already tracking or stopping.
        goForeground();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task is treated as leaving the foreground, so the overlay controller can
        // take over.
        visible = false;
        webPollingUntil = 0L;
        AppState.setForeground(false);
        updateForegroundState();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first, so isCurrentSession turns false and any executor result still in flight is
        // dropped.
        destroyed = true;
        boolean stopRequested = stopping.get();
        boolean wasStarting = startPending;
        startPending = false;
        mainHandler.removeCallbacks(startTimeoutTask);
        // Listeners still waiting on a start get a failure instead of never hearing back.
        if (wasStarting) notifyListenersFailed("SERVICE_STOPPED", "Android stopped online duty before location tracking became ready.");
        // Ends the stored session captured by teardownDuty. This also covers destruction that
        // happens before finishService runs.
        if (stopRequested && endingSessionId > 0L) store.endSession(endingSessionId);
        serviceRunning = false;
        startReady = false;
        pingStale = false;
        gpsUnreliable = false;
        // Invalidates any pending location request callbacks.
        locationRequestSeq++;
        if (locationCallback != null) locationClient.removeLocationUpdates(locationCallback);
        if (clockExecutor != null) clockExecutor.shutdownNow();
        if (networkExecutor != null) networkExecutor.shutdownNow();
        if (heartbeatExecutor != null) heartbeatExecutor.shutdownNow();
        if (foregroundController != null) foregroundController.stop();
        PersistentOnlinePlugin.emitStatusChanged(this);
        // Pending actions run only when a stop was requested, after the stopped status has been
        // emitted.
        if (stopRequested) runPendingActions();
        super.onDestroy();
    }

    private void goForeground() {
        // Does nothing while stopping or when a location callback is already registered.
        if (stopping.get() || locationCallback != null) return;
        long now = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        long lastContactAt = store.lastServerContactAt();
        // Example: last contact 20 s ago gives lastHeartbeatAt = now - 20 s, so the watchdog flags
        // a stale ping 25 s later. With no recorded contact the age is 0, and at most 24 h is
        // counted.
        long age = lastContactAt > 0L ? Math.max(0L, now - lastContactAt) : 0L;
        lastHeartbeatAt = nowElapsed - Math.min(age, MAX_SESSION_MILLIS);
        // Starting lastLocationAt at now gives the first fix 30 s before the watchdog reports GPS
        // as unreliable.
        lastLocationAt = nowElapsed;
        startPending = true;
        // startClocks or failStart removes this 12-second timeout; if neither runs first,
        // onStartTimeout fails the start.
        mainHandler.postDelayed(startTimeoutTask, 12_000L);
        Notification notification;
        try {
            notification = buildStatusNotification(false);
            // Android Q and later need the location service type here. A refused start fails the
            // start instead of crashing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(STATUS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(STATUS_ID, notification);
        } catch (RuntimeException error) {
            failStart("FOREGROUND_SERVICE_NOT_ALLOWED", "Android did not allow online duty to start.");
            return;
        }
        if (!hasFineLocationPermission()) {
            failStart("LOCATION_PERMISSION_REQUIRED", "Precise location permission is required while you are online.");
            return;
        }
        // High accuracy while on a trip or an offer. reportFailure is true, so a failed request
        // fails the start instead of only flagging GPS.
        updateLocationRequestWith(tripActive || offerActive, true);
    }

    /**
     * For priority changes after the start: failures only mark GPS unreliable.
     */
    private void updateLocationRequest(boolean nextHighAccuracy) {
        requestLocationUpdates(nextHighAccuracy, false, false);
    }

    private void updateLocationRequestWith(boolean nextHighAccuracy, boolean reportFailure) {
        requestLocationUpdates(nextHighAccuracy, reportFailure, false);
    }

    /**
     * Replaces the active request. force re-registers even at the same priority, as the watchdog
     * refresh does.
     */
    private void requestLocationUpdates(boolean nextHighAccuracy, boolean reportFailure, boolean force) {
        if (stopping.get() || !hasFineLocationPermission()) return;
        if (!force && locationCallback != null && highAccuracy == nextHighAccuracy) return;
        // The old callback is removed before a new one is registered, so only one callback feeds
        // processLocation.
        if (locationCallback != null) locationClient.removeLocationUpdates(locationCallback);
        highAccuracy = nextHighAccuracy;
        // This request's number is kept so its completion listeners can tell whether a newer
        // request replaced it.
        int requestSeq = ++locationRequestSeq;
        // High accuracy: 4 s interval, 3 s minimum, batches up to 8 s. Balanced: 12 s, 8 s and 15
        // s. Max update age 0 rules out cached fixes.
        LocationRequest request = new LocationRequest.Builder(
            nextHighAccuracy
                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
            nextHighAccuracy ? 4_000L : 12_000L
        )
            .setMinUpdateIntervalMillis(nextHighAccuracy ? 3_000L : 8_000L)
            .setMaxUpdateDelayMillis(nextHighAccuracy ? 8_000L : 15_000L)
            .setMaxUpdateAgeMillis(0L)
            .build();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // Only the newest location in a batched result is processed.
                Location location = result.getLastLocation();
                if (location != null) processLocation(location);
            }
        };
        // Stored before the request is made, so a later removal or a failure reset refers to this
        // callback.
        locationCallback = callback;
        try {
            // Updates and listeners run on the main looper. Success or failure is matched to
            // requestSeq and reportFailure.
            locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnSuccessListener(unused -> onLocationRequestSucceeded(requestSeq, reportFailure, unused))
                .addOnFailureListener(error -> onLocationRequestFailed(requestSeq, reportFailure, error));
        } catch (SecurityException error) {
            locationCallback = null;
            if (reportFailure) {
                failStart("LOCATION_PERMISSION_REQUIRED", "Precise location permission is required while you are online.");
            } else {
                setGpsUnreliable(true);
            }
        } catch (RuntimeException error) {
            locationCallback = null;
            if (reportFailure) {
                failStart("LOCATION_START_FAILED", "Android could not start precise location tracking. Check Location settings and try again.");
            } else {
                setGpsUnreliable(true);
            }
        }
    }

    private void processLocation(Location location) {
        if (stopping.get() || !store.isEnabled()) return;
        long wallNow = System.currentTimeMillis();
        long monotonicNanos = SystemClock.elapsedRealtimeNanos();
        long fixNanos = location.getElapsedRealtimeNanos();
        // A fix more than 30 s from now in either direction marks GPS unreliable and is dropped.
        if (!isFixFresh(fixNanos, monotonicNanos)) {
            setGpsUnreliable(true);
            return;
        }
        // A fix with poor accuracy is dropped. It flags GPS unreliable only when the last accepted
        // fix is more than 30 s old. Example: 150 m fails in high-accuracy mode (limit 100) but
        // passes in balanced mode (limit 200).
        if (!isAccuracyAcceptable(location.hasAccuracy(), location.getAccuracy(), highAccuracy)) {
            long lastFixAt = lastLocationAt;
            if (lastFixAt <= 0L || SystemClock.elapsedRealtime() - lastFixAt > 30_000L) {
                setGpsUnreliable(true);
            }
            return;
        }
        // Drops fixes not newer than the last accepted one, such as repeats from batched delivery.
        if (lastAcceptedFixNanos > 0L && fixNanos <= lastAcceptedFixNanos) return;
        long fixAgeNanos = Math.max(0L, monotonicNanos - fixNanos);
        // Wall-clock time of the fix, taken as now minus its age. Example: a fix 2 s old gets
        // wallNow - 2000. Negative ages clamp to 0.
        long recordedAt = wallNow - TimeUnit.NANOSECONDS.toMillis(fixAgeNanos);
        // A copy is stamped so the provider's object is left unchanged.
        Location timestamped = new Location(location);
        timestamped.setTime(recordedAt);
        lastAcceptedFixNanos = fixNanos;
        long recordedElapsed = SystemClock.elapsedRealtime();
        lastLocationAt = recordedElapsed;
        lastLocation = timestamped;
        setGpsUnreliable(false);
        double bearing = timestamped.hasBearing() ? timestamped.getBearing() : Double.NaN;
        // Speed goes from m/s to km/h, so 10 m/s becomes 36. Missing bearing, speed or accuracy is
        // sent as NaN.
        double speed = timestamped.hasSpeed() ? timestamped.getSpeed() * 3.6D : Double.NaN;
        double accuracy = timestamped.hasAccuracy() ? timestamped.getAccuracy() : Double.NaN;
        // Stored at most once per 10 s. Every accepted fix is still emitted to the plugin and
        // offered to maybeSendLocation.
        if (lastStatusSentAt == 0L || recordedElapsed - lastStatusSentAt >= STATUS_MIN_SEND_MILLIS) {
            lastStatusSentAt = recordedElapsed;
            store.saveLocation(
                timestamped.getLatitude(),
                timestamped.getLongitude(),
                bearing,
                speed,
                accuracy,
                recordedAt
            );
        }
        PersistentOnlinePlugin.emitLocation(timestamped);
        maybeSendLocation(timestamped, recordedElapsed);
    }

    private void onLocationRequestSucceeded(int requestSeq, boolean reportFailure, Void unused) {
        // Ignores completions of superseded requests and completions after stopping.
        if (stopping.get() || requestSeq != locationRequestSeq) return;
        // A request that replaced the start's own one while the start was pending completes the start.
        if (reportFailure || startPending) startClocks();
    }

    private void onLocationRequestFailed(int requestSeq, boolean reportFailure, Exception error) {
        // A superseded failure is ignored. Otherwise the callback is cleared so a later
        // goForeground or watchdog refresh can register again.
        if (requestSeq != locationRequestSeq) return;
        locationCallback = null;
        if (reportFailure) {
            failStart("LOCATION_START_FAILED", "Android could not start precise location tracking. Check Location settings and try again.");
        } else {
            setGpsUnreliable(true);
        }
    }

    private void onStartTimeout() {
        // Fires only if the start is still pending after 12 s.
        if (!startPending || stopping.get()) return;
        failStart("LOCATION_START_TIMEOUT", "Android could not start precise location tracking. Try opening Location settings and go online again.");
    }

    private void failStart(String code, String message) {
        // startPending makes this and startClocks mutually exclusive; whichever runs first settles
        // the start.
        if (!startPending || stopping.get()) return;
        gate.close();
        startPending = false;
        mainHandler.removeCallbacks(startTimeoutTask);
        notifyListenersFailed(code, message);
        // serverConfirmed true means finishService shows a session-ended notification carrying
        // this message.
        teardownDuty(true, message);
    }

    private void startClocks() {
        // Completes a pending start once.
        if (!startPending || stopping.get()) return;
        startPending = false;
        mainHandler.removeCallbacks(startTimeoutTask);
        // clocksStarted keeps the tasks from being scheduled twice on one instance. With fixed
        // delay, each task's next run is timed from the end of the previous one. A task that
        // throws is not run again, as with any ScheduledExecutorService.
        if (!clocksStarted) {
            clocksStarted = true;
            clockExecutor.scheduleWithFixedDelay(this::scheduleDutyRefresh, 0L, 1L, TimeUnit.SECONDS);
            clockExecutor.scheduleWithFixedDelay(this::pollOffers, 0L, 1L, TimeUnit.SECONDS);
            clockExecutor.scheduleWithFixedDelay(this::pollTripState, 1L, 1L, TimeUnit.SECONDS);
            clockExecutor.scheduleWithFixedDelay(this::pollLastKnownLocation, 1L, 1L, TimeUnit.SECONDS);
            clockExecutor.scheduleWithFixedDelay(this::runWatchdog, 5L, 5L, TimeUnit.SECONDS);
            clockExecutor.scheduleWithFixedDelay(this::stopIfPermissionLost, 5L, 5L, TimeUnit.SECONDS);
        }
        notifyListenersReady();
        updateForegroundState();
        PersistentOnlinePlugin.emitStatusChanged(this);
    }

    private void updateForegroundState() {
        // The overlay controller runs only when the app is backgrounded, duty is enabled, the
        // overlay is on and no stop has begun. The warning flag passed to it combines a stale ping
        // and unreliable GPS.
        boolean keepForeground = !stopping.get() && !visible && store.isEnabled() && store.isOverlayEnabled();
        if (!keepForeground) {
            foregroundController.stop();
            return;
        }
        foregroundController.update(offerActive, pingStale || gpsUnreliable);
    }

    private void maybeSendLocation(Location location, long nowElapsed) {
        // Never sends a stale fix or sends once the session deadline has passed.
        if (stopping.get() || !store.isEnabled() || !isFixFresh(location.getElapsedRealtimeNanos(), SystemClock.elapsedRealtimeNanos()) || isSessionDeadlineReachedNow()) return;
        long fixNanos = location.getElapsedRealtimeNanos();
        // A new fix may be sent 3 s (high) or 8 s (balanced) after the last queued send. A resent
        // fix from pollLastKnownLocation waits 20 s. Example: high accuracy, new fix 2.5 s after
        // the last send is skipped, and the next one at 3 s goes out.
        long interval = fixNanos > lastFixNanosSeen ? (highAccuracy ? 3_000L : 8_000L) : 20_000L;
        if (lastLocationQueuedAt > 0L && nowElapsed - lastLocationQueuedAt < interval) return;
        // Honors failure backoff and allows one send in flight.
        if (nowElapsed < locationBackoffUntil || !locationSending.compareAndSet(false, true)) return;
        long sessionId = store.currentSessionId();
        // The in-flight flag is released on every early return after compareAndSet, or location
        // sends would stop for good.
        if (!isCurrentSession(sessionId)) {
            locationSending.set(false);
            return;
        }
        // The gates move when the send is queued, not when it succeeds.
        lastLocationQueuedAt = nowElapsed;
        lastFixNanosSeen = fixNanos;
        try {
            heartbeatExecutor.execute(() -> sendLocation(sessionId, location));
        } catch (RejectedExecutionException error) {
            locationSending.set(false);
        }
    }

    private void sendLocation(long sessionId, Location location) {
        try {
            // The session is checked before and after the network call, so a reply for a replaced
            // session changes nothing.
            if (!isCurrentSession(sessionId)) return;
            dutyApi.reportLocation(location, sessionId);
            if (!isCurrentSession(sessionId)) return;
            locationFailures = 0;
            locationBackoffUntil = 0L;
            recordHeartbeat(sessionId);
        } catch (DriverDutyApi.InvalidCredentialException error) {
            handleSessionError(sessionId);
        } catch (IOException | JSONException error) {
            // Backoff from locationBackoffMillis: 4 s, 8 s, then 12 s from the third failure on.
            locationFailures++;
            locationBackoffUntil = SystemClock.elapsedRealtime() + locationBackoffMillis(locationFailures);
        } finally {
            locationSending.set(false);
        }
    }

    private void runWatchdog() {
        if (stopping.get() || !store.isEnabled()) return;
        long now = SystemClock.elapsedRealtime();
        long fixAt = lastLocationAt;
        // GPS counts as unreliable once no fix has been accepted for 30 s.
        boolean locationStale = fixAt <= 0L || now - fixAt > LOCATION_STALE_NANOS / 1_000_000L;
        setGpsUnreliable(locationStale);
        // While stale, re-registers the location request at most every 15 s, on the main thread
        // like the other request and removal calls.
        if (locationStale && now - lastRequestRefreshAt >= 15_000L) {
            lastRequestRefreshAt = now;
            postToMain(this::refreshLocationRequest);
        }
        // A stale ping means no successful heartbeat for 45 s.
        setPingStale(now - lastHeartbeatAt > 45_000L);
    }

    private void recordHeartbeat(long sessionId) {
        if (!isCurrentSession(sessionId)) return;
        long now = System.currentTimeMillis();
        // When the store does not record the contact, the heartbeat is not counted. The session is
        // checked again after the store write.
        if (!store.touchServerContact(sessionId, now)) return;
        if (!isCurrentSession(sessionId)) return;
        lastHeartbeatAt = SystemClock.elapsedRealtime();
        setPingStale(false);
    }

    private void refreshLocationRequest() {
        requestLocationUpdates(highAccuracy, false, true);
    }

    private void pollOffers() {
        long wallNow = System.currentTimeMillis();
        long now = SystemClock.elapsedRealtime();
        // Past the deadline no offers are polled, and the refresh gate is zeroed so
        // scheduleDutyRefresh tries at the next tick.
        if (isSessionDeadlineReached(wallNow, now)) {
            dutyRefreshAfter = 0L;
            return;
        }
        // Also checked every 5 s by stopIfPermissionLost. Both stop only when backgrounded,
        // without notification permission, and on a known idle ride.
        if (shouldStopForPermissionLoss(visible, PersistentOnlinePlugin.hasNotificationPermission(this), tripStateKnown, tripActive)) {
            requestOfflineStop();
            return;
        }
        // Offers expire locally as well as through the server.
        if (offerActive && offerExpiresAt > 0L && now >= offerExpiresAt) setOfferActive(false);
        // Polling pauses while an offline request is pending.
        if (stopping.get() || !store.isEnabled() || actionPending.get()) return;
        if (visible && isWebPollingActive()) return;
        if (now < offerPollAfter || !offerChecking.compareAndSet(false, true)) return;
        long sessionId = store.currentSessionId();
        if (!isCurrentSession(sessionId)) {
            offerChecking.set(false);
            return;
        }
        // The next poll is 4 s away; after a failure, checkOffers moves it further out.
        offerPollAfter = now + OFFER_POLL_MILLIS;
        try {
            networkExecutor.execute(() -> checkOffers(sessionId));
        } catch (RejectedExecutionException error) {
            offerChecking.set(false);
        }
    }

    private void pollTripState() {
        long wallNow = System.currentTimeMillis();
        long now = SystemClock.elapsedRealtime();
        // Same deadline handling as pollOffers.
        if (isSessionDeadlineReached(wallNow, now)) {
            dutyRefreshAfter = 0L;
            return;
        }
        if (stopping.get() || !store.isEnabled()) return;
        if (visible && isWebPollingActive()) return;
        // Trip state is synced every 10 s unless backoff has pushed the gate further.
        if (now < stateSyncAfter || !stateChecking.compareAndSet(false, true)) return;
        long sessionId = store.currentSessionId();
        if (!isCurrentSession(sessionId)) {
            stateChecking.set(false);
            return;
        }
        stateSyncAfter = now + STATE_SYNC_MILLIS;
        try {
            networkExecutor.execute(() -> syncTripState(sessionId));
        } catch (RejectedExecutionException error) {
            stateChecking.set(false);
        }
    }

    private void checkOffers(long sessionId) {
        try {
            if (!isCurrentSession(sessionId)) return;
            DriverDutyApi.Offer offer = dutyApi.fetchOffer(sessionId);
            if (!isCurrentSession(sessionId)) return;
            offerFailures = 0;
            // No offer from the server clears the local offer state.
            if (offer == null) { setOfferActive(false); return; }
            // Set directly rather than through setOfferActive, so the expiry is refreshed on every
            // poll. applyRideState then switches to high accuracy.
            offerActive = true;
            offerExpiresAt = elapsedDeadline(System.currentTimeMillis(), SystemClock.elapsedRealtime(), DriverDutyApi.tokenExpiry(offer.expiresAt));
            applyRideState();
            // Each offer id is emitted once. The notification may be reposted each poll while the
            // web side is not showing it; setOnlyAlertOnce keeps repeats silent.
            if (store.markOfferSeen(offer.offerId)) PersistentOnlinePlugin.emitOffer(offer);
            if (shouldShowOffer(visible, isWebPollingActive())) showOfferNotification(offer);
            postToMain(this::updateForegroundState);
        } catch (DriverDutyApi.ReauthenticationRequiredException error) { postToMain(this::stopForSessionExpired); } catch (DriverDutyApi.RenewalRequiredException error) {
            dutyRefreshAfter = zeroIfNoFailures(dutyRefreshAfter, dutyRefreshFailures);
            setPingStale(true);
        } catch (DriverDutyApi.InvalidCredentialException error) {
            handleSessionError(sessionId);
        } catch (IOException | JSONException error) {
            offerFailures++;
            // backoffDelay(n, 4000): 4 s, 8 s, 16 s, then capped at 30 s.
            offerPollAfter = SystemClock.elapsedRealtime() + backoffDelay(offerFailures, OFFER_POLL_MILLIS);
        } finally {
            offerChecking.set(false);
        }
    }

    private void syncTripState(long sessionId) {
        try {
            if (!isCurrentSession(sessionId)) return;
            boolean serverTripActive = dutyApi.hasCurrentTrip(sessionId);
            if (!isCurrentSession(sessionId)) return;
            stateFailures = 0;
            // Nothing to do when the server agrees with the known state.
            if (tripStateKnown && tripActive == serverTripActive) return;
            // A notification is shown only when a known active trip has ended and the web view is
            // not showing it.
            boolean shouldNotify = shouldNotifyTripChange(
                tripStateKnown,
                tripActive,
                serverTripActive,
                visible,
                isWebPollingActive()
            );
            tripActive = serverTripActive;
            tripStateKnown = true;
            store.saveRideState(sessionId, true, serverTripActive);
            applyRideState();
            postStatusUpdate();
            if (shouldNotify) showTripUpdateNotification();
            // A server-confirmed stop earlier refused because of an active trip is retried once
            // the trip ends.
            if (!serverTripActive && tripEndPending) postToMain(this::stopForSessionError);
        } catch (DriverDutyApi.InvalidCredentialException error) {
            handleSessionError(sessionId);
        } catch (IOException | JSONException error) {
            stateFailures++;
            // backoffDelay(n, 10000): 10 s, 20 s, then capped at 30 s.
            stateSyncAfter = SystemClock.elapsedRealtime() + backoffDelay(stateFailures, STATE_SYNC_MILLIS);
        } finally {
            stateChecking.set(false);
        }
    }

    private void scheduleDutyRefresh() {
        long wallNow = System.currentTimeMillis();
        long now = SystemClock.elapsedRealtime();
        DutyStore.DutySession session = store.currentSession();
        // Duty refresh applies only to sessions with a duty token.
        if (stopping.get() || !store.isEnabled() || !session.hasDutyToken()) return;
        long deadline = computeDeadline(session.dutyExpiresAt, wallNow, now);
        boolean refreshDue = store.hasRefreshClaim(session.sessionId, session.dutyToken);
        boolean terminate = isTimeReached(true, deadline, now);
        boolean finalRefreshDue = isNearDeadline(true, deadline, now);
        // Precedence reads (no claim and not due and not near) or gate not reached or already
        // refreshing, each of which skips this tick.
        if (!refreshDue && !terminate && !finalRefreshDue || now < dutyRefreshAfter || !dutyRefreshing.compareAndSet(false, true)) return;
        try {
            // The snapshot is passed so refreshDuty can tell whether the session changed during
            // the call.
            networkExecutor.execute(() -> refreshDuty(session));
        } catch (RejectedExecutionException error) {
            dutyRefreshing.set(false);
        }
    }

    private void pollLastKnownLocation() {
        if (stopping.get() || !store.isEnabled()) return;
        Location cached = lastLocation;
        long now = SystemClock.elapsedRealtime();
        // Re-offers the cached fix while it is within 30 s, so heartbeats go on when the provider
        // is quiet; maybeSendLocation spaces such repeats 20 s apart.
        if (cached == null || !isFixFresh(cached.getElapsedRealtimeNanos(), SystemClock.elapsedRealtimeNanos())) return;
        maybeSendLocation(cached, now);
    }

    private void refreshDuty(DutyStore.DutySession sessionSnapshot) {
        try {
            DutyStore.DutySession session = dutyApi.refreshDuty(sessionSnapshot.sessionId);
            if (!isCurrentSession(sessionSnapshot.sessionId)) return;
            dutyRefreshFailures = 0;
            long wallNow = System.currentTimeMillis();
            long now = SystemClock.elapsedRealtime();
            // The next refresh time comes from the new expiry; see nextDutyRefreshTime.
            long deadline = computeDeadline(session.dutyExpiresAt, wallNow, now);
            dutyRefreshAfter = nextDutyRefreshTime(now, deadline);
        } catch (DriverDutyApi.InvalidCredentialException error) {
            // A rejected credential ends the session at once, with the session-ended notification.
            if (isCurrentSession(sessionSnapshot.sessionId)) stopWithServerError();
        } catch (IOException | JSONException error) {
            dutyRefreshFailures++;
            // dutyRefreshRetryDelay: 15 s, 30 s, 60 s, 120 s, 240 s, then 300 s.
            dutyRefreshAfter = SystemClock.elapsedRealtime() + dutyRefreshRetryDelay(dutyRefreshFailures);
        } finally {
            dutyRefreshing.set(false);
        }
    }

    private void requestOfflineStop() {
        requestOfflineStopWithReason(false, null);
    }

    private void requestOfflineStopWithReason(boolean serverConfirmed, String reason) {
        // Allows one offline request at a time; actionPending also pauses offer polling and hides
        // the go-offline button.
        if (stopping.get() || !store.isEnabled() || !actionPending.compareAndSet(false, true)) return;
        DutyStore.DutySession session = store.currentSession();
        // Reposts the status, which shows the stopping text while actionPending is set.
        postStatusUpdate();
        try {
            networkExecutor.execute(() -> stopRemote(session, serverConfirmed, reason));
        } catch (RejectedExecutionException error) {
            // When the executor refuses the job, the flag is released and a stale ping is shown.
            actionPending.set(false);
            setPingStale(true);
        }
    }

    private void stopRemote(DutyStore.DutySession session, boolean serverConfirmed, String reason) {
        DriverDutyApi.DutyResult result = dutyApi.goOffline(session);
        // The result is handled on the main thread.
        postToMain(() -> handleOfflineResult(session, result, serverConfirmed, reason));
    }

    private void handleOfflineResult(DutyStore.DutySession session, DriverDutyApi.DutyResult result, boolean serverConfirmed, String reason) {
        actionPending.set(false);
        if (stopping.get()) return;
        DutyStore.DutySession currentSession = store.currentSession();
        // If duty was disabled or the session changed meanwhile, only the status is refreshed.
        if (!store.isEnabled() || currentSession.sessionId != session.sessionId) {
            postStatusUpdate();
            return;
        }
        // CONFIRMED and SUPERSEDED both end duty locally.
        if (isOfflineResolved(result)) {
            tripEndPending = false;
            teardownOnMain(serverConfirmed, reason);
            return;
        }
        switch (result) {
            // The server refused because a trip is active. Tracking switches to trip mode, and a
            // server-confirmed stop is remembered so syncTripState retries it when the trip ends.
            case ACTIVE_TRIP:
                if (serverConfirmed) tripEndPending = true;
                tripActive = true;
                tripStateKnown = true;
                store.saveRideState(currentSession.sessionId, true, true);
                applyRideState();
                postStatusUpdate();
                return;
            default:
                // Any other result leaves duty on and marks the ping stale.
                setPingStale(true);
                return;
        }
    }

    private void stopWithServerError() {
        // serverConfirmed true makes finishService show a session-ended notification.
        teardownOnMain(true, getString(ResourceIds.sessionEndedMessage));
    }

    private void stopForSessionError() {
        requestOfflineStopWithReason(true, getString(ResourceIds.autoOfflineMessage));
    }

    private void stopForSessionExpired() {
        requestOfflineStopWithReason(true, getString(ResourceIds.autoOfflineMessage));
    }

    private void handleSessionError(long failedSessionId) {
        if (!isCurrentSession(failedSessionId)) return;
        // An auth failure during a known active trip after the deadline does not end duty. Instead
        // a refresh is forced at the next tick.
        if (tripStateKnown && tripActive && isSessionDeadlineReachedNow()) {
            dutyRefreshAfter = 0L;
            return;
        }
        stopWithServerError();
    }

    private void teardownOnMain(boolean serverConfirmed, String reason) {
        // The gate closes at once, even when called off the main thread; the teardown itself runs
        // on the main thread.
        gate.close();
        if (Looper.myLooper() == Looper.getMainLooper()) teardownDuty(serverConfirmed, reason);
        else postToMain(() -> teardownDuty(serverConfirmed, reason));
    }

    private void stopQuietly() {
        teardownOnMain(false, null);
    }

    private void teardownDuty(boolean serverConfirmed, String reason) {
        gate.close();
        // Only the first teardown proceeds; later calls just close the gate.
        if (!stopping.compareAndSet(false, true)) return;
        startReady = false;
        boolean wasStarting = startPending;
        startPending = false;
        mainHandler.removeCallbacks(startTimeoutTask);
        if (wasStarting) notifyListenersFailed("START_CANCELLED", "Online duty was stopped before location tracking became ready.");
        // Captured before the offline call so finishService ends this exact session.
        endingSessionId = store.currentSessionId();
        DutyStore.DutySession session = store.currentSession();
        releaseResources();
        // The network executor lets queued tasks finish; the heartbeat executor is interrupted.
        if (networkExecutor != null) networkExecutor.shutdown();
        if (heartbeatExecutor != null) heartbeatExecutor.shutdownNow();
        // The status notification switches to its stopping text while the server call runs.
        try { notificationManager.notify(STATUS_ID, buildStatusNotification(true)); } catch (SecurityException ignored) {}
        // Runs on its own thread because the network executor is shut down. finishService is
        // posted whatever goOffline returns.
        Thread thread = new Thread(() -> stopAfterServerCheck(session, serverConfirmed, reason), "gallanor-duty-offline");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    private void releaseResources() {
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
        if (clockExecutor != null) clockExecutor.shutdownNow();
        foregroundController.stop();
    }

    private void stopAfterServerCheck(DutyStore.DutySession session, boolean serverConfirmed, String reason) {
        dutyApi.goOffline(session);
        postToMain(() -> finishService(serverConfirmed, reason));
    }

    private void finishService(boolean serverConfirmed, String reason) {
        // If no session was cleared and duty is still enabled, the service stays running.
        boolean wasCleared = store.endSession(endingSessionId);
        if (destroyed || (!wasCleared && store.isEnabled())) return;
        foregroundController.stop();
        notificationManager.cancel(OFFER_ID);
        // Android N and later take a flag instead of a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        if (serverConfirmed) showSessionEndedNotification(reason);
        stopSelf();
    }

    private void applyRideState() {
        // The priority is worked out now and applied on the main thread.
        boolean active = tripActive || offerActive;
        postToMain(() -> updateLocationRequest(active));
    }

    private void setOfferActive(boolean active) {
        // No-op when unchanged, so a repeated value does not repost main-thread work.
        if (offerActive == active) return;
        offerActive = active;
        if (!active) {
            offerExpiresAt = 0L;
            notificationManager.cancel(OFFER_ID);
        }
        applyRideState();
        postToMain(this::updateForegroundState);
    }

    private void postStatusUpdate() {
        postToMain(this::publishStatus);
    }

    private void publishStatus() {
        // While stopping, the status notification is left alone, but the status event is still
        // emitted.
        if (!stopping.get() && store.isEnabled()) {
            try { notificationManager.notify(STATUS_ID, buildStatusNotification(false)); } catch (SecurityException ignored) {}
        }
        PersistentOnlinePlugin.emitStatusChanged(this);
    }

    private boolean isCurrentSession(long sessionId) {
        // False for id 0, after destroy or stop, when duty is disabled, or when the stored session
        // has changed.
        return sessionId > 0L && !destroyed && !stopping.get() && store.isEnabled() && store.currentSessionId() == sessionId;
    }

    private void setPingStale(boolean stale) {
        // A status update is posted only when the flag changes.
        if (pingStale == stale) return;
        pingStale = stale;
        postStatusUpdate();
    }

    private void setGpsUnreliable(boolean unreliable) {
        if (gpsUnreliable == unreliable) return;
        gpsUnreliable = unreliable;
        postStatusUpdate();
    }

    private void showOfferNotification(DriverDutyApi.Offer offer) {
        if (stopping.get()) return;
        // Example: fare "250" and address "Main St" give the currency sign, "250", a separator,
        // then "Main St". A fare alone gives the sign and fare, and neither gives the fallback
        // text.
        String text = offer.pickupAddress.trim();
        if (!offer.estimatedFare.trim().isEmpty()) text = "\u20B9" + offer.estimatedFare.trim() + (text.isEmpty() ? "" : " \u00B7 " + text);
        if (text.isEmpty()) text = getString(ResourceIds.offerFallbackText);
        Notification notification = new NotificationCompat.Builder(this, OFFER_CHANNEL)
            .setSmallIcon(DrawableIds.notificationIcon)
            .setContentTitle(getString(ResourceIds.offerTitle))
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(buildOpenAppIntent("offer"))
            .build();
        // A SecurityException from posting is swallowed, so the poll still finishes.
        try { NotificationManagerCompat.from(this).notify(OFFER_ID, notification); } catch (SecurityException ignored) {}
    }

    private void showSessionEndedNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, OFFER_CHANNEL)
            .setSmallIcon(DrawableIds.notificationIcon)
            .setContentTitle(getString(ResourceIds.sessionEndedTitle))
            .setContentText(text == null ? getString(ResourceIds.sessionEndedMessage) : text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(buildOpenAppIntent("session_ended"))
            .build();
        // Uses id 3603 on the offer channel, separate from the offer and trip alerts.
        try { NotificationManagerCompat.from(this).notify(3603, notification); } catch (SecurityException ignored) {}
    }

    private void showTripUpdateNotification() {
        String text = getString(ResourceIds.tripUpdateText);
        Notification notification = new NotificationCompat.Builder(this, OFFER_CHANNEL)
            .setSmallIcon(DrawableIds.notificationIcon)
            .setContentTitle(getString(ResourceIds.tripUpdateTitle))
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(buildOpenAppIntent("trip_update"))
            .build();
        try { NotificationManagerCompat.from(this).notify(TRIP_WARNING_ID, notification); } catch (SecurityException ignored) {}
    }

    private Notification buildStatusNotification(boolean stopping) {
        // The stopping parameter hides the field of the same name, and actionPending adds a
        // requested stop.
        boolean stopRequested = actionPending.get();
        PendingIntent stopIntent = PendingIntent.getService(
            this,
            3602,
            new Intent(this, DriverOnlineService.class)
                .setAction(ACTION_STOP)
                .putExtra("notification_action", true),
            pendingIntentFlags() | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Text priority: stopping, then stale ping, then unreliable GPS, then online.
        String text = stopping || stopRequested
            ? getString(ResourceIds.statusStoppingText)
            : pingStale
                ? getString(ResourceIds.statusPingStaleText)
                : gpsUnreliable
                    ? getString(ResourceIds.statusGpsUnreliableText)
                    : getString(ResourceIds.statusOnlineText);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, STATUS_CHANNEL)
            .setSmallIcon(DrawableIds.notificationIcon)
            .setContentTitle(getString(!stopping && (pingStale || gpsUnreliable) ? ResourceIds.statusWarningTitle : ResourceIds.statusOnlineTitle))
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(buildOpenAppIntent("notification"));
        // Matches the check in onStartCommand: the go-offline button is offered only on a known
        // idle ride.
        if (!stopping && !stopRequested && isRideIdle(tripStateKnown, tripActive)) {
            builder.addAction(0, getString(ResourceIds.goOfflineAction), stopIntent);
        }
        return builder.build();
    }

    private PendingIntent buildOpenAppIntent(String source) {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("source", source);
        // Request code from source.hashCode, so each source keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not overwrite another's extras.
        return PendingIntent.getActivity(this, source.hashCode(), intent, pendingIntentFlags() | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    private void createNotificationChannels() {
        // Before Android O channels do not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel statusChannel = new NotificationChannel(STATUS_CHANNEL, getString(ResourceIds.statusChannelName), NotificationManager.IMPORTANCE_LOW);
        statusChannel.setDescription(getString(ResourceIds.statusChannelDescription));
        statusChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(statusChannel);
        NotificationChannel offerChannel = new NotificationChannel(OFFER_CHANNEL, getString(ResourceIds.offerChannelName), NotificationManager.IMPORTANCE_HIGH);
        offerChannel.setDescription(getString(ResourceIds.offerChannelDescription));
        offerChannel.enableVibration(true);
        notificationManager.createNotificationChannel(offerChannel);
    }

    private void stopIfPermissionLost() {
        // A five-second check alongside the one in pollOffers.
        if (!stopping.get() && store.isEnabled() && shouldStopForPermissionLoss(visible, PersistentOnlinePlugin.hasNotificationPermission(this), tripStateKnown, tripActive)) requestOfflineStop();
    }

    private boolean hasFineLocationPermission() {
        // Fine location permission is checked before starting and before every request.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isWebPollingActive() {
        // Open only while visible-state updates keep pushing webPollingUntil ahead.
        return isWithinWebWindow(SystemClock.elapsedRealtime(), webPollingUntil);
    }

    private boolean isSessionDeadlineReachedNow() {
        return isSessionDeadlineReached(System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private boolean isSessionDeadlineReached(long wallNow, long now) {
        DutyStore.DutySession session = store.currentSession();
        // With no duty token there is no deadline.
        if (!session.hasDutyToken()) return false;
        return isTimeReached(true, computeDeadline(session.dutyExpiresAt, wallNow, now), now);
    }

    // Converts the wall-clock deadline to elapsed-realtime once per deadline value.
    private synchronized long computeDeadline(long deadline, long wallNow, long now) {
        // Recomputes only when the wall deadline changes, so one value stays steady across ticks.
        // Example: an expiry 3 h ahead caches now + 3 h elapsed. Synchronized, because the clock
        // thread and the network threads both call it.
        if (deadline <= 0L) return 0L;
        if (cachedDeadlineBase != deadline || cachedDeadline <= 0L) {
            cachedDeadlineBase = deadline;
            cachedDeadline = elapsedDeadline(wallNow, now, deadline);
        }
        return cachedDeadline;
    }

    private static void notifyListenersReady() {
        ArrayList<StartListener> listenersToNotify;
        // Each listener is told once: the list is copied and cleared under the lock, then called
        // outside it.
        synchronized (lock) {
            startReady = true;
            listenersToNotify = new ArrayList<>(stateListeners);
            stateListeners.clear();
        }
        for (StartListener listener : listenersToNotify) listener.onReady();
    }

    private static void notifyListenersFailed(String reason, String message) {
        ArrayList<StartListener> listenersToNotify;
        synchronized (lock) {
            startReady = false;
            listenersToNotify = new ArrayList<>(stateListeners);
            stateListeners.clear();
        }
        for (StartListener listener : listenersToNotify) listener.onFailed(reason, message);
    }

    private static void runPendingActions() {
        ArrayList<Runnable> actionsToRun;
        synchronized (actionLock) {
            // The gate is reset and the actions copied together under actionLock, then the actions
            // run outside it.
            gate.reset();
            actionsToRun = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }
        for (Runnable action : actionsToRun) action.run();
    }

    private void postToMain(Runnable action) {
        mainHandler.post(action);
    }

    static void setVisible(Context context, boolean visible) {
        AppState.setForeground(visible);
        if (!new DutyStore(context).isEnabled()) return;
        // Becoming visible with no service running starts duty instead of sending an intent.
        if (visible && !serviceRunning) {
            startDuty(context);
            return;
        }
        Intent intent = new Intent(context, DriverOnlineService.class)
            .setAction(ACTION_VISIBILITY)
            .putExtra("visible", visible);
        try {
            // A failed startService, which Android may refuse for a backgrounded app, is ignored.
            context.startService(intent);
        } catch (RuntimeException error) {
        }
    }

    static void sendWebPolling(Context context, boolean ready, boolean tripActive, boolean offerActive) {
        // Like the helpers below, does nothing when duty is disabled and ignores a refused
        // startService.
        if (!new DutyStore(context).isEnabled()) return;
        Intent intent = new Intent(context, DriverOnlineService.class)
            .setAction(ACTION_WEB_POLLING)
            .putExtra("web_polling_ready", ready)
            .putExtra("web_trip_active", tripActive)
            .putExtra("web_offer_active", offerActive);
        try {
            context.startService(intent);
        } catch (RuntimeException error) {
        }
    }

    static void sendRideState(Context context, boolean active) {
        if (!new DutyStore(context).isEnabled()) return;
        Intent intent = new Intent(context, DriverOnlineService.class)
            .setAction(ACTION_RIDE_STATE)
            .putExtra("ride_active", active);
        try {
            context.startService(intent);
        } catch (RuntimeException error) {
        }
    }

    static void sendOfferState(Context context, boolean offerActive) {
        if (!new DutyStore(context).isEnabled()) return;
        Intent intent = new Intent(context, DriverOnlineService.class)
            .setAction(ACTION_OFFER_STATE)
            .putExtra("offer_active", offerActive);
        try {
            context.startService(intent);
        } catch (RuntimeException error) {
        }
    }

    static void refreshOverlay(Context context) {
        if (!new DutyStore(context).isEnabled()) return;
        Intent intent = new Intent(context, DriverOnlineService.class).setAction(ACTION_OVERLAY_CHANGED);
        try {
            context.startService(intent);
        } catch (RuntimeException error) {
        }
    }

    static void startDuty(Context context) {
        startDutyWithListener(context, null);
    }

    static void startDutyWithListener(Context context, StartListener listener) {
        if (listener != null) {
            boolean alreadyReady;
            synchronized (lock) {
                // A listener is either queued for the next ready or failed event, or, if the
                // service is already ready, called at once.
                alreadyReady = startReady && serviceRunning;
                if (!alreadyReady) stateListeners.add(listener);
            }
            if (alreadyReady) { listener.onReady(); return; }
        }
        Intent intent = new Intent(context, DriverOnlineService.class).setAction(ACTION_START);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException error) {
            // When the foreground start is refused, the stored session is ended, the server is
            // told on a detached thread, and waiting listeners are failed.
            DutyStore store = new DutyStore(context);
            DutyStore.DutySession pendingSession = store.currentSession();
            store.endSession(store.currentSessionId());
            stopDetachedSession(context, pendingSession);
            serviceRunning = false;
            startReady = false;
            notifyListenersFailed("FOREGROUND_SERVICE_NOT_ALLOWED", "Android did not allow online duty to start.");
        }
    }

    static boolean isStartReady() {
        return startReady;
    }

    static boolean isRunningAndUnreliable() {
        return serviceRunning && gpsUnreliable;
    }

    static boolean isServiceRunning() {
        return serviceRunning;
    }

    static boolean isRunningPingStale() {
        return serviceRunning && pingStale;
    }

    static boolean tryEnterGate(Runnable action) {
        return gate.tryEnter(action);
    }

    static boolean isGateClosed() {
        return gate.isClosed();
    }

    static void stopDutyWithAction(Context context, Runnable action) {
        boolean entered;
        synchronized (actionLock) {
            if (action != null) pendingActions.add(action);
            // Only when gate.close() returns true is the stop intent sent. Otherwise the action
            // waits in pendingActions for runPendingActions.
            entered = gate.close();
        }
        if (!entered) return;
        DutyStore store = new DutyStore(context);
        DutyStore.DutySession session = store.currentSession();
        Intent intent = new Intent(context, DriverOnlineService.class)
            .setAction(ACTION_STOP)
            .putExtra("server_confirmed", true);
        try {
            context.startService(intent);
        } catch (RuntimeException error) {
            store.endSession(store.currentSessionId());
            stopDetachedSession(context, session);
            try {
                context.stopService(new Intent(context, DriverOnlineService.class));
            } catch (RuntimeException stopError) {
            }
            serviceRunning = false;
            startReady = false;
            runPendingActions();
        }
    }

    private static void stopDetachedSession(Context context, DutyStore.DutySession session) {
        // Uses its own DriverDutyApi with a no-op session listener and the application context,
        // since no service instance is involved.
        if (session == null || !session.hasServerSession()) return;
        Context applicationContext = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            DriverDutyApi dutyApi = new DriverDutyApi(new DutyStore(applicationContext), event -> { });
            dutyApi.goOffline(session);
        }, "gallanor-duty-detached-offline");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    static long locationBackoffMillis(int failures) {
        // failures 1 gives 4000, 2 gives 8000, 3 or more gives 16000 capped to 12000. A count of 0
        // or less is treated as 1.
        return Math.min(12000L, 4000L << Math.max(0, Math.min(failures - 1, 2)));
    }

    // Schedules the next duty refresh: well before the final window, then a last check shortly before the deadline.
    static long nextDutyRefreshTime(long now, long deadline) {
        // Examples: deadline 5 h away gives deadline - 2 h. Deadline 90 min away gives now + 15
        // min, the earlier of that and deadline - 60 s. Deadline 30 s away, or past, returns the
        // deadline itself.
        if (deadline > now) {
            long finalRefreshAt = deadline - DUTY_FINAL_REFRESH_MILLIS;
            if (finalRefreshAt > now) {
                return finalRefreshAt;
            }
            long verifyAt = deadline - DUTY_END_VERIFY_MILLIS;
            if (verifyAt > now) {
                return Math.min(now > Long.MAX_VALUE - DUTY_REFRESH_MILLIS ? Long.MAX_VALUE : now + DUTY_REFRESH_MILLIS, verifyAt);
            }
        }
        return deadline;
    }

    static long backoffDelay(int failures, long baseMillis) {
        // The base is shifted left at most three times, then capped at 30 s. Base 4000 gives 4000,
        // 8000, 16000, 30000.
        return Math.min(30000L, baseMillis << Math.max(0, Math.min(failures - 1, 3)));
    }

    static long zeroIfNoFailures(long value, int failures) {
        // Zero means retry at the next tick. Any recorded failure keeps the current backoff time.
        return failures == 0 ? 0L : value;
    }

    static boolean isTimeReached(boolean enabled, long deadline, long now) {
        // A deadline of 0 means none and is never reached.
        return enabled && deadline > 0L && now >= deadline;
    }

    static boolean isNearDeadline(boolean enabled, long deadline, long now) {
        // True only in the last 2 h before a deadline that has not yet passed.
        return enabled && deadline > now && now >= deadline - DUTY_FINAL_REFRESH_MILLIS;
    }

    static long dutyRefreshRetryDelay(int failures) {
        // 15 s after the first failure, doubling to 30, 60, 120 and 240 s, then capped at 300 s.
        // The shift limit of 20 keeps the product from overflowing.
        if (failures <= 1) {
            return 15000L;
        }
        return Math.min((1L << Math.min(failures - 1, 20)) * 15000L, 300000L);
    }

    static boolean isFixFresh(long fixNanos, long nowNanos) {
        // Fresh within 30 s either side of now. A timestamp of 0 or less counts as stale.
        if (fixNanos > 0L && nowNanos > 0L) {
            long diff = nowNanos - fixNanos;
            if (diff >= -LOCATION_STALE_NANOS && diff <= LOCATION_STALE_NANOS) {
                return true;
            }
        }
        return false;
    }

    static boolean isOfflineResolved(DriverDutyApi.DutyResult result) {
        // The only results after which duty ends locally.
        return result == DriverDutyApi.DutyResult.CONFIRMED || result == DriverDutyApi.DutyResult.SUPERSEDED;
    }

    static boolean canAcceptCommands(boolean visible, boolean webPollingActive) {
        // Commands count only while visible with the web window open.
        return visible && webPollingActive;
    }

    static boolean shouldNotifyTripChange(boolean known, boolean active, boolean nextActive, boolean visible, boolean webPollingActive) {
        // True only when a known active trip ends while the web view is not showing it.
        return known && active && !nextActive && shouldShowOffer(visible, webPollingActive);
    }

    static boolean shouldShowOffer(boolean visible, boolean webPollingActive) {
        // Native alerts are shown unless the app is visible and the web side is polling.
        return !visible || !webPollingActive;
    }

    static boolean isRideIdle(boolean known, boolean active) {
        // An unknown trip state is never idle.
        return known && !active;
    }

    static boolean shouldStopForPermissionLoss(boolean visible, boolean hasNotificationPermission, boolean known, boolean active) {
        // Stops only a backgrounded, known-idle duty that has lost notification permission.
        return !visible && !hasNotificationPermission && known && !active;
    }

    static boolean isAccuracyAcceptable(boolean hasAccuracy, float accuracy, boolean highAccuracy) {
        // Accuracy must be reported, finite and positive, and at most 100 m in high-accuracy mode
        // or 200 m otherwise.
        return hasAccuracy && !Float.isNaN(accuracy) && !Float.isInfinite(accuracy) && accuracy > 0.0F && accuracy <= (highAccuracy ? 100.0F : 200.0F);
    }

    // Maps a wall-clock target onto the elapsed-realtime clock, saturating at Long.MAX_VALUE.
    static long elapsedDeadline(long wallNow, long elapsedNow, long wallTarget) {
        // A target already passed maps to now. Example: target 5 s ahead with elapsedNow 1000
        // gives 6000; the guard below keeps the sum from overflowing.
        if (wallTarget <= wallNow) {
            return elapsedNow;
        }
        long remaining = wallTarget - wallNow;
        if (remaining >= 0L && elapsedNow <= Long.MAX_VALUE - remaining) {
            return elapsedNow + remaining;
        }
        return Long.MAX_VALUE;
    }

    static boolean isWithinWebWindow(long now, long until) {
        // until is exclusive, and 0 means the window is closed.
        return until > 0L && now >= 0L && now < until;
    }

    /**
     * Callbacks for one start attempt; each listener gets exactly one call and is then dropped.
     */
    interface StartListener {
        void onReady();
        void onFailed(String reason, String message);
    }
}
