/*
 * Drives the floating duty bubble through DriverHost, from granting the overlay permission to
 * removing the bubble. The test grants the permission on the settings screen, enables the overlay
 * and goes online. Hiding the app then shows the bubble, which changes its text when an offer
 * arrives. Dragging the bubble saves its new position, tapping it opens MainActivity, and showing
 * the app again removes it. The store, the host and the running service share persisted state, so
 * each step relies on the one before.
 */
package in.gallanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  private DriverHost host;

  @Before
  public void setUp() throws Exception {
    host = new DriverHost().grantDriverPermissions();
  }

  @After
  public void tearDown() {
    host.close();
  }

  /** The windows over other apps: the activity's own window is not one of them. */
  private List<View> views() {
    // The window manager shadow lists every added view. Only TextViews are kept, which excludes
    // the activity's own window and leaves the bubble.
    List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE))).getViews());
    views.removeIf(view -> !(view instanceof TextView));
    return views;
  }

  /**
   * Down time and event time are both the current uptime, with no meta state, so the view's touch
   * handling sees a plain event at (x, y).
   */
  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  @Test
  public void theBubbleShowsWhileHiddenKeepsItsPlaceAndOpensTheApp() throws Exception {
    ShadowActivity activity = shadowOf(host.launch());
    // Before the permission is granted, the plugin answers false.
    assertFalse(host.call("canDrawOverlay", "{}").getBoolean("granted"));
    // Posted rather than called: the answer only comes once the settings screen returns a result.
    String request = host.post("requestOverlayPermission", "{}");
    assertTrue(host.waitFor(() -> activity.peekNextStartedActivityForResult() != null, 5_000));
    Intent settings = activity.getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    // Overlays are allowed before the result is delivered, so the plugin's recheck on return
    // answers true.
    ShadowSettings.setCanDrawOverlays(true);
    activity.receiveResult(settings, Activity.RESULT_OK, null);
    assertTrue(host.waitFor(() -> !host.answers(request).isEmpty(), 5_000));
    assertTrue(host.answers(request).get(0).getBoolean("granted"));
    host.call("setOverlayEnabled", "{\"enabled\":true}");
    host.goOnline(8 * 3_600_000L);
    // No bubble is shown while the app is visible and online.
    assertTrue(views().isEmpty());
    host.hide();
    assertTrue(host.waitFor(() -> views().size() == 1, 5_000));
    TextView bubble = (TextView) views().get(0);
    assertEquals("Online", bubble.getText().toString());
    host.backend.postOffer(DriverHost.DRIVER, "offer-2", "trip-2", "Gate 1", "90", System.currentTimeMillis() + 60_000);
    // The wait allows time for the service's thread to fetch the offer from the backend and update
    // the bubble's text.
    assertTrue(host.waitFor(() -> "Offer".contentEquals(bubble.getText()), 8_000));

    // A new store reads the same persisted state the service writes.
    DutyStore store = new DutyStore(host.app);
    int x = ((WindowManager.LayoutParams) bubble.getLayoutParams()).x;
    int y = ((WindowManager.LayoutParams) bubble.getLayoutParams()).y;
    // The drag runs from (10,10) to (110,210), a move of (100,200). The saved position is
    // therefore the start position plus 100 and 200.
    touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
    touch(bubble, MotionEvent.ACTION_MOVE, 110, 210);
    touch(bubble, MotionEvent.ACTION_UP, 110, 210);
    assertEquals(x + 100, store.getOverlayX(0));
    assertEquals(y + 200, store.getOverlayY(0));
    // A press and release at one point counts as a tap, not a drag. It starts MainActivity with
    // source "duty_bubble".
    touch(bubble, MotionEvent.ACTION_DOWN, 50, 50);
    touch(bubble, MotionEvent.ACTION_UP, 50, 50);
    Intent opened = shadowOf(host.app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("duty_bubble", opened.getStringExtra("source"));

    // Bringing the app back to the foreground removes the bubble.
    host.show();
    assertTrue(host.waitFor(() -> views().isEmpty(), 5_000));
  }
}
