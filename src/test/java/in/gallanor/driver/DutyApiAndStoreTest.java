package in.gallanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceKeyStore;
import standin.DriverBackend;

@RunWith(RobolectricTestRunner.class)
public class DutyApiAndStoreTest {
  private final DriverBackend backend = new DriverBackend();
  private final List<DutyStore.DutySession> updates = new ArrayList<>();
  private DutyStore store;
  private DriverDutyApi api;
  private String token;
  private long generation;

  @Before
  public void setUp() throws Exception {
    DeviceKeyStore.install();
    backend.start();
    HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientContext().getSocketFactory());
    store = new DutyStore(RuntimeEnvironment.getApplication());
    // Records each session the API reports as renewed, so a test can check what was passed on.
    api = new DriverDutyApi(store, updates::add);
    token = backend.issueDutyToken("driver-1", 3_600_000L);
    // The returned generation number is what later store and API calls must present. A new session
    // gets the next number.
    generation = store.startNewGeneration(backend.baseUrl(), token, backend.dutyExpiresAt("driver-1"), "", "", 0L, "driver-1", "", null);
  }

  @After
  public void tearDown() {
    backend.stop();
  }

  @Test
  public void renewalSendsTheClaimedKeyAndStoresTheNewToken() throws Exception {
    // The first claim stores "key-1". A second claim with "key-2" still returns "key-1", so
    // retries of one renewal reuse the same key.
    assertEquals("key-1", store.claimRefreshKey(generation, token, "key-1"));
    assertEquals("key-1", store.claimRefreshKey(generation, token, "key-2"));
    // The renewal sends the claimed key. It stores the backend's new token and expiry, reports
    // them once, and drops the claim.
    DutyStore.DutySession renewed = api.refreshDuty(generation);
    assertEquals("key-1", backend.lastRefreshKey("driver-1"));
    assertEquals(backend.currentToken("driver-1"), renewed.dutyToken);
    assertEquals(backend.dutyExpiresAt("driver-1"), renewed.dutyExpiresAt);
    assertEquals(renewed.dutyToken, updates.get(0).dutyToken);
    assertFalse(store.hasRefreshClaim(generation, renewed.dutyToken));
    // The old token no longer matches the stored one, so this update is refused.
    assertFalse("a stale token is not stored", store.refreshDutyIfCurrent(generation, token, "other", 1L));
  }

  @Test
  public void aRefusedRenewalDropsTheClaimAndARenewalRequestClaimsOne() throws Exception {
    // Issuing a newer token on the backend leaves the stored one outdated. The renewal is then
    // refused with InvalidCredentialException, and the claim is dropped rather than kept for a
    // retry.
    backend.issueDutyToken("driver-1", 3_600_000L);
    try {
      api.refreshDuty(generation);
      fail();
    } catch (DriverDutyApi.InvalidCredentialException expected) {
      assertFalse(store.hasRefreshClaim(generation, token));
    }
    assertTrue(updates.isEmpty());
    // A lifetime of -1 ms gives a token that has already expired. Once it is stored, fetching an
    // offer raises RenewalRequiredException and claims a refresh key for that token.
    token = backend.issueDutyToken("driver-1", -1L);
    store.updateDuty(token, 1L, "", "", 0L, "", null);
    try {
      api.fetchOffer(generation);
      fail();
    } catch (DriverDutyApi.RenewalRequiredException expected) {
      assertTrue(store.hasRefreshClaim(generation, token));
    }
  }

  @Test
  public void offersAndOfflineAnswersComeFromTheBackend() throws Exception {
    // With no offer posted, fetchOffer answers null, not an empty offer.
    assertNull(api.fetchOffer(generation));
    long expiresAt = System.currentTimeMillis() + 60_000L;
    backend.postOffer("driver-1", "offer-1", "trip-1", "Gate 2", "250", expiresAt);
    DriverDutyApi.Offer offer = api.fetchOffer(generation);
    assertEquals("offer-1", offer.offerId);
    // tokenExpiry turns the offer's expiry back into the epoch milliseconds that were posted.
    assertEquals(expiresAt, DriverDutyApi.tokenExpiry(offer.expiresAt));
    backend.startTrip("driver-1", "trip-1");
    assertTrue(api.hasCurrentTrip(generation));
    // goOffline answers ACTIVE_TRIP while a trip runs, CONFIRMED once it has ended, SUPERSEDED
    // after a newer token is issued, and FAILED when the backend cannot be reached.
    assertEquals(DriverDutyApi.DutyResult.ACTIVE_TRIP, api.goOffline(store.currentSession()));
    backend.endTrip("driver-1");
    assertEquals(DriverDutyApi.DutyResult.CONFIRMED, api.goOffline(store.currentSession()));
    backend.issueDutyToken("driver-1", 3_600_000L);
    assertEquals(DriverDutyApi.DutyResult.SUPERSEDED, api.goOffline(store.currentSession()));
    backend.stop();
    assertEquals(DriverDutyApi.DutyResult.FAILED, api.goOffline(store.currentSession()));
  }

  @Test
  public void storeRulesFollowTheCurrentGeneration() {
    // Ending an older generation returns false and leaves the session enabled.
    assertFalse("an old generation clears nothing", store.endSession(generation - 1));
    assertTrue(store.isEnabled());
    // A padded copy of a seen id is not counted as new, and neither is an empty id.
    assertTrue(store.markOfferSeen("offer-1"));
    assertFalse(store.markOfferSeen(" offer-1 "));
    assertFalse(store.markOfferSeen(""));
    store.saveRideState(generation, true, true);
    assertTrue(store.getTripState().tripActive);
    store.saveOverlayPosition(10, 20);
    // Ending the session clears the enabled flag and trip state. The saved overlay position
    // survives: Y is still 20, not the default 0.
    assertTrue(store.endSession(generation));
    assertFalse(store.isEnabled());
    assertFalse(store.getTripState().tripKnown);
    assertEquals(20, store.getOverlayY(0));
    assertEquals(generation + 1, store.startNewGeneration(backend.baseUrl(), token, 1L, "", "", 0L, "d", "", null));
  }
}
