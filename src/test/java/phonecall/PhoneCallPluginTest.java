package phonecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.PhoneProvider;
import phone.ShadowPhoneSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PhoneCallPlugin plugin = new PhoneCallPlugin();
    /**
     * The binding must carry this same messenger, or calls sent through call would never reach the
     * plugin.
     */
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);

    @Before
    public void attach() {
        PhoneProvider.install();
        plugin.onAttachedToEngine(binding);
    }

    /**
     * Returns the Reply at once; a reply given later from the main looper shows up in it only
     * after runMainLooperForASecond.
     */
    private Reply call(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.send("phone_call", new MethodCall(method, arguments), reply);
        return reply;
    }

    private static void runMainLooperForASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void makeCallPlacesTheCallWithCallPhoneAndOpensTheDialerWithout() {
        // Without CALL_PHONE the plugin still answers true but only opens the dialer; granting it
        // switches to ACTION_CALL with the same tel: uri.
        assertEquals(List.of(true), call("makeCall", Map.of("phoneNumber", "+15550100")).replies);
        Intent dialer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:+15550100", dialer.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(List.of(true), call("makeCall", Map.of("phoneNumber", "+15550100")).replies);
        Intent placed = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, placed.getAction());
        assertEquals("tel:+15550100", placed.getDataString());
    }

    @Test
    public void makeCallWithAnEmptyNumberAnswersFalseAndStartsNothing() {
        // Granted first, so the false reply comes from the empty number and not from a missing
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(List.of(false), call("makeCall", Map.of("phoneNumber", "")).replies);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownMethodsAndADetachedPluginAreNotImplemented() {
        // hangUp is not a method the plugin handles; after detach the channel has no handler, so
        // the messenger itself answers notImplemented, even for makeCall.
        assertEquals(List.of("notImplemented"), call("hangUp", null).replies);

        plugin.onDetachedFromEngine(binding);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(List.of("notImplemented"), call("makeCall", Map.of("phoneNumber", "+15550100")).replies);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendSmsIsSentOnceTheTextIsInTheSentBox() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        Reply reply = call("sendSms", Map.of("phoneNumber", "+15550100", "message", "See you at six"));
        runMainLooperForASecond();
        assertEquals(List.of(Map.of("status", "sent")), reply.replies);

        ShadowPhoneSmsManager.sendingMillis = 1500; // still queued when the check at one second runs
        Reply queued = call("sendSms", Map.of("phoneNumber", "+15550100", "message", "Running late"));
        // The first second reaches the check while the text is still queued and the second reaches
        // the 1500 ms send; the reply is sent, so a text missing at the first check is not
        // reported failed.
        runMainLooperForASecond();
        runMainLooperForASecond();
        // Reset before the assertion, because the field is static and a failed assertion would
        // otherwise leave 1500 for later tests.
        ShadowPhoneSmsManager.sendingMillis = 0;
        assertEquals(List.of(Map.of("status", "sent")), queued.replies);
    }

    @Test
    public void sendSmsFailsWithoutItsPermissionsOrAMessage() {
        Map<String, Object> text = Map.of("phoneNumber", "+15550100", "message", "Hello");
        Reply withoutSendSms = call("sendSms", text);
        runMainLooperForASecond();
        assertEquals(List.of(Map.of("status", "no_permission")), withoutSendSms.replies);

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Reply withoutReadSms = call("sendSms", text);
        runMainLooperForASecond();
        assertEquals(List.of(Map.of("status", "failed")), withoutReadSms.replies);

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Reply empty = call("sendSms", Map.of("phoneNumber", "+15550100", "message", ""));
        runMainLooperForASecond();
        assertEquals(List.of(Map.of("status", "failed")), empty.replies);
    }

    @Test
    public void waitForResultReportsTheDialedCallFromTheCallLog() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
        call("makeCall", Map.of("phoneNumber", "+15550100"));
        Reply connected = call("waitForResult", null);
        // Writes a matching row dated after the dial and broadcasts idle; the one-second run
        // reaches the receiver's delayed lookup, whose duration comes back as a Long.
        PhoneProvider.endCall(app, "+15550100", 42);
        runMainLooperForASecond();
        assertEquals(List.of(Map.of("status", "connected", "duration", 42L)), connected.replies);

        Thread.sleep(2); // each dial below comes after the call-log rows written before it
        call("makeCall", Map.of("phoneNumber", "+15550100"));
        Reply notConnected = call("waitForResult", null);
        // The 2 ms sleep dates this dial after the earlier 42-second row, so the date filter
        // leaves it out and only the 0-second row matches.
        PhoneProvider.endCall(app, "+15550100", 0);
        runMainLooperForASecond();
        assertEquals(List.of(Map.of("status", "not_connected", "duration", 0L)), notConnected.replies);

        Thread.sleep(2);
        call("makeCall", Map.of("phoneNumber", "+15550100"));
        Reply noRow = call("waitForResult", null);
        // A row for another number matches nothing, so the reply has status unknown and no
        // duration key.
        PhoneProvider.endCall(app, "+15550199", 42);
        runMainLooperForASecond();
        assertEquals(List.of(Map.of("status", "unknown")), noRow.replies);
    }

    @Test
    public void waitForResultRefusesWithoutReadCallLogAndWhileAnotherWaits() {
        assertEquals(List.of(Map.of("status", "no_permission")), call("waitForResult", null).replies);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Reply waiting = call("waitForResult", null);
        // No call ends in this test, so the first waitForResult stays open; the second is refused
        // at once and the first still has no reply.
        assertEquals(List.of("error ALREADY_WAITING"), call("waitForResult", null).replies);
        assertEquals(List.of(), waiting.replies);
    }
}
