/*
 * One-way gate: close succeeds once until reset; tryEnter runs tasks under the same monitor, so
 * none starts after close returns.
 */
package in.gallanor.driver;

final class SessionGate {
  private boolean closed = false;

  synchronized boolean close() {
    if (closed) return false;
    closed = true;
    return true;
  }

  synchronized void reset() {
    closed = false;
  }

  synchronized boolean isClosed() {
    return closed;
  }

  synchronized boolean tryEnter(Runnable task) {
    if (closed) return false;
    task.run();
    return true;
  }
}
