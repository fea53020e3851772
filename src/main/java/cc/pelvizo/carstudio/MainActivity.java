/*
 * Hosts the Flutter UI full screen and passes the activity's lifecycle, focus, result and
 * permission callbacks to a ControlBridge. The bridge is created in configureFlutterEngine and
 * closed in cleanUpFlutterEngine. Each time the layout is applied, a snapshot of window size,
 * density and cutout insets is posted and published through a static field for other code to read.
 * While the bridge is null every forwarding call is skipped, and the back key is ignored while the
 * bridge reports it is applying.
 */
package cc.pelvizo.carstudio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity {
  /**
   * The snapshot is replaced whole rather than edited, and the field is volatile, so a reader on
   * another thread sees either the previous snapshot or a complete new one. It stays empty until
   * the first posted task runs.
   */
  private static volatile JSONObject windowState = new JSONObject();
  private ControlBridge control;

  static JSONObject windowSnapshot() {
    return windowState;
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    useDisplayArea();
  }

  /**
   * Runs at creation and again on each focus gain, so the full-screen flags are set afresh and a
   * new window snapshot is queued every time.
   */
  private void useDisplayArea() {
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams
          .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(params);
    }
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    // Posted to the view's queue so the sizes are read after the pending layout pass, not during
    // onCreate, when the decor view may still measure 0 by 0.
    getWindow().getDecorView().post(() -> {
      try {
        JSONObject snapshot = new JSONObject()
            .put("width", getWindow().getDecorView().getWidth())
            .put("height", getWindow().getDecorView().getHeight())
            .put("density", getResources().getDisplayMetrics().density);
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        // Cutout insets need API 28 and attached insets; without them the cutout keys are left out
        // of the snapshot.
        DisplayCutout cutout = Build.VERSION.SDK_INT >= 28 && insets != null
            ? insets.getDisplayCutout() : null;
        if (cutout != null) {
          snapshot.put("cutoutLeft", cutout.getSafeInsetLeft())
              .put("cutoutRight", cutout.getSafeInsetRight())
              .put("cutoutTop", cutout.getSafeInsetTop())
              .put("cutoutBottom", cutout.getSafeInsetBottom());
        }
        windowState = snapshot;
      } catch (Exception ignored) {}
    });
  }

  @Override
  public void configureFlutterEngine(FlutterEngine engine) {
    super.configureFlutterEngine(engine);
    control = new ControlBridge(this, engine, false);
  }

  @Override
  public void cleanUpFlutterEngine(FlutterEngine engine) {
    // The bridge is closed and cleared before the superclass cleanup runs, so later callbacks skip
    // it.
    if (control != null) {
      control.close();
      control = null;
    }
    super.cleanUpFlutterEngine(engine);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (control != null) control.start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (control != null) control.resume();
  }

  @Override
  protected void onPause() {
    DesktopCards.get(this).desktopTransition();
    if (control != null) control.pause();
    super.onPause();
  }

  @Override
  protected void onStop() {
    if (control != null) control.stop();
    super.onStop();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) useDisplayArea();
    if (control != null) control.focus(hasFocus);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (control != null) control.activityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (control != null) control.permissionResult(requestCode, grantResults);
  }

  @Override
  public void onBackPressed() {
    // Back is swallowed while the bridge is applying, so the activity stays open until that
    // finishes.
    if (control != null && control.isApplying()) return;
    super.onBackPressed();
  }
}
