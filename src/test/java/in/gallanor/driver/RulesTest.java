/*
 * Unit checks of decision helpers on SessionGate, DutyCredentialRules and DriverOnlineService.
 * Each test passes fixed inputs and asserts the returned boolean or number, so no Android runtime,
 * clock or backend is involved. Durations are plain longs, mostly in milliseconds.
 */
package in.gallanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RulesTest {
  /**
   * One hour in milliseconds, used to build deadlines relative to a fixed now.
   */
  private static final long HOUR = 3_600_000L;

  @Test
  public void theSessionGateRefusesStartsWhileGoingOffline() {
    SessionGate gate = new SessionGate();
    AtomicInteger runs = new AtomicInteger();
    assertTrue(gate.tryEnter(runs::incrementAndGet));
    // The first close reports true and a second one false, so only one caller sees the gate change
    // to closed.
    assertTrue(gate.close());
    assertFalse(gate.close());
    // Once closed, tryEnter refuses and does not run the task; the final count of 2 shows that
    // only the entries before close and after reset ran.
    assertFalse(gate.tryEnter(runs::incrementAndGet));
    assertTrue(gate.isClosed());
    gate.reset();
    assertTrue(gate.tryEnter(runs::incrementAndGet));
    assertEquals(2, runs.get());
  }

  @Test
  public void aRenewedTokenMustReplaceTheCurrentOneOfTheSameGeneration() {
    // A match needs equal generations, tokens equal once spaces are trimmed (" old " matches
    // "old"), a renewed token unlike the current one and a nonzero last argument; each following
    // line breaks one of these.
    assertTrue(DutyCredentialRules.isDutyMatch(3, 3, " old ", "old", "new", 1L));
    assertFalse(DutyCredentialRules.isDutyMatch(2, 3, "old", "old", "new", 1L));
    assertFalse(DutyCredentialRules.isDutyMatch(3, 3, "older", "old", "new", 1L));
    assertFalse(DutyCredentialRules.isDutyMatch(3, 3, "old", "old", "old", 1L));
    assertFalse(DutyCredentialRules.isDutyMatch(3, 3, "old", "old", "new", 0L));
    assertFalse(DutyCredentialRules.isValidGeneration(0, 0));
    assertTrue(DutyCredentialRules.isValidGeneration(4, 4));
  }

  @Test
  public void dutyRefreshComesBeforeTheFinalWindowThenJustBeforeTheDeadline() {
    long now = 1_000_000L;
    // With 3 h left the refresh is due 2 h before the deadline (now + 1 h); with 1 h left it comes
    // 15 min from now; with 10 min left it comes 9 min from now; with 30 s left it falls on the
    // deadline itself.
    assertEquals(now + 3 * HOUR - 2 * HOUR, DriverOnlineService.nextDutyRefreshTime(now, now + 3 * HOUR));
    assertEquals(now + 15 * 60_000L, DriverOnlineService.nextDutyRefreshTime(now, now + HOUR));
    assertEquals(now + 9 * 60_000L, DriverOnlineService.nextDutyRefreshTime(now, now + 10 * 60_000L));
    assertEquals(now + 30_000L, DriverOnlineService.nextDutyRefreshTime(now, now + 30_000L));
    assertTrue(DriverOnlineService.isNearDeadline(true, now + HOUR, now));
    assertFalse(DriverOnlineService.isNearDeadline(true, now + 3 * HOUR, now));
  }

  @Test
  public void wallClockTargetsMapOntoTheElapsedClock() {
    // Taking 10 000 as the wall time that matches elapsed time 500, a wall target of 12 000 is 2
    // 000 ahead and maps to 2 500. A target already passed (9 000) gives 500, and an overflowing
    // sum stays at Long.MAX_VALUE.
    assertEquals(500L, DriverOnlineService.elapsedDeadline(10_000L, 500L, 9_000L));
    assertEquals(2_500L, DriverOnlineService.elapsedDeadline(10_000L, 500L, 12_000L));
    assertEquals(Long.MAX_VALUE, DriverOnlineService.elapsedDeadline(0L, Long.MAX_VALUE - 5, 10L));
  }

  @Test
  public void failuresBackOffUpToTheirCaps() {
    // Location retries grow by 4 s per failure and stop at 12 s. The general backoff stops at 30
    // s, and duty refresh retries run from 15 s up to 5 min.
    assertEquals(4_000L, DriverOnlineService.locationBackoffMillis(1));
    assertEquals(8_000L, DriverOnlineService.locationBackoffMillis(2));
    assertEquals(12_000L, DriverOnlineService.locationBackoffMillis(9));
    assertEquals(8_000L, DriverOnlineService.backoffDelay(2, 4_000L));
    assertEquals(30_000L, DriverOnlineService.backoffDelay(9, 10_000L));
    assertEquals(15_000L, DriverOnlineService.dutyRefreshRetryDelay(1));
    assertEquals(300_000L, DriverOnlineService.dutyRefreshRetryDelay(30));
  }

  @Test
  public void lostNotificationPermissionEndsDutyOnlyWhileHiddenAndIdle() {
    // Only this combination stops duty; each following line flips one argument and gets false.
    assertTrue(DriverOnlineService.shouldStopForPermissionLoss(false, false, true, false));
    assertFalse(DriverOnlineService.shouldStopForPermissionLoss(true, false, true, false));
    assertFalse(DriverOnlineService.shouldStopForPermissionLoss(false, false, true, true));
    assertFalse(DriverOnlineService.shouldStopForPermissionLoss(false, false, false, false));
    assertFalse(DriverOnlineService.shouldStopForPermissionLoss(false, true, true, false));
  }

  @Test
  public void onlyFreshAccurateFixesCount() {
    long now = 100_000_000_000L;
    // The age cut lies between 29 000 000 000 and 31 000 000 000, and a zero fix time counts as
    // stale.
    assertTrue(DriverOnlineService.isFixFresh(now - 29_000_000_000L, now));
    assertFalse(DriverOnlineService.isFixFresh(now - 31_000_000_000L, now));
    assertFalse(DriverOnlineService.isFixFresh(0L, now));
    // A 150 m accuracy passes unless the third flag is set, and a zero accuracy or a false first
    // flag is rejected.
    assertTrue(DriverOnlineService.isAccuracyAcceptable(true, 150f, false));
    assertFalse(DriverOnlineService.isAccuracyAcceptable(true, 150f, true));
    assertFalse(DriverOnlineService.isAccuracyAcceptable(true, 0f, false));
    assertFalse(DriverOnlineService.isAccuracyAcceptable(false, 5f, false));
  }
}
