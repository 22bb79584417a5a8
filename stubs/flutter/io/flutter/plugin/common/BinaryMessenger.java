// Stand-in for the Flutter engine: keeps the handler that each channel sets and hands the calls
// that the host sends on a channel to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** The host's side: a call on a channel with no handler is answered notImplemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // The handler gets the call object directly, where the engine encodes and decodes messages.
      handler.onMethodCall(call, result);
    }
  }
}
