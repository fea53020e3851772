// Stand-in for the Flutter engine's activity (the engine is a host program that is not rebuilt
// here): it creates an engine, hands it to configureFlutterEngine in onCreate and reports the
// first frame once resumed. No Dart, no rendering.
package io.flutter.embedding.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine engine;
  private boolean displayed;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    if (getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.transparent) {
      getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    setContentView(new FrameLayout(this));
    engine = new FlutterEngine();
    configureFlutterEngine(engine);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!displayed) {
      displayed = true;
      new Handler(getMainLooper()).post(this::onFlutterUiDisplayed);
    }
  }

  @Override
  protected void onDestroy() {
    cleanUpFlutterEngine(engine);
    super.onDestroy();
  }

  public FlutterEngine getFlutterEngine() {
    return engine;
  }

  public void configureFlutterEngine(FlutterEngine engine) {
  }

  public void cleanUpFlutterEngine(FlutterEngine engine) {
  }

  /**
   * This always returns "/" here, whereas the real FlutterActivity first takes the route from the
   * launch intent or the manifest metadata.
   */
  public String getInitialRoute() {
    return "/";
  }

  protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
    return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
  }

  public void onFlutterUiDisplayed() {
  }

  public void onFlutterUiNoLongerDisplayed() {
  }
}
