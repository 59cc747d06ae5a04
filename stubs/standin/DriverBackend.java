// A stand-in for the RoadHop driver backend, which cannot be had here. Used only by the tests
// and the example run; the app never references it. It serves HTTPS on localhost with a
// self-signed certificate made when it starts, and answers every call from the state it keeps.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class DriverBackend {
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Driver> drivers = new HashMap<>();
  private final Map<String, Renewal> renewals = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private HttpsServer server;
  private ExecutorService executor;
  private Certificate certificate;

  public void start() throws Exception {
    Path dir = Files.createTempDirectory("driver-backend");
    Path store = dir.resolve("backend.p12");
    dir.toFile().deleteOnExit();
    store.toFile().deleteOnExit();
    String password = randomText(18);
    Process keytool = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", store.toString(),
        "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      keys.load(in, password.toCharArray());
    }
    certificate = keys.getCertificate("backend");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::serve);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.start();
  }

  public String baseUrl() {
    return "https://localhost:" + server.getAddress().getPort() + "/v1";
  }

  public SSLContext clientContext() throws Exception {
    KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
    trusted.load(null, null);
    trusted.setCertificateEntry("backend", certificate);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, tmf.getTrustManagers(), null);
    return context;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  // Dispatcher calls.

  public synchronized String issueDutyToken(String driverId, long lifetimeMillis) {
    Driver driver = driver(driverId);
    driver.revoked = false;
    tokens.values().removeIf(driver.id::equals);
    return issue(driver, lifetimeMillis);
  }

  public synchronized long dutyExpiresAt(String driverId) {
    return driver(driverId).expiresAt;
  }

  public synchronized String currentToken(String driverId) {
    return driver(driverId).token;
  }

  public synchronized void postOffer(String driverId, String offerId, String tripId,
      String pickupAddress, String estimatedFare, long expiresAtMillis) {
    driver(driverId).offers.add(new Offer(offerId, tripId, pickupAddress, estimatedFare, expiresAtMillis));
  }

  public synchronized void startTrip(String driverId, String tripId) {
    Driver driver = driver(driverId);
    driver.tripActive = true;
    driver.tripId = tripId;
  }

  public synchronized void endTrip(String driverId) {
    Driver driver = driver(driverId);
    driver.tripActive = false;
    driver.tripId = "";
  }

  public synchronized void revoke(String driverId) {
    driver(driverId).revoked = true;
  }

  public synchronized List<double[]> locations(String driverId) {
    List<double[]> out = new ArrayList<>();
    for (JSONObject report : driver(driverId).reports) {
      out.add(new double[] {report.optDouble("lat"), report.optDouble("lng")});
    }
    return out;
  }

  public synchronized boolean isOnline(String driverId) {
    return driver(driverId).online;
  }

  public synchronized int refreshCount(String driverId) {
    return driver(driverId).refreshCount;
  }

  public synchronized String lastRefreshKey(String driverId) {
    return driver(driverId).lastRefreshKey;
  }

  // The app's calls.

  private void serve(HttpExchange exchange) throws IOException {
    try (exchange) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String token = authorization != null && authorization.startsWith("Bearer ")
          ? authorization.substring(7).trim() : null;
      Reply reply = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
          token, exchange.getRequestHeaders().getFirst("Idempotency-Key"), body);
      if (reply.body == null) {
        exchange.sendResponseHeaders(reply.status, -1);
        return;
      }
      byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(reply.status, out.length);
      exchange.getResponseBody().write(out);
    }
  }

  private synchronized Reply answer(String route, String token, String key, String body) {
    long now = System.currentTimeMillis();
    Driver driver = drivers.get(tokens.get(token));
    String rejected = driver == null ? "INVALID_CREDENTIALS"
        : driver.revoked ? "REAUTHENTICATION_REQUIRED" : null;
    String denied = rejected == null && driver.expiresAt <= now ? "RENEWAL_REQUIRED" : rejected;
    return switch (route) {
      case "POST /v1/driver/offline" -> offline(driver);
      case "POST /v1/driver/duty/refresh" -> refresh(driver, rejected, token, key);
      case "POST /v1/driver/location" -> denied != null ? error(401, denied) : report(driver, body);
      case "GET /v1/driver/offer" -> denied != null ? error(401, denied) : offer(driver, now);
      case "GET /v1/driver/trip" -> denied != null ? error(401, denied)
          : reply(200, "active", driver.tripActive, "tripId", driver.tripId);
      default -> error(404, "NOT_FOUND");
    };
  }

  // lat, lng and recordedAt must be numbers; heading, speedKph and accuracyMeters numbers or absent.
  private Reply report(Driver driver, String body) {
    JSONObject report;
    try {
      report = new JSONObject(body);
    } catch (JSONException malformed) {
      return error(400, "BAD_REQUEST");
    }
    for (String field : List.of("lat", "lng", "recordedAt", "heading", "speedKph", "accuracyMeters")) {
      Object value = report.opt(field);
      boolean optional = !List.of("lat", "lng", "recordedAt").contains(field);
      if (!(value instanceof Number) && !(optional && (value == null || value == JSONObject.NULL))) {
        return error(400, "BAD_REQUEST");
      }
    }
    driver.reports.add(report);
    driver.online = true;
    return new Reply(204, null);
  }

  private Reply offer(Driver driver, long now) {
    driver.offers.removeIf(offer -> offer.expiresAt <= now);
    if (driver.offers.isEmpty()) {
      return reply(200, "offer", JSONObject.NULL);
    }
    Offer o = driver.offers.get(0);
    return reply(200, "offer", object("offerId", o.offerId, "tripId", o.tripId,
        "pickupAddress", o.pickupAddress, "estimatedFare", o.estimatedFare,
        "expiresAt", Instant.ofEpochMilli(o.expiresAt).toString()));
  }

  private Reply refresh(Driver driver, String rejected, String token, String key) {
    if (key == null || key.isBlank()) {
      return error(400, "BAD_REQUEST");
    }
    Renewal done = renewals.get(key);
    if (done != null && done.requestedToken.equals(token)) {
      return drivers.get(done.driverId).revoked ? error(401, "REAUTHENTICATION_REQUIRED")
          : duty(done.issuedToken, done.expiresAt);
    }
    if (rejected != null) {
      return error(401, rejected);
    }
    String issued = issue(driver, driver.dutyLength);
    driver.refreshCount++;
    driver.lastRefreshKey = key;
    renewals.put(key, new Renewal(driver.id, token, issued, driver.expiresAt));
    return duty(issued, driver.expiresAt);
  }

  private Reply offline(Driver driver) {
    if (driver == null || driver.revoked) {
      return reply(200, "result", "SUPERSEDED");
    }
    if (driver.tripActive) {
      return reply(200, "result", "ACTIVE_TRIP");
    }
    driver.online = false;
    return reply(200, "result", "CONFIRMED");
  }

  private Reply duty(String token, long expiresAt) {
    return reply(200, "dutyToken", token, "dutyExpiresAt", Instant.ofEpochMilli(expiresAt).toString());
  }

  private static Reply error(int status, String code) {
    return reply(status, "error", code);
  }

  private Driver driver(String driverId) {
    return drivers.computeIfAbsent(driverId, Driver::new);
  }

  // A renewal leaves the token it replaces mapped to the driver: requests already on their way with it still
  // go through. A dispatcher's new token replaces them all.
  private String issue(Driver driver, long lifetimeMillis) {
    driver.token = randomText(24);
    driver.expiresAt = System.currentTimeMillis() + lifetimeMillis;
    driver.dutyLength = lifetimeMillis;
    tokens.put(driver.token, driver.id);
    return driver.token;
  }

  // Hex, never starting with "-": keytool's launcher takes a password such as "-J…" for a JVM option.
  private String randomText(int bytes) {
    byte[] raw = new byte[bytes];
    random.nextBytes(raw);
    return HexFormat.of().formatHex(raw);
  }

  private static Reply reply(int status, Object... pairs) {
    return new Reply(status, object(pairs).toString());
  }

  /** Key/value pairs as a JSON object. */
  private static JSONObject object(Object... pairs) {
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
    } catch (JSONException impossible) {
      throw new IllegalArgumentException(impossible);
    }
    return out;
  }

  private record Reply(int status, String body) {}

  private record Offer(String offerId, String tripId, String pickupAddress, String estimatedFare,
      long expiresAt) {}

  private record Renewal(String driverId, String requestedToken, String issuedToken, long expiresAt) {}

  private static final class Driver {
    final String id;
    final List<JSONObject> reports = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();
    String token, lastRefreshKey, tripId = "";
    long expiresAt, dutyLength;
    boolean revoked, online, tripActive;
    int refreshCount;

    Driver(String id) {
      this.id = id;
    }
  }
}
