// Stand-in for the Flutter engine's event channel: it registers its stream handler on the
// messenger.
package io.flutter.plugin.common;

public class EventChannel {
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  /**
   * Only success here; Flutter's EventSink also declares error and endOfStream.
   */
  public interface EventSink {
    void success(Object event);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) messenger.streams.remove(name);
    else messenger.streams.put(name, handler);
  }
}
