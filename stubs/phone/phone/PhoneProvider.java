// Stand-in for the phone's telephony providers under Robolectric: the sent box
// (content://sms/sent) and the call log (content://call_log/calls) in an in-memory SQLite
// database, and the end of a call as the phone reports it.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;

public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase database;

    /** Installs the stand-in under the authorities "sms" and "call_log". */
    public static void install() {
        Robolectric.setupContentProvider(PhoneProvider.class, "sms");
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
    }

    /** The call to number ends after seconds: its call-log row, then the phone goes idle. */
    public static void endCall(Context context, String number, long seconds) {
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("date", System.currentTimeMillis());
        row.put("duration", seconds);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE sent (address TEXT, body TEXT, date INTEGER)");
        database.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, duration INTEGER)");
        return true;
    }

    /** The table is the last path segment: "sent" or "calls". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No permission check, unlike the platform call log and SMS providers, which throw
        // SecurityException without READ_CALL_LOG or READ_SMS.
        return database.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insertOrThrow(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The platform providers do support update and delete; this stub throws.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the platform providers return MIME types.
        return null;
    }
}
