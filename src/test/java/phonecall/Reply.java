/*
 * Collects the plugin's answers to one call in order, turning error into "error" plus its code and
 * notImplemented into that word, so tests compare plain lists; an empty list means no answer yet.
 */
package phonecall;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/** The Dart side of one call: every reply that the plugin gives to it, in order. */
final class Reply implements MethodChannel.Result {
    final List<Object> replies = new ArrayList<>();

    @Override
    public void success(Object result) {
        replies.add(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        replies.add("error " + errorCode);
    }

    @Override
    public void notImplemented() {
        replies.add("notImplemented");
    }
}
