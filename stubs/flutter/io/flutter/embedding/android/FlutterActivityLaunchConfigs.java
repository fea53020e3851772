// Stand-in for the Flutter engine's launch settings: only the background mode.
package io.flutter.embedding.android;

public final class FlutterActivityLaunchConfigs {
  public enum BackgroundMode { opaque, transparent }

  private FlutterActivityLaunchConfigs() {
  }
}
