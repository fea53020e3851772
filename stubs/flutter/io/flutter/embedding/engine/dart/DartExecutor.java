// Stand-in for the Flutter engine's Dart executor: it runs no Dart and only hands out the
// messenger that the channels register on.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  /**
   * Unlike Flutter's DartExecutor, this one does not itself implement BinaryMessenger.
   */
  private final BinaryMessenger messenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }
}
