/*
 * Hosts the web app with its plugin, tells the online service whether the app is on screen from
 * start to stop, and hands each launching or new intent's "source" to the plugin.
 */
package in.gallanor.driver;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the Capacitor bridge that loads the
    // registered plugins.
    registerPlugin(PersistentOnlinePlugin.class);
    super.onCreate(savedInstanceState);
    handleOpenSource(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleOpenSource(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    DriverOnlineService.setVisible(this, true);
  }

  @Override
  public void onStop() {
    DriverOnlineService.setVisible(this, false);
    super.onStop();
  }

  // A notification or the duty bubble names where the app was opened from.
  private void handleOpenSource(Intent intent) {
    AppState.setPendingType(intent.getStringExtra("source"));
    PersistentOnlinePlugin.emitPendingAppOpen();
  }
}
