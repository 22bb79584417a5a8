package phonecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PhoneCallPlugin plugin = new PhoneCallPlugin();
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);

    @Before
    public void attach() {
        plugin.onAttachedToEngine(binding);
    }

    private Reply call(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.send("phone_call", new MethodCall(method, arguments), reply);
        return reply;
    }

    @Test
    public void makeCallPlacesTheCallWithCallPhoneAndOpensTheDialerWithout() {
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
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(List.of(false), call("makeCall", Map.of("phoneNumber", "")).replies);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownMethodsAndADetachedPluginAreNotImplemented() {
        assertEquals(List.of("notImplemented"), call("hangUp", null).replies);

        plugin.onDetachedFromEngine(binding);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals(List.of("notImplemented"), call("makeCall", Map.of("phoneNumber", "+15550100")).replies);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
