// Stand-in for the phone's SMS sending under Robolectric: a text goes out only with SEND_SMS,
// after sendingMillis on the main looper, lands in the stand-in sent box with the current time,
// and its sent PendingIntent reports RESULT_OK.
package phone;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {
    /** How long a text stays queued before it goes out; 0 unless a test sets it. */
    public static long sendingMillis;

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        Context context = RuntimeEnvironment.getApplication();
        // Unlike SmsManager, no check for an empty address or text, which the platform rejects
        // with IllegalArgumentException.
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Sending SMS message: no android.permission.SEND_SMS");
        }
        // deliveryIntent is never fired here, where the platform fires it on a delivery report.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ContentValues row = new ContentValues();
            row.put("address", destinationAddress);
            row.put("body", text);
            row.put("date", System.currentTimeMillis());
            context.getContentResolver().insert(Uri.parse("content://sms/sent"), row);
            if (sentIntent != null) {
                try {
                    sentIntent.send(Activity.RESULT_OK);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, sendingMillis);
    }
}
