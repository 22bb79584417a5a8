// Example: does the Flutter host's part under Robolectric, on the stand-in phone. It attaches
// PhoneCallPlugin as the engine does and sends makeCall, waitForResult and sendSms on
// "phone_call", printing each reply as it comes. Run by name:
//   mvn -q test -Dtest=PhoneCallExample -Dnumber=+15550100 -Dmessage="See you at six" -Dseconds=42
// -Dgrant lists the permissions given (default CALL_PHONE,READ_CALL_LOG,SEND_SMS,READ_SMS).
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.PhoneProvider;
import phonecall.PhoneCallPlugin;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallExample {
    @Test
    public void run() {
        // Each setting is a -D system property with a fallback; seconds goes through
        // Long.parseLong, so a value such as 4.2 throws NumberFormatException before anything is
        // set up.
        String number = System.getProperty("number", "+15550100");
        String message = System.getProperty("message", "Hello");
        long seconds = Long.parseLong(System.getProperty("seconds", "42"));
        String grant = System.getProperty("grant", "CALL_PHONE,READ_CALL_LOG,SEND_SMS,READ_SMS");

        Application app = RuntimeEnvironment.getApplication();
        PhoneProvider.install();
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        PhoneCallPlugin plugin = new PhoneCallPlugin();
        plugin.onAttachedToEngine(binding);
        // Blank entries, as after a trailing comma, are skipped, and " SEND_SMS" is trimmed to
        // android.permission.SEND_SMS.
        for (String permission : grant.split(",")) {
            if (!permission.isBlank()) {
                shadowOf(app).grantPermissions("android.permission." + permission.trim());
            }
        }
        System.out.println("granted: " + grant);

        send(messenger, "makeCall", Map.of("phoneNumber", number));
        // Robolectric records started activities instead of launching them; the plugin tests show
        // ACTION_CALL with CALL_PHONE and ACTION_DIAL without, and null here means none was
        // started.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing" : started.getAction() + " " + started.getDataString()));
        runMainLooperForASecond();

        // Sent before the call ends, so the plugin is already waiting when endCall's idle
        // broadcast arrives; its reply prints only during the looper run after it.
        send(messenger, "waitForResult", null);
        PhoneProvider.endCall(app, number, seconds);
        System.out.println("phone: the call to " + number + " ended after " + seconds + " s");
        runMainLooperForASecond();

        send(messenger, "sendSms", Map.of("phoneNumber", number, "message", message));
        runMainLooperForASecond();

        plugin.onDetachedFromEngine(binding);
        System.out.println("detached");
    }

    private static void send(BinaryMessenger messenger, String method, Object arguments) {
        System.out.println("-> " + method + (arguments == null ? "" : " " + arguments));
        // The Result captures method, so a reply that arrives later, during a looper run, still
        // names the call it answers.
        messenger.send("phone_call", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("<- " + method + ": " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("<- " + method + ": error " + errorCode + " (" + errorMessage + ")");
            }

            @Override
            public void notImplemented() {
                System.out.println("<- " + method + ": not implemented");
            }
        });
    }

    private static void runMainLooperForASecond() {
        // Advances the main looper's clock a second and runs what falls due, which is exactly the
        // one-second delay CallStateReceiver uses before its lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
