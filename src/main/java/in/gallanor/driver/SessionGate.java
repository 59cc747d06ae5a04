package in.gallanor.driver;

final class SessionGate {
  private boolean claimed = false;

  synchronized boolean tryClaim() {
    if (claimed) return false;
    claimed = true;
    return true;
  }

  synchronized void release() {
    claimed = false;
  }

  synchronized boolean isClaimed() {
    return claimed;
  }

  synchronized boolean runIfUnclaimed(Runnable task) {
    if (claimed) return false;
    task.run();
    return true;
  }
}
