package in.gallanor.driver;

final class SessionGate {
  private boolean claimed = false;

  synchronized boolean close() {
    if (claimed) return false;
    claimed = true;
    return true;
  }

  synchronized void reset() {
    claimed = false;
  }

  synchronized boolean isClosed() {
    return claimed;
  }

  synchronized boolean tryEnter(Runnable task) {
    if (claimed) return false;
    task.run();
    return true;
  }
}
