/*
 * Connects a Flutter method channel named "phone_call" to Android telephony: it places or opens a
 * call, sends a text message and reports its outcome, and waits for a call's phone-state report.
 * onMethodCall routes each method name. dial records the number and time in lastDialedNumber and
 * lastDialedTimeMillis, and a later waitForResult passes them to a CallStateReceiver whose
 * callback answers the stored pendingResult once. sendSms answers through whichever of two paths
 * runs first, the SmsSentReceiver broadcast or a one-second sent-box check, both guarded by one
 * shared completed flag and both using isSentInProvider.
 */
package phonecall;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class PhoneCallPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Set only in onAttachedToEngine; every handler below reads it, so attachment must come first.
   */
  public Context applicationContext;
  /**
   * The one waitForResult call not yet answered: a second request is refused while it is set, and
   * the receiver callback clears it before answering.
   */
  public MethodChannel.Result pendingResult;
  /**
   * Non-null only between registerCallStateReceiver and unregisterCallStateReceiver, which lets
   * registration skip duplicates.
   */
  public CallStateReceiver callStateReceiver;
  public MethodChannel channel;

  // 最近一次拨打的号码和时间，传给 CallStateReceiver
  public String lastDialedNumber;
  /**
   * Boxed so it stays null until the first dial; a waitForResult before any makeCall hands null
   * for both values to the receiver.
   */
  public Long lastDialedTimeMillis;

  public PhoneCallPlugin() {
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // This is the application context, not an activity, which is why dial must add
    // FLAG_ACTIVITY_NEW_TASK.
    this.applicationContext = flutterPluginBinding.getApplicationContext();
    this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "phone_call");
    this.channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Tears down what attachment and waitForResult set up: channel routing stops, any phone-state
    // receiver is removed and the waiting result reference is dropped.
    channel.setMethodCallHandler(null);
    unregisterCallStateReceiver();
    pendingResult = null;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Log.d("PhoneCallPlugin", "onMethodCall: method=" + call.method + ", arguments=" + call.arguments);
    // A null method name becomes "", which matches no case and answers notImplemented.
    switch (call.method != null ? call.method : "") {
      case "makeCall":
        String phoneNumber = call.argument("phoneNumber");
        Log.d("PhoneCallPlugin", "makeCall invoked, phoneNumber=" + phoneNumber);
        // A missing or empty number answers false, the same value dial gives when the activity
        // cannot start.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
          Log.w("PhoneCallPlugin", "makeCall: phoneNumber is null or empty, returning false");
          result.success(false);
          return;
        }
        // True means only that the call or dialer activity was started, not that the call
        // connected.
        boolean success = dial(phoneNumber);
        Log.d("PhoneCallPlugin", "makeCall finished, phoneNumber=" + phoneNumber + ", success=" + success);
        result.success(success);
        break;
      case "sendSms":
        String smsPhoneNumber = call.argument("phoneNumber");
        String messageText = call.argument("message");
        Log.d("PhoneCallPlugin", "sendSms method invoked from onMethodCall, phoneNumber=" + smsPhoneNumber + ", messageLength=" + (messageText != null ? messageText.length() : null));
        // Both number and text must be non-empty; otherwise the answer is status failed and
        // SmsManager is never touched.
        if (smsPhoneNumber == null || smsPhoneNumber.isEmpty() || messageText == null || messageText.isEmpty()) {
          Log.w("PhoneCallPlugin", "sendSms: invalid args, phoneNumber or message is null/empty");
          result.success(MapsKt.mutableMapOf(TuplesKt.to("status", "failed")));
          return;
        }
        sendSms(smsPhoneNumber, messageText, result);
        break;
      case "waitForResult":
        Log.d("PhoneCallPlugin", "waitForResult invoked, pendingResult=" + (pendingResult != null));
        // Checked before the single-waiter test, so without READ_CALL_LOG a second request gets
        // no_permission rather than ALREADY_WAITING.
        boolean hasCallLogPermission = applicationContext.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        Log.d("PhoneCallPlugin", "waitForResult: has READ_CALL_LOG permission=" + hasCallLogPermission);
        if (!hasCallLogPermission) {
          Log.w("PhoneCallPlugin", "waitForResult: no READ_CALL_LOG permission, return no_permission");
          result.success(MapsKt.mutableMapOf(TuplesKt.to("status", "no_permission")));
          return;
        }
        if (pendingResult != null) {
          Log.w("PhoneCallPlugin", "waitForResult: pendingResult already exists, return ALREADY_WAITING");
          result.error("ALREADY_WAITING", "Already waiting for call result", null);
          return;
        }
        // Stored and left unanswered here; the answer comes later from the CallStateReceiver
        // callback.
        pendingResult = result;
        Log.d("PhoneCallPlugin", "waitForResult: pendingResult set, registering CallStateReceiver");
        // The receiver captures lastDialedNumber and lastDialedTimeMillis at this moment, so
        // makeCall must come before waitForResult for them to describe the call being awaited.
        registerCallStateReceiver();
        break;
      default:
        Log.w("PhoneCallPlugin", "onMethodCall: method not implemented -> " + call.method);
        result.notImplemented();
    }
  }

  public boolean dial(String phoneNumber) {
    // With CALL_PHONE granted, ACTION_CALL starts the call directly; without it, ACTION_DIAL only
    // opens the dialer with the number filled in, and the user must press call.
    boolean hasCallPermission =
            applicationContext.checkSelfPermission(
                    android.Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED;

    String actionType = hasCallPermission
            ? Intent.ACTION_CALL
            : Intent.ACTION_DIAL;

    // The number is appended as is, e.g. 5551234 gives tel:5551234.
    Intent callIntent = new Intent(
            actionType,
            Uri.parse("tel:" + phoneNumber));
    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      Log.d("PhoneCallPlugin", "makeCall(): preparing to start activity, phone=" + phoneNumber + ", hasCallPermission=" + hasCallPermission + ", action=" + actionType);
      // 记录本次拨打的号码和时间，供 CallStateReceiver 使用
      lastDialedNumber = phoneNumber;
      lastDialedTimeMillis = System.currentTimeMillis();
      applicationContext.startActivity(callIntent);
      Log.d("PhoneCallPlugin", "makeCall(): startActivity success, phone=" + phoneNumber + ", dialTime=" + lastDialedTimeMillis);
      return true;
    } catch (Exception e) {
      Log.e("PhoneCallPlugin", "makeCall(): startActivity failed, phone=" + phoneNumber + ", error=" + e.getMessage(), e);
      return false;
    }
  }

  public void registerCallStateReceiver() {
    // Keeps a single registration; the existing receiver keeps the number and time it was built
    // with.
    if (callStateReceiver != null) {
      Log.d("PhoneCallPlugin", "registerCallStateReceiver: already registered, ignore");
      return;
    }
    Log.d("PhoneCallPlugin", "registerCallStateReceiver: creating new CallStateReceiver, lastDialedNumber=" + lastDialedNumber + ", lastDialedTimeMillis=" + lastDialedTimeMillis);
    // The callback is a Kotlin two-argument function returning Unit, hence Unit.INSTANCE at its
    // end.
    callStateReceiver = new CallStateReceiver(
            lastDialedNumber,
            lastDialedTimeMillis,
            (duration, status) -> {
              // 取出并清空等待中的结果，保证只回调一次
              MethodChannel.Result waitingResult = pendingResult;
              // Cleared before answering, so a repeated callback finds null and only unregisters,
              // and a new waitForResult may start.
              pendingResult = null;
              Log.d("PhoneCallPlugin", "CallStateReceiver callback: durationSeconds=" + duration + ", status=" + status + ", hasResult=" + (waitingResult != null));
              if (waitingResult != null) {
                // Duration is added only when non-null, e.g. status s with duration 42 gives
                // {status=s, duration=42}, and null duration gives {status=s}.
                Map<String, Object> resultMap = MapsKt.mutableMapOf(TuplesKt.to("status", status));
                if (duration != null) {
                  resultMap.put("duration", duration);
                }
                Log.d("PhoneCallPlugin", "CallStateReceiver callback: sending result to Flutter -> " + resultMap);
                waitingResult.success(resultMap);
              }
              // The receiver removes itself after its first report, so each waitForResult gets one
              // report.
              unregisterCallStateReceiver();
              return Unit.INSTANCE;
            });

    IntentFilter filter = new IntentFilter();
    filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    applicationContext.registerReceiver(callStateReceiver, filter);
  }

  public void unregisterCallStateReceiver() {
    if (callStateReceiver != null) {
      try {
        // unregisterReceiver throws when the receiver is not registered; that is only logged, and
        // the field is nulled regardless so the next registration builds a new receiver.
        applicationContext.unregisterReceiver(callStateReceiver);
        Log.d("PhoneCallPlugin", "unregisterCallStateReceiver: receiver unregistered");
      } catch (Exception ignored) {
        Log.w("PhoneCallPlugin", "unregisterCallStateReceiver: failed to unregister receiver");
      }
    }
    callStateReceiver = null;
  }

  /**
   * sendSms 实现：
   * - 优先使用 SmsManager 直接发送
   * - 注册 BroadcastReceiver 监听发送结果
   * - 无论广播是否触发，统一以 SMS 表记录为准判断结果
   * - 任意阶段出错都兜底返回 status，避免 channel result 悬挂
   */
  public void sendSms(String phoneNumber, String message, MethodChannel.Result result) {
    try {
      Log.d("PhoneCallPlugin", "sendSms start, sdk=" + Build.VERSION.SDK_INT + ", phone=" + phoneNumber + ", messageLength=" + message.length());
      SmsManager smsManager = SmsManager.getDefault();

      // The current time in the action gives each send its own action name, so each receiver hears
      // only the broadcast for its own message.
      String action = "com.example.phone_call.SMS_SENT_" + System.currentTimeMillis();
      Intent sentIntent = new Intent(action);
      // FLAG_IMMUTABLE satisfies the mutability flag Android 12 requires on PendingIntents.
      PendingIntent sentPI = PendingIntent.getBroadcast(
              applicationContext,
              0,
              sentIntent,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      // Taken just before sending; isSentInProvider uses it as the lower bound on the sent-box
      // date.
      long sendTimeMillis = System.currentTimeMillis();
      Log.d("PhoneCallPlugin", "SMS sendTimeMillis=" + sendTimeMillis);

      // 单次完成保护：只处理一次结果回调（广播 + 快速校验）
      final Ref.BooleanRef completed = new Ref.BooleanRef();

      // 注册 SMS 发送结果广播接收器：收到广播后以发件箱核对结果返回状态
      SmsSentReceiver smsSentReceiver = new SmsSentReceiver(
              phoneNumber,
              completed,
              this,
              sendTimeMillis,
              message,
              result
      );

      Log.d("PhoneCallPlugin", "Registering SMS BroadcastReceiver for action=" + action + ", phone=" + phoneNumber);
      // RECEIVER_NOT_EXPORTED, available from Android 13, stops other apps from sending to this
      // receiver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        applicationContext.registerReceiver(smsSentReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
      } else {
        applicationContext.registerReceiver(smsSentReceiver, new IntentFilter(action));
      }

      Log.d("PhoneCallPlugin", "SMS BroadcastReceiver registered, sending SMS via SmsManager, phone=" + phoneNumber);
      // If SEND_SMS is missing, this throws SecurityException and the call answers no_permission.
      // In that case the receiver is unregistered and no delayed check is posted.
      try {
        // Only a sent intent is passed; the delivery intent is null, so delivery to the recipient
        // is never reported.
        smsManager.sendTextMessage(phoneNumber, null, message, sentPI, null);
      } catch (RuntimeException e) {
        applicationContext.unregisterReceiver(smsSentReceiver);
        // A SecurityException reaches the no_permission catch below; other runtime errors reach
        // the last catch and answer unknown.
        throw e;
      }
      Log.d("PhoneCallPlugin", "sendTextMessage invoked, phone=" + phoneNumber + ", sendTimeMillis=" + sendTimeMillis);

      // 兜底任务：在广播丢失、或设备不调用 onReceive 的情况下，
      // 1 秒后查一次发件箱，找到匹配记录返回 sent；否则短信可能仍在排队，留给发送结果广播判定。
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          // 若已有广播或其他路径完成结果回调，则直接跳过
          if (completed.element) {
            Log.d("PhoneCallPlugin", "短信发送快速校验：已在其他路径完成结果回调，跳过快速校验");
            return;
          }

          try {
            Log.d("PhoneCallPlugin", "短信发送后1000ms，开始通过发件箱做快速校验，phone=" + phoneNumber + ", sendTime=" + sendTimeMillis);
            boolean foundInProvider = isSentInProvider(
                    applicationContext,
                    phoneNumber,
                    message,
                    sendTimeMillis
            );
            Log.d("PhoneCallPlugin", "短信发送快速校验结果: confirmed=" + foundInProvider);
            // Not found leaves completed false, the receiver registered and the result unanswered
            // for the broadcast to settle.
            if (!foundInProvider) {
              return;
            }

            // 标记已完成，防止广播再次回调
            completed.element = true;

            try {
              applicationContext.unregisterReceiver(smsSentReceiver);
            } catch (Exception e) {
              Log.w("PhoneCallPlugin", "短信发送快速校验后反注册广播接收器失败", e);
            }

            // 约定：
            // - 在发件箱中找到当前这条短信，最终状态 sent；
            // - 未在发件箱中找到，上面已返回，由之后的发送结果广播判定最终状态。
            Log.d("PhoneCallPlugin", "短信发送快速校验在发件箱中确认成功，直接返回 sent");
            result.success(MapsKt.mutableMapOf(TuplesKt.to("status", "sent")));
          } catch (Exception e) {
            Log.w("PhoneCallPlugin", "短信发送快速校验发件箱时出现异常，等待后续广播或超时兜底", e);
          }
        }
      }, 1000L);
    } catch (SecurityException e) {
      Log.e("PhoneCallPlugin", "SecurityException when sending SMS: " + e.getMessage(), e);
      result.success(MapsKt.mutableMapOf(TuplesKt.to("status", "no_permission")));
    } catch (Exception e) {
      Log.e("PhoneCallPlugin", "Unexpected error when sending SMS", e);
      // Also covers failures before sending, such as in getBroadcast or registerReceiver, so the
      // channel call is always answered.
      result.success(MapsKt.mutableMapOf(TuplesKt.to("status", "unknown")));
    }
  }

  /**
   * 在系统发件箱中确认本次短信是否真实创建成功。
   * 条件：
   * - 有 READ_SMS 权限（否则无法查询发件箱）
   * - 在 content://sms/sent 中按号码 + 时间 + 文本内容筛选
   */
  public boolean isSentInProvider(Context context,
                                  String phoneNumber,
                                  String message,
                                  long sendTimeMillis) {
    try {
      Log.d("PhoneCallPlugin", "开始查询短信发件箱确认是否发送成功，phone=" + phoneNumber + ", sendTime=" + sendTimeMillis + ", messageLength=" + message.length());
      // 没有 READ_SMS 权限时，直接视为“无法确认”
      boolean hasReadSmsPermission =
              context.checkSelfPermission(android.Manifest.permission.READ_SMS)
                      == PackageManager.PERMISSION_GRANTED;
      // Without READ_SMS this always returns false, so the broadcast path reports failed even if
      // the SMS went out.
      if (!hasReadSmsPermission) {
        Log.w("PhoneCallPlugin", "没有 READ_SMS 权限，无法从发件箱校验短信是否发送成功，直接视为未确认");
        return false;
      }

      // The platform's sent-message box provider.
      Uri uri = Uri.parse("content://sms/sent");
      String[] projection = new String[]{
              "address", // address = 号码
              "body",    // body = 文本内容
              "date"     // date = 毫秒时间戳
      };

      // Number and time are filtered in the query, and the text in the loop below; date is in
      // milliseconds, so any row stored at or after sendTimeMillis qualifies.
      String selection = "address = ? AND date >= ?";
      String[] selectionArgs = new String[]{
              phoneNumber,
              String.valueOf(sendTimeMillis)
      };

      ContentResolver contentResolver = context.getContentResolver();
      // 关闭 cursor 时的异常同样由下面的 catch 处理
      try (Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, "date DESC")) {
        if (cursor == null) {
          Log.w("PhoneCallPlugin", "查询短信发件箱返回空 cursor，无法确认短信是否发送成功");
          return false;
        }

        // getColumnIndex gives -1 for a column the provider lacks; the reads below then fall back
        // to null or 0.
        int addressIndex = cursor.getColumnIndex("address");
        int bodyIndex = cursor.getColumnIndex("body");
        int dateIndex = cursor.getColumnIndex("date");
        Log.d("PhoneCallPlugin", "开始遍历短信发件箱记录，列索引 address=" + addressIndex + ", body=" + bodyIndex + ", date=" + dateIndex);

        while (cursor.moveToNext()) {
          String addr = addressIndex >= 0 ? cursor.getString(addressIndex) : null;
          String body = bodyIndex >= 0 ? cursor.getString(bodyIndex) : null;
          // Used only in the log line; the query has already applied the time bound.
          long date = dateIndex >= 0 ? cursor.getLong(dateIndex) : 0L;

          Log.d("PhoneCallPlugin", "检查发件箱短信记录: address=" + addr + ", date=" + date + ", bodyLength=" + (body != null ? body.length() : null) + ", sendTime=" + sendTimeMillis);

          if (addr == null || addr.isEmpty()) continue;
          // Plain string equality, so the same number in another format, e.g. +15551234 against
          // 5551234, does not match.
          if (!addr.equals(phoneNumber)) continue;

          // The text must match exactly; message is non-empty because onMethodCall rejects empty
          // text.
          if (body == null || body.isEmpty() || !body.equals(message)) continue;

          Log.d("PhoneCallPlugin", "在发件箱中找到与本次发送完全匹配的短信，视为发送成功");
          return true;
        }
        Log.d("PhoneCallPlugin", "发件箱中未找到与本次发送匹配的短信记录，视为未确认发送成功");
        return false;
      }
    } catch (SecurityException e) {
      // 安卓 READ_SMS 权限禁用 / 被系统拒绝
      Log.w("PhoneCallPlugin", "读取短信发件箱时触发 SecurityException，可能没有 READ_SMS 权限", e);
      return false;
    } catch (Exception e) {
      // 兜底：任何其他未知异常都不要抛出去，返回 false
      Log.w("PhoneCallPlugin", "查询短信发件箱出现未知异常，视为无法确认发送成功", e);
      return false;
    }
  }
}
