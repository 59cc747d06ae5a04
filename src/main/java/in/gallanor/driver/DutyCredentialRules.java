/*
 * Pure checks that decide whether a duty-token result still applies to the stored session: a
 * generation must be positive and equal to the current one, and tokens are compared after
 * trimming, with null read as empty.
 */
package in.gallanor.driver;

abstract class DutyCredentialRules {
  private static String trimOrEmpty(String value) {
    return value == null ? "" : value.trim();
  }

  static boolean isValidGeneration(long incomingGeneration, long currentGeneration) {
    return incomingGeneration > 0L && incomingGeneration == currentGeneration;
  }

  /**
   * Example: generation 3 against 3, requested " abc " against current "abc", response "def" and
   * expiry 100 gives true; a response of "abc" or an expiry of 0 gives false.
   */
  static boolean isDutyMatch(
      long incomingGeneration,
      long currentGeneration,
      String requestedDutyToken,
      String currentDutyToken,
      String responseToken,
      long responseExpiresAt
  ) {
    final String requested = trimOrEmpty(requestedDutyToken);
    final String current = trimOrEmpty(currentDutyToken);
    final String next = trimOrEmpty(responseToken);
    return incomingGeneration > 0L &&
        incomingGeneration == currentGeneration &&
        !requested.isEmpty() &&
        requested.equals(current) &&
        !next.isEmpty() &&
        !next.equals(current) &&
        responseExpiresAt > 0L;
  }

  static boolean isDutyTokenSwapped(
      long generation,
      long currentGeneration,
      String previousDutyToken,
      String nextDutyToken,
      boolean tokenChangeRequired
  ) {
    return tokenChangeRequired &&
        generation > 0L &&
        generation == currentGeneration &&
        !trimOrEmpty(previousDutyToken).isEmpty() &&
        !trimOrEmpty(nextDutyToken).isEmpty() &&
        !trimOrEmpty(previousDutyToken).equals(trimOrEmpty(nextDutyToken));
  }

  /**
   * A null token and an empty or blank one count as equal, so only a real token or generation
   * difference reports true.
   */
  static boolean isStateChanged(
      long currentGeneration,
      long newGeneration,
      String currentDutyToken,
      String newDutyToken
  ) {
    return currentGeneration != newGeneration ||
        !trimOrEmpty(currentDutyToken).equals(trimOrEmpty(newDutyToken));
  }
}
