/*
 * Keeps one round text bubble in an overlay window while overlay permission is held, labelled and
 * coloured by state, with an offer taking precedence over a warning. update creates the bubble on
 * its first call, restyles it on each call, and removes it once permission is gone, as stop does.
 * DragListener stores where a drag ends in DutyStore, and show reads that place back for the next
 * bubble.
 */
package in.gallanor.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

// The "duty bubble" drawn over other apps while the driver is online and the app is hidden.
final class ForegroundController {
  private final Service service;
  private final DutyStore store;
  private final WindowManager windowManager;
  private final int touchSlop;
  private TextView bubble;
  private WindowManager.LayoutParams params;

  ForegroundController(Service service, DutyStore store) {
    this.service = service;
    this.store = store;
    this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    this.touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
  }

  static boolean hasOverlayPermission(Context context) {
    return Settings.canDrawOverlays(context);
  }

  void update(boolean offerActive, boolean warning) {
    if (!hasOverlayPermission(service)) {
      stop();
      return;
    }
    if (bubble == null) show();
    bubble.setText(offerActive ? "Offer" : warning ? "Check" : "Online");
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.OVAL);
    background.setColor(offerActive ? Color.rgb(25, 118, 210) : warning ? Color.rgb(245, 124, 0) : Color.rgb(46, 125, 50));
    bubble.setBackground(background);
  }

  void stop() {
    if (bubble == null) return;
    windowManager.removeView(bubble);
    bubble = null;
  }

  private void show() {
    // Converts 64 dp to pixels, so a density of 2.0 gives a 128 px square.
    int size = Math.round(64 * service.getResources().getDisplayMetrics().density);
    params = new WindowManager.LayoutParams(
      size,
      size,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    );
    params.gravity = Gravity.TOP | Gravity.START;
    params.x = store.getOverlayX(0);
    // 0 and three bubble sizes are passed as the fallbacks for a place that was never saved.
    params.y = store.getOverlayY(size * 3);
    bubble = new TextView(service);
    bubble.setGravity(Gravity.CENTER);
    bubble.setTextColor(Color.WHITE);
    bubble.setOnTouchListener(new DragListener());
    windowManager.addView(bubble, params);
  }

  // Drags move the bubble and keep its place; a tap opens the app.
  private final class DragListener implements View.OnTouchListener {
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean dragged;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // Uses raw screen coordinates, because the view moves under the finger during a drag.
          downX = event.getRawX();
          downY = event.getRawY();
          startX = params.x;
          startY = params.y;
          dragged = false;
          return true;
        case MotionEvent.ACTION_MOVE:
          float dx = event.getRawX() - downX;
          float dy = event.getRawY() - downY;
          // Below the slop nothing moves; once the slop is crossed, dragged stays set for the rest
          // of the gesture.
          if (!dragged && Math.hypot(dx, dy) < touchSlop) return true;
          dragged = true;
          // Offsets from where the window stood at ACTION_DOWN: a start of (0, 384) and a finger
          // moved by (30, -10) give (30, 374).
          params.x = startX + Math.round(dx);
          params.y = startY + Math.round(dy);
          windowManager.updateViewLayout(view, params);
          return true;
        case MotionEvent.ACTION_UP:
          if (dragged) {
            store.saveOverlayPosition(params.x, params.y);
          } else {
            // NEW_TASK because a service has no task of its own; SINGLE_TOP lets a MainActivity
            // already on top take the intent through onNewIntent.
            service.startActivity(new Intent(service, MainActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
              .putExtra("source", "duty_bubble"));
          }
          return true;
        default:
          // ACTION_CANCEL falls here, so a cancelled drag leaves the bubble moved but its place
          // unsaved.
          return false;
      }
    }
  }
}
