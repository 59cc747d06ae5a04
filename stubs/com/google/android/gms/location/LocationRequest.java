// Stand-in for Google Play services' LocationRequest: the members the driver service sets.
package com.google.android.gms.location;

public final class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  final int priority;
  final long minUpdateIntervalMillis;

  private LocationRequest(int priority, long minUpdateIntervalMillis) {
    this.priority = priority;
    this.minUpdateIntervalMillis = minUpdateIntervalMillis;
  }

  public static final class Builder {
    private final int priority;
    private long minUpdateIntervalMillis;

    public Builder(int priority, long intervalMillis) {
      this.priority = priority;
      this.minUpdateIntervalMillis = intervalMillis;
    }

    public Builder setMinUpdateIntervalMillis(long millis) {
      minUpdateIntervalMillis = millis;
      return this;
    }

    // Batching and cached fixes are not offered by the platform provider: each fix is delivered as it comes.
    public Builder setMaxUpdateDelayMillis(long millis) {
      return this;
    }

    public Builder setMaxUpdateAgeMillis(long millis) {
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(priority, minUpdateIntervalMillis);
    }
  }
}
