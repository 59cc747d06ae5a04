/*
 * Holds process-wide UI state: a volatile visibility flag and one pending type, accepted only from
 * five known values; takePendingType returns it and resets it to empty, so each is consumed once.
 */
package in.gallanor.driver;

abstract class AppState {
  private static volatile boolean visible = false;
  private static String pendingType = "";

  static synchronized String takePendingType() {
    String type = pendingType;
    pendingType = "";
    return type;
  }

  static boolean isVisible() {
    return visible;
  }

  static synchronized void setPendingType(String type) {
    if (
      "offer".equals(type) ||
      "duty_bubble".equals(type) ||
      "notification".equals(type) ||
      "session_ended".equals(type) ||
      "trip_update".equals(type)
    ) {
      pendingType = type;
    }
  }

  static void setForeground(boolean value) {
    visible = value;
  }
}
