/*
 * Persists a driver's duty session in encrypted shared preferences, keyed by a generation counter
 * that startNewGeneration raises and endSession keeps. Several writers take the caller's
 * generation and do nothing unless it equals the stored one, so work begun for an older session
 * cannot touch a newer one. Credentials are either a duty token or legacy access and refresh
 * tokens, chosen by writeDutyFields. A refresh idempotency key is claimed per generation and token
 * and dropped when a new duty token is written. Session-state methods hold both this instance's
 * monitor and a static lock shared by every instance; overlay and location accessors hold only the
 * instance monitor.
 */
package in.gallanor.driver;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

final class DutyStore {
  /**
   * Shared by all DutyStore instances, so two instances over the same file still serialise their
   * read-check-write sequences.
   */
  private static final Object lock = new Object();
  private final SharedPreferences prefs;

  /**
   * Fails with IllegalStateException if the key or the encrypted file cannot be set up; migration
   * runs only after prefs is assigned because it writes into it.
   */
  DutyStore(Context context) {
    final Context appContext = context.getApplicationContext();
    final SharedPreferences state;
    try {
      state = EncryptedSharedPreferences.create(
          appContext,
          "persistent_online_v2_secure",
          new MasterKey.Builder(appContext)
              .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
              .build(),
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (GeneralSecurityException | IOException error) {
      throw new IllegalStateException("Secure duty storage is unavailable", error);
    }
    this.prefs = state;
    migrateLegacyPrefs(appContext);
  }

  // A non-empty duty token replaces the legacy access credentials, otherwise the legacy ones are stored.
  private static void writeDutyFields(
      SharedPreferences.Editor editor,
      String dutyToken,
      long dutyExpiresAt,
      String legacyAccessToken,
      String legacyRefreshToken,
      long legacyAccessExpiresAt
  ) {
    // Example: " t1 " stores "t1" and drops all three legacy keys; a null or blank token falls
    // through, removes any duty token and stores the legacy values trimmed.
    final String nextDutyToken = normalizeText(dutyToken);
    if (!nextDutyToken.isEmpty()) {
      editor
          .putString("duty_token", nextDutyToken)
          .putLong("duty_expires_at", dutyExpiresAt)
          .remove("access_token")
          .remove("refresh_token")
          .remove("access_expires_at");
      return;
    }
    editor
        .remove("duty_token")
        .remove("duty_expires_at")
        .putString("access_token", normalizeText(legacyAccessToken))
        .putString("refresh_token", normalizeText(legacyRefreshToken))
        .putLong("access_expires_at", legacyAccessExpiresAt);
  }

  /**
   * Null becomes empty and whitespace is trimmed, so callers can test emptiness without null
   * checks; DutySession uses it too.
   */
  static String normalizeText(String value) {
    return value == null ? "" : value.trim();
  }

  // Doubles are stored as their raw long bits; a missing value reads as NaN.
  private double getDouble(String key) {
    return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(Double.NaN)));
  }

  // Copies the plaintext state into the encrypted store (if that is still empty) and wipes the plaintext one.
  private void migrateLegacyPrefs(Context context) {
    final SharedPreferences legacy = context.getSharedPreferences("persistent_online_v1", Context.MODE_PRIVATE);
    final Map<String, ?> legacyState = legacy.getAll();
    if (legacyState.isEmpty()) return;
    // If the encrypted store already holds anything, the legacy values are not copied but are
    // still erased below.
    if (prefs.getAll().isEmpty()) {
      final SharedPreferences.Editor editor = prefs.edit();
      for (Map.Entry<String, ?> entry : legacyState.entrySet()) {
        final Object value = entry.getValue();
        final String key = entry.getKey();
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set<?>) {
          // Shared preferences string sets hold only strings, so the unchecked cast matches what
          // getAll returned.
          @SuppressWarnings("unchecked")
          Set<String> values = (Set<String>) value;
          editor.putStringSet(key, values);
        }
      }
      // Throwing here keeps the plaintext copy, since erasure only follows a successful commit of
      // the copy.
      if (!editor.commit()) throw new IllegalStateException("Could not migrate duty state to secure storage");
    }
    if (!legacy.edit().clear().commit()) throw new IllegalStateException("Could not erase legacy plaintext duty state");
  }

  synchronized void setOverlayEnabled(boolean enabled) {
    prefs.edit().putBoolean("overlay_enabled", enabled).apply();
  }

  /**
   * Trip fields count only when they were stamped with the current positive generation; otherwise
   * the trip is reported unknown and inactive.
   */
  synchronized DutyState getTripState() {
    synchronized (lock) {
      final long generation = prefs.getLong("generation", 0L);
      if (generation <= 0L || prefs.getLong("trip_state_generation", 0L) != generation) {
        return new DutyState(false, false);
      }
      final boolean known = prefs.getBoolean("trip_state_known", false);
      return new DutyState(known, known && prefs.getBoolean("trip_active", false));
    }
  }

  synchronized boolean storeDutyIfIdle(
      long generation,
      String legacyAccessToken,
      String legacyRefreshToken,
      long legacyAccessExpiresAt,
      String riderId,
      String displayName
  ) {
    synchronized (lock) {
      // Gives legacy credentials only to a current session that has no duty token, so it never
      // replaces one; returns false when skipped or when the commit fails.
      if (generation <= 0L || prefs.getLong("generation", 0L) != generation) return false;
      if (!normalizeText(prefs.getString("duty_token", "")).isEmpty()) return false;
      final SharedPreferences.Editor editor = prefs.edit();
      // A blank riderId keeps the stored one, while any non-null displayName, even a blank one,
      // overwrites it.
      if (!normalizeText(riderId).isEmpty()) editor.putString("rider_id", normalizeText(riderId));
      if (displayName != null) editor.putString("display_name", normalizeText(displayName));
      writeDutyFields(editor, "", 0L, legacyAccessToken, legacyRefreshToken, legacyAccessExpiresAt);
      return editor.commit();
    }
  }

  /**
   * Not tied to a generation. A non-empty duty token replaces the credentials and drops any
   * refresh claim; otherwise legacy tokens are written only when no duty token is stored, and if
   * one is, only the rider fields change. Changes are written asynchronously with apply.
   */
  synchronized void updateDuty(
      String dutyToken,
      long dutyExpiresAt,
      String legacyAccessToken,
      String legacyRefreshToken,
      long legacyAccessExpiresAt,
      String riderId,
      String displayName
  ) {
    synchronized (lock) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (!normalizeText(riderId).isEmpty()) editor.putString("rider_id", normalizeText(riderId));
      if (displayName != null) editor.putString("display_name", normalizeText(displayName));
      if (!normalizeText(dutyToken).isEmpty()) {
        writeDutyFields(editor, dutyToken, dutyExpiresAt, "", "", 0L);
        editor.remove("duty_refresh_idempotency_key").remove("duty_refresh_generation");
      } else if (prefs.getString("duty_token", "").isEmpty()) {
        writeDutyFields(editor, "", 0L, legacyAccessToken, legacyRefreshToken, legacyAccessExpiresAt);
      }
      editor.apply();
    }
  }

  /**
   * Removes the refresh claim only when generation, duty token, claim generation and key all still
   * match, so a stale caller cannot drop a newer claim.
   */
  synchronized void clearRefreshIfMatches(long generation, String dutyToken, String key) {
    synchronized (lock) {
      if (prefs.getLong("generation", 0L) != generation) return;
      if (!normalizeText(prefs.getString("duty_token", "")).equals(normalizeText(dutyToken))) return;
      if (prefs.getLong("duty_refresh_generation", 0L) != generation) return;
      if (!normalizeText(prefs.getString("duty_refresh_idempotency_key", "")).equals(normalizeText(key))) return;
      prefs.edit()
          .remove("duty_refresh_idempotency_key")
          .remove("duty_refresh_generation")
          .commit();
    }
  }

  // Returns the refresh key already stored for this generation, or stores and returns the proposed one.
  synchronized String claimRefreshKey(long generation, String dutyToken, String proposedKey) {
    synchronized (lock) {
      final long current = prefs.getLong("generation", 0L);
      final String token = normalizeText(prefs.getString("duty_token", ""));
      // Returns empty, meaning no claim, when the generation is not current and positive, the
      // token differs, or no key is proposed.
      if (generation <= 0L || generation != current || !token.equals(normalizeText(dutyToken)) || normalizeText(proposedKey).isEmpty()) {
        return "";
      }
      final String existing = normalizeText(prefs.getString("duty_refresh_idempotency_key", ""));
      final long existingGeneration = prefs.getLong("duty_refresh_generation", 0L);
      // Example: generation 4 with "k1" stored for generation 4 returns "k1" and ignores a
      // proposed "k2"; if "k1" was stored for generation 3, "k2" replaces it.
      if (!existing.isEmpty() && existingGeneration == generation) return existing;
      // The proposed key is returned only when the commit succeeded, so callers never use a key
      // that was not persisted.
      return prefs.edit()
          .putString("duty_refresh_idempotency_key", normalizeText(proposedKey))
          .putLong("duty_refresh_generation", generation)
          .commit()
          ? normalizeText(proposedKey)
          : "";
    }
  }

  synchronized boolean markOfferSeen(String offerId) {
    synchronized (lock) {
      final String normalized = normalizeText(offerId);
      final String previous = prefs.getString("last_offer_id", "");
      // Whether the id is new is decided by OfferIds.isNewOffer; only then is it recorded,
      // asynchronously, and true returned.
      if (!OfferIds.isNewOffer(normalized, previous)) return false;
      prefs.edit().putString("last_offer_id", normalized).apply();
      return true;
    }
  }

  /**
   * Ends whatever generation is stored; with none stored (0) the validity check fails and nothing
   * is cleared.
   */
  synchronized boolean resetCurrent() {
    synchronized (lock) {
      return endSession(prefs.getLong("generation", 0L));
    }
  }

  // Clears everything except the generation and the overlay settings.
  synchronized boolean endSession(long generation) {
    synchronized (lock) {
      final long current = prefs.getLong("generation", 0L);
      // A stale or non-positive generation leaves the store untouched and returns false.
      if (!DutyCredentialRules.isValidGeneration(generation, current)) return false;
      final boolean overlay = prefs.getBoolean("overlay_enabled", false);
      // Integer.MIN_VALUE marks a missing position so that only positions that existed are written
      // back.
      final int overlayX = prefs.getInt("overlay_x", Integer.MIN_VALUE);
      final int overlayY = prefs.getInt("overlay_y", Integer.MIN_VALUE);
      // The editor applies clear() before the puts of the same commit, so the kept values survive;
      // keeping the generation means the next session still gets a higher number.
      final SharedPreferences.Editor editor = prefs
          .edit()
          .clear()
          .putLong("generation", current)
          .putBoolean("overlay_enabled", overlay);
      if (overlayX != Integer.MIN_VALUE) editor.putInt("overlay_x", overlayX);
      if (overlayY != Integer.MIN_VALUE) editor.putInt("overlay_y", overlayY);
      return editor.commit();
    }
  }

  synchronized long startNewGeneration(
      String apiBase,
      String dutyToken,
      long dutyExpiresAt,
      String accessToken,
      String refreshToken,
      long accessExpiresAt,
      String riderId,
      String displayName,
      Boolean overlayEnabled
  ) {
    synchronized (lock) {
      final long previous = prefs.getLong("generation", 0L);
      // Example: previous 7 gives 8; if previous + 1 is not positive, as when previous is
      // Long.MAX_VALUE and the sum wraps, the counter restarts at 1.
      final long next = previous + 1L > 0L ? previous + 1L : 1L;
      // Per-session location, offer, trip and refresh-claim keys are removed so nothing from the
      // previous session carries over.
      final SharedPreferences.Editor editor = prefs
          .edit()
          .putLong("generation", next)
          .putString("api_base", normalizeText(apiBase))
          .putString("rider_id", normalizeText(riderId))
          .putString("display_name", normalizeText(displayName))
          .putBoolean("online", true)
          .remove("last_offer_id")
          .remove("last_location_at")
          .remove("last_lat")
          .remove("last_lng")
          .remove("last_heading")
          .remove("last_speed_kph")
          .remove("last_accuracy")
          .remove("last_server_contact_at")
          .remove("trip_state_generation")
          .remove("trip_state_known")
          .remove("trip_active")
          .remove("duty_refresh_idempotency_key")
          .remove("duty_refresh_generation");
      // A null overlayEnabled keeps the stored setting.
      if (overlayEnabled != null) editor.putBoolean("overlay_enabled", overlayEnabled);
      writeDutyFields(editor, dutyToken, dutyExpiresAt, accessToken, refreshToken, accessExpiresAt);
      // Returns -1 when the commit fails, a value no started generation can have.
      return editor.commit() ? next : -1L;
    }
  }

  /**
   * Returns 0 when no session has ever started.
   */
  synchronized long currentSessionId() {
    synchronized (lock) {
      return prefs.getLong("generation", 0L);
    }
  }

  /**
   * Uses the same generation and token checks as claimRefreshKey and reports whether a non-empty
   * key is held for this generation.
   */
  synchronized boolean hasRefreshClaim(long generation, String dutyToken) {
    synchronized (lock) {
      return generation > 0L &&
          prefs.getLong("generation", 0L) == generation &&
          normalizeText(prefs.getString("duty_token", "")).equals(normalizeText(dutyToken)) &&
          prefs.getLong("duty_refresh_generation", 0L) == generation &&
          !normalizeText(prefs.getString("duty_refresh_idempotency_key", "")).isEmpty();
    }
  }

  synchronized boolean isEnabled() {
    synchronized (lock) {
      return prefs.getBoolean("online", false);
    }
  }

  synchronized boolean isOverlayEnabled() {
    return prefs.getBoolean("overlay_enabled", false);
  }

  synchronized long getLastLocationAt() {
    return prefs.getLong("last_location_at", 0L);
  }

  synchronized long lastServerContactAt() {
    return prefs.getLong("last_server_contact_at", 0L);
  }

  synchronized LocationFix getLastLocation() {
    final long recordedAt = prefs.getLong("last_location_at", 0L);
    // Returns null unless a positive timestamp and both coordinates are stored; a missing heading,
    // speed or accuracy decodes as NaN.
    if (recordedAt <= 0L || !prefs.contains("last_lat") || !prefs.contains("last_lng")) return null;
    return new LocationFix(
      getDouble("last_lat"),
      getDouble("last_lng"),
      getDouble("last_heading"),
      getDouble("last_speed_kph"),
      getDouble("last_accuracy"),
      recordedAt
    );
  }

  /**
   * Only clears the online flag, keeping tokens and generation, so touchServerContact then returns
   * false; the generation read before the write is returned.
   */
  synchronized long goOffline() {
    synchronized (lock) {
      final long generation = prefs.getLong("generation", 0L);
      prefs.edit().putBoolean("online", false).commit();
      return generation;
    }
  }

  synchronized void saveLocation(
      double latitude,
      double longitude,
      double heading,
      double speedKph,
      double accuracyMeters,
      long recordedAt
  ) {
    // Doubles go in as raw long bits so they read back exactly through getDouble, NaN included;
    // the write is asynchronous.
    prefs
      .edit()
      .putLong("last_lat", Double.doubleToRawLongBits(latitude))
      .putLong("last_lng", Double.doubleToRawLongBits(longitude))
      .putLong("last_heading", Double.doubleToRawLongBits(heading))
      .putLong("last_speed_kph", Double.doubleToRawLongBits(speedKph))
      .putLong("last_accuracy", Double.doubleToRawLongBits(accuracyMeters))
      .putLong("last_location_at", recordedAt)
      .apply();
  }

  // Persists the contact time at most every 15 seconds; returns whether the generation is still online.
  synchronized boolean touchServerContact(long generation, long at) {
    synchronized (lock) {
      if (generation <= 0L || prefs.getLong("generation", 0L) != generation || !prefs.getBoolean("online", false)) return false;
      // Example: stored 100000 and at 110000 differ by 10000, so nothing is written but true is
      // returned; at 115000 the time is saved.
      if (at - prefs.getLong("last_server_contact_at", 0L) >= 15_000L) {
        prefs.edit().putLong("last_server_contact_at", at).apply();
      }
      return true;
    }
  }

  /**
   * Stamps the trip fields with the generation so getTripState ignores them once a newer session
   * starts; active is stored false when the state is unknown.
   */
  synchronized void saveRideState(long generation, boolean known, boolean active) {
    synchronized (lock) {
      if (generation <= 0L || prefs.getLong("generation", 0L) != generation) return;
      prefs
          .edit()
          .putLong("trip_state_generation", generation)
          .putBoolean("trip_state_known", known)
          .putBoolean("trip_active", known && active)
          .commit();
    }
  }

  synchronized int getOverlayX(int fallback) {
    return prefs.getInt("overlay_x", fallback);
  }

  synchronized int getOverlayY(int fallback) {
    return prefs.getInt("overlay_y", fallback);
  }

  synchronized boolean refreshDutyIfCurrent(
      long generation,
      String requestedDutyToken,
      String responseDutyToken,
      long dutyExpiresAt
  ) {
    synchronized (lock) {
      final String current = normalizeText(prefs.getString("duty_token", ""));
      // isDutyMatch requires the requested token to still be the stored one and the response to
      // carry a different non-empty token with a positive expiry.
      if (!DutyCredentialRules.isDutyMatch(
        generation,
        prefs.getLong("generation", 0L),
        requestedDutyToken,
        current,
        responseDutyToken,
        dutyExpiresAt
      )) return false;
      // The new token, removal of legacy credentials and removal of the refresh claim go into one
      // commit.
      final SharedPreferences.Editor editor = prefs.edit();
      writeDutyFields(editor, responseDutyToken, dutyExpiresAt, "", "", 0L);
      editor.remove("duty_refresh_idempotency_key").remove("duty_refresh_generation");
      return editor.commit();
    }
  }

  synchronized void saveOverlayPosition(int x, int y) {
    prefs
      .edit()
      .putInt("overlay_x", x)
      .putInt("overlay_y", y)
      .apply();
  }

  /**
   * Reads every field under the lock so the snapshot comes from one generation; DutySession trims
   * the strings.
   */
  synchronized DutySession currentSession() {
    synchronized (lock) {
      return new DutySession(
          prefs.getLong("generation", 0L),
          prefs.getString("api_base", ""),
          prefs.getString("duty_token", ""),
          prefs.getLong("duty_expires_at", 0L),
          prefs.getString("access_token", ""),
          prefs.getString("refresh_token", ""),
          prefs.getLong("access_expires_at", 0L),
          prefs.getString("rider_id", ""),
          prefs.getString("display_name", "")
      );
    }
  }

  /**
   * Immutable snapshot whose strings are all trimmed and never null.
   */
  static final class DutySession {
    final long sessionId;
    final String apiBase;
    final String dutyToken;
    final long dutyExpiresAt;
    final String accessToken;
    final String refreshToken;
    final long accessExpiresAt;
    final String riderId;
    final String displayName;

    DutySession(
        long generation,
        String apiBase,
        String dutyToken,
        long dutyExpiresAt,
        String accessToken,
        String refreshToken,
        long accessExpiresAt,
        String riderId,
        String displayName
    ) {
      this.sessionId = generation;
      this.apiBase = normalizeText(apiBase);
      this.dutyToken = normalizeText(dutyToken);
      this.dutyExpiresAt = dutyExpiresAt;
      this.accessToken = normalizeText(accessToken);
      this.refreshToken = normalizeText(refreshToken);
      this.accessExpiresAt = accessExpiresAt;
      this.riderId = normalizeText(riderId);
      this.displayName = normalizeText(displayName);
    }

    /**
     * Prefers the duty token and falls back to the legacy access token, which may be empty.
     */
    String getActiveToken() {
      return hasDutyToken() ? dutyToken : accessToken;
    }

    boolean hasDutyToken() {
      return !dutyToken.isEmpty();
    }

    /**
     * True only when both an API base and some token are present.
     */
    boolean hasServerSession() {
      return !apiBase.isEmpty() && !getActiveToken().isEmpty();
    }
  }

  /**
   * A double field may be NaN when NaN was saved or, through getLastLocation, when the key was
   * never stored.
   */
  static final class LocationFix {
    final double latitude;
    final double longitude;
    final double heading;
    final double speedKph;
    final double accuracyMeters;
    final long recordedAt;

    LocationFix(
      double latitude,
      double longitude,
      double heading,
      double speedKph,
      double accuracyMeters,
      long recordedAt
    ) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.heading = heading;
      this.speedKph = speedKph;
      this.accuracyMeters = accuracyMeters;
      this.recordedAt = recordedAt;
    }
  }

  static final class DutyState {
    final boolean tripKnown;
    final boolean tripActive;

    /**
     * A trip can only be active when its state is known, whatever is passed in.
     */
    DutyState(boolean tripKnown, boolean tripActive) {
      this.tripKnown = tripKnown;
      this.tripActive = tripKnown && tripActive;
    }
  }
}
