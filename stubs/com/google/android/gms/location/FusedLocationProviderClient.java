// Stand-in for Google Play services' fused location provider, over the platform LocationManager:
// high accuracy listens to the GPS provider, other priorities to the network provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderClient {
  private final LocationManager manager;
  private final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    removeLocationUpdates(callback);
    LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
    String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
        ? LocationManager.GPS_PROVIDER
        : LocationManager.NETWORK_PROVIDER;
    // The real client aims at the request's interval; here the minimum interval goes to the
    // platform as the least time between fixes, with no distance filter.
    manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper);
    listeners.put(callback, listener);
    return Tasks.forResult(null);
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) manager.removeUpdates(listener);
    return Tasks.forResult(null);
  }
}
