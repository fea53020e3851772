// Stand-in for the Flutter engine's messenger: it keeps the handler each channel registers, so a
// host can send a method call into a channel and listen on an event channel as Dart would. No
// codec: values pass as Java objects.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methods = new ConcurrentHashMap<>();
  final Map<String, EventChannel.StreamHandler> streams = new ConcurrentHashMap<>();

  public void invokeMethod(String channel, String method, Object arguments,
      MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methods.get(channel);
    // A channel with no handler throws here, where Flutter answers Dart with an empty reply
    // instead.
    if (handler == null) throw new IllegalStateException("no handler on " + channel);
    handler.onMethodCall(new MethodCall(method, arguments), result);
  }

  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streams.get(channel);
    if (handler == null) throw new IllegalStateException("no stream on " + channel);
    handler.onListen(arguments, sink);
  }
}
