/*
 * Receives the sent-status broadcast for one text message and turns it into the final channel
 * answer for sendSms. It shares the completed flag with the plugin's delayed sent-box check, so
 * whichever runs first answers and the other does nothing. On receipt it unregisters itself, then
 * asks isSentInProvider whether the message is in the sent box.
 */
package phonecall;

import io.flutter.plugin.common.MethodChannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
     * SMS 发送结果广播接收器：收到广播后以发件箱记录判定最终状态。
     */
    final class SmsSentReceiver extends BroadcastReceiver {
        private final String phoneNumber;
        /**
         * The same box the delayed check in sendSms reads and sets.
         */
        private final Ref.BooleanRef completed;
        private final PhoneCallPlugin plugin;
        private final long sendTimeMillis;
        private final String message;
        /**
         * Answered at most once, either here or by the delayed check.
         */
        private final MethodChannel.Result result;

        SmsSentReceiver(String phoneNumber,
                        Ref.BooleanRef completed,
                        PhoneCallPlugin plugin,
                        long sendTimeMillis,
                        String message,
                        MethodChannel.Result result) {
            this.phoneNumber = phoneNumber;
            this.completed = completed;
            this.plugin = plugin;
            this.sendTimeMillis = sendTimeMillis;
            this.message = message;
            this.result = result;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is only logged; the final status rests on the sent-box check alone.
            Log.d("PhoneCallPlugin", "SMS BroadcastReceiver onReceive, resultCode=" + getResultCode() + ", phone=" + phoneNumber);

            if (completed.element) {
                Log.d("PhoneCallPlugin", "SMS BroadcastReceiver onReceive called after completion, ignore");
                return;
            }

            // Set before unregistering and checking the sent box, so a later delayed check sees it
            // even if those steps fail.
            completed.element = true;

            try {
                plugin.applicationContext.unregisterReceiver(this);
                Log.d("PhoneCallPlugin", "SMS BroadcastReceiver unregistered");
            } catch (Exception e) {
                Log.w("PhoneCallPlugin", "Error unregistering SMS BroadcastReceiver", e);
            }

            boolean confirmed = false;

            // 广播收到后去发件箱确认：找到则认为成功，找不到或出错则返回 failed
            if (context != null) {
                try {
                    Log.d("PhoneCallPlugin", "Starting SMS provider verification (plan A), phone=" + phoneNumber + ", sendTime=" + sendTimeMillis + ", messageLength=" + message.length() + ", resultCode=" + getResultCode());
                    confirmed = plugin.isSentInProvider(context, phoneNumber, message, sendTimeMillis);
                    Log.d("PhoneCallPlugin", "SMS provider verification (plan A), confirmed=" + confirmed);
                } catch (Exception e) {
                    Log.w("PhoneCallPlugin", "Error verifying SMS in provider (plan A)", e);
                }
            } else {
                Log.w("PhoneCallPlugin", "Cannot verify SMS in provider (plan A), context=" + context + ", sdk=" + Build.VERSION.SDK_INT);
            }

            // Failed covers a missing READ_SMS permission, a null context or cursor, no matching
            // row and any error in the check.
            String status = "failed";
            if (confirmed) {
                status = "sent";
            }

            Log.d("PhoneCallPlugin", "sendSms complete (plan A), final status=" + status);
            // onReceive runs on the main thread, the thread MethodChannel.Result expects to be
            // answered on.
            result.success(MapsKt.mutableMapOf(TuplesKt.to("status", status)));
        }
    }
