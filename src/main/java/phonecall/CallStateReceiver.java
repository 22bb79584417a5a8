/*
 * Waits for the phone's idle state, then a second later reads the call log for the newest row with
 * the dialed number dated at or after the dial, and hands its duration and a status to the
 * callback. onReceive only filters and schedules on the main looper; lookUpCall queries and
 * invokes the callback once for each idle broadcast.
 */
package phonecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Phone state receiver: once the phone is idle, looks the dialed call up in the call log and
 * calls back with its duration in seconds and its status.
 */
final class CallStateReceiver extends BroadcastReceiver {
    private final String dialedNumber;
    /**
     * Compared as a string against the date column, so rows from before the dial are left out; a
     * null here or in dialedNumber skips the query and reports unknown.
     */
    private final Long dialedTimeMillis;
    private final Function2<Long, String, Unit> callback;

    CallStateReceiver(String dialedNumber,
                      Long dialedTimeMillis,
                      Function2<Long, String, Unit> callback) {
        this.dialedNumber = dialedNumber;
        this.dialedTimeMillis = dialedTimeMillis;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.d("PhoneCallPlugin", "CallStateReceiver onReceive, state=" + state + ", dialedNumber=" + dialedNumber);
        if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            return;
        }
        // The phone writes the call log after the call has ended, so the lookup waits a second.
        new Handler(Looper.getMainLooper()).postDelayed(() -> lookUpCall(context), 1000L);
    }

    private void lookUpCall(Context context) {
        Long duration = null;
        String status = "unknown";
        if (dialedNumber != null && dialedTimeMillis != null) {
            try (Cursor cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.DURATION},
                    CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ?",
                    new String[]{dialedNumber, String.valueOf(dialedTimeMillis)},
                    CallLog.Calls.DATE + " DESC")) {
                if (cursor != null && cursor.moveToFirst()) {
                    duration = cursor.getLong(0);
                    // A row with duration 42 gives 42 and connected, one with 0 gives 0 and
                    // not_connected; no row leaves null and unknown.
                    status = duration > 0 ? "connected" : "not_connected";
                }
            } catch (Exception e) {
                Log.w("PhoneCallPlugin", "CallStateReceiver: call log lookup failed", e);
            }
        }
        Log.d("PhoneCallPlugin", "CallStateReceiver call log lookup: duration=" + duration + ", status=" + status);
        callback.invoke(duration, status);
    }
}
