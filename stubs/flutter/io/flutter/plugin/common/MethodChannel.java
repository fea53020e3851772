// Stand-in for the Flutter engine's method channel: it registers its handler on the messenger.
package io.flutter.plugin.common;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /**
   * Lacks notImplemented, which Flutter's MethodChannel.Result also declares.
   */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) messenger.methods.remove(name);
    else messenger.methods.put(name, handler);
  }
}
