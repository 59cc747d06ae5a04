/*
 * Sends the driver's location, polls for an offer and a current trip, renews the duty token and
 * goes offline, each as one JSON request over HTTPS. Every call but goOffline first checks through
 * sessionFor that the store still holds the caller's session id, so work begun for an earlier
 * session fails instead of using a newer token. send turns 401 and 403 answers into
 * InvalidCredentialException or one of its two subclasses, chosen by the error code. Only a
 * renewal that the store accepts reaches the listener.
 */
package in.gallanor.driver;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// HTTPS client of the RoadHop driver backend at the session's apiBase, authorised by the session's active token.
final class DriverDutyApi {
  private static final int TIMEOUT_MILLIS = 15_000;

  private final DutyStore store;
  private final Consumer<DutyStore.DutySession> sessionListener;

  DriverDutyApi(DutyStore store, Consumer<DutyStore.DutySession> sessionListener) {
    this.store = store;
    this.sessionListener = sessionListener;
  }

  void reportLocation(Location location, long sessionId) throws IOException, JSONException {
    JSONObject body = new JSONObject()
      .put("lat", location.getLatitude())
      .put("lng", location.getLongitude())
      .put("recordedAt", location.getTime());
    // Heading, speed and accuracy go out only when the fix has them; speed is converted from
    // metres per second to kph, so 10 m/s is sent as 36.
    if (location.hasBearing()) body.put("heading", location.getBearing());
    if (location.hasSpeed()) body.put("speedKph", location.getSpeed() * 3.6d);
    if (location.hasAccuracy()) body.put("accuracyMeters", location.getAccuracy());
    send(sessionFor(sessionId), "POST", "/driver/location", body, null);
  }

  Offer fetchOffer(long sessionId) throws IOException, JSONException {
    // An absent or null "offer" gives null, which callers receive as no offer.
    JSONObject offer = send(sessionFor(sessionId), "GET", "/driver/offer", null, null).optJSONObject("offer");
    return offer == null ? null : new Offer(offer);
  }

  boolean hasCurrentTrip(long sessionId) throws IOException, JSONException {
    return send(sessionFor(sessionId), "GET", "/driver/trip", null, null).getBoolean("active");
  }

  // Renews the duty token under the stored idempotency key, so a retry after a crash asks for the same renewal.
  DutyStore.DutySession refreshDuty(long sessionId) throws IOException, JSONException {
    DutyStore.DutySession session = sessionFor(sessionId);
    String key = store.claimRefreshKey(session.sessionId, session.dutyToken, UUID.randomUUID().toString());
    // An empty key means the store gave no claim for this token, so no request is made and the
    // session comes back unchanged.
    if (key.isEmpty()) return session;
    JSONObject answer;
    try {
      answer = send(session, "POST", "/driver/duty/refresh", new JSONObject(), key);
    } catch (InvalidCredentialException error) {
      // Only a credential rejection releases the claim; a network failure keeps it, so the next
      // attempt sends the same key.
      store.clearRefreshIfMatches(session.sessionId, session.dutyToken, key);
      throw error;
    }
    long expiresAt = tokenExpiry(answer.getString("dutyExpiresAt"));
    // When the store no longer holds this session and token, the new token is dropped and the
    // current session returns without the listener hearing of it.
    if (!store.refreshDutyIfCurrent(session.sessionId, session.dutyToken, answer.getString("dutyToken"), expiresAt)) {
      return store.currentSession();
    }
    DutyStore.DutySession updated = store.currentSession();
    sessionListener.accept(updated);
    return updated;
  }

  DutyResult goOffline(DutyStore.DutySession session) {
    try {
      // A result that names no DutyResult constant, a missing result, a non-2xx answer or a
      // network error all give FAILED.
      return DutyResult.valueOf(send(session, "POST", "/driver/offline", new JSONObject(), null).getString("result"));
    } catch (IOException | JSONException | IllegalArgumentException error) {
      return DutyResult.FAILED;
    }
  }

  // The backend's ISO-8601 instants as epoch millis; 0 when absent or unreadable.
  static long tokenExpiry(String instant) {
    try {
      return Instant.parse(instant).toEpochMilli();
    } catch (RuntimeException error) {
      return 0L;
    }
  }

  private DutyStore.DutySession sessionFor(long sessionId) throws InvalidCredentialException {
    DutyStore.DutySession session = store.currentSession();
    // Only the id is compared, so a token renewed within the same session still passes.
    if (session.sessionId != sessionId) throw new InvalidCredentialException("The duty session has changed.");
    return session;
  }

  private JSONObject send(DutyStore.DutySession session, String method, String path, JSONObject body, String idempotencyKey)
      throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(session.apiBase + path).openConnection();
    try {
      // Checked before any header is set, so the bearer token is never attached to a plain HTTP
      // request.
      if (!(connection instanceof HttpsURLConnection)) throw new IOException("The driver API must use HTTPS.");
      connection.setRequestMethod(method);
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setRequestProperty("Authorization", "Bearer " + session.getActiveToken());
      connection.setRequestProperty("Accept", "application/json");
      if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey);
      // GET calls pass no body; the POSTs here always send at least an empty object.
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // Answers below 400 are read from the input stream and the rest from the error stream, whose
      // null reads as empty; an empty body becomes an empty object, while other non-JSON bodies
      // throw.
      String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
      JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      // All three exception types extend InvalidCredentialException, so a single catch of it takes
      // any 401 or 403, whatever the error code.
      if (status == 401 || status == 403) {
        String error = answer.optString("error");
        if ("REAUTHENTICATION_REQUIRED".equals(error)) throw new ReauthenticationRequiredException(error);
        if ("RENEWAL_REQUIRED".equals(error)) {
          // A pending refresh claim makes the service renew at once.
          store.claimRefreshKey(session.sessionId, session.dutyToken, UUID.randomUUID().toString());
          throw new RenewalRequiredException(error);
        }
        throw new InvalidCredentialException(error);
      }
      // Redirect answers that reach this point fail too, like any 4xx or 5xx other than 401 and
      // 403.
      if (status >= 300) throw new IOException("The driver API answered " + status + " to " + path);
      return answer;
    } finally {
      connection.disconnect();
    }
  }

  private static String read(InputStream stream) throws IOException {
    if (stream == null) return "";
    try (InputStream in = stream) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
      return out.toString("UTF-8");
    }
  }

  enum DutyResult { CONFIRMED, SUPERSEDED, ACTIVE_TRIP, FAILED }

  static final class Offer {
    final String offerId;
    final String tripId;
    final String pickupAddress;
    final String estimatedFare;
    final String expiresAt;

    /**
     * optString turns a missing field into an empty string, so an offer with no offerId gets an
     * empty id, which OfferIds.isNewOffer never reports as new.
     */
    Offer(JSONObject offer) {
      this.offerId = offer.optString("offerId");
      this.tripId = offer.optString("tripId");
      this.pickupAddress = offer.optString("pickupAddress");
      this.estimatedFare = offer.optString("estimatedFare");
      this.expiresAt = offer.optString("expiresAt");
    }
  }

  static class InvalidCredentialException extends IOException {
    InvalidCredentialException(String message) {
      super(message);
    }
  }

  static final class ReauthenticationRequiredException extends InvalidCredentialException {
    ReauthenticationRequiredException(String message) {
      super(message);
    }
  }

  static final class RenewalRequiredException extends InvalidCredentialException {
    RenewalRequiredException(String message) {
      super(message);
    }
  }
}
