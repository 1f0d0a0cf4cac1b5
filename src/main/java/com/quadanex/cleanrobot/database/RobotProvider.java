/*
 * Content provider for a single SQLite table, connect_info, under a fixed authority. The URI
 * matcher maps that one path to code 0, and getTableFromUri uses the code as an index into
 * TABLE_NAMES. Query, insert, update and delete pass straight through to a writable database from
 * the RobotHelper singleton. That database is opened in onCreate, or by getDb if onCreate has not
 * opened it. RobotHandler uses this table to keep reports that failed to upload and deletes them
 * once they are sent.
 */
package com.quadanex.cleanrobot.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dorrorix.v2.utils.LogUtils;

public class RobotProvider extends ContentProvider {

    public static final String AUTHORITY = "es.cecotec.s3090v1";
    /**
     * These column names are also the form field names that RobotHandler posts.
     */
    public static final String UID = "uid";
    public static final String FID= "mfrs_id";
    public static final String SN = "devsn";
    public static final String TIME = "timesec";
    public static final String ERROR = "errstr";
    public static final String APP_VERSION = "app_version";
    public static final String SYS_VERSION = "sys_version";
    public static final String MODEL = "model";
    public static final String USERNAME = "username";

    private static final String CONTENT = "content://es.cecotec.s3090v1/";
    private static final String TAG = "RobotProvider";
    private static final int CONNECT_INFO = 0;

    /**
     * -1 is the code the matcher returns for an unknown URI. getTableFromUri accepts only codes
     * strictly between TYPE_START and TYPE_END, so with TYPE_END at 1 only code 0 is valid; adding
     * a table means raising TYPE_END along with TABLE_NAMES.
     */
    private static final int TYPE_START = -1;
    private static final int TYPE_END = 1;

    public static final String TABLE_CONNECT_INFO = "connect_info";
    public static final String[] TABLE_NAMES = new String[]{TABLE_CONNECT_INFO};
    private static final UriMatcher URI_MATCHER = new UriMatcher(TYPE_START);
    public static final Uri CONTENT_URI_CONNECT;

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE_CONNECT_INFO, CONNECT_INFO);
        // Built from the same authority and table name that were registered with the matcher on
        // the line above.
        CONTENT_URI_CONNECT = Uri.parse(CONTENT + TABLE_CONNECT_INFO + "/");
    }

    private SQLiteDatabase mSQLiteDatabase;
    private RobotHelper mDatabaseHelper;

    public RobotProvider() {
    }

    public RobotProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
    }

    /**
     * Returns the cached database, opening it through the helper only when the field is still
     * null.
     */
    private SQLiteDatabase getDb() {
        if (mSQLiteDatabase == null) {
            mDatabaseHelper = RobotHelper.getInstance(getContext());
            mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mSQLiteDatabase;
    }

    @Override
    public boolean onCreate() {
        LogUtils.i(TAG, "onCreate");
        mDatabaseHelper = RobotHelper.getInstance(getContext());
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        URI_MATCHER.match(uri);

        String table = getTableFromUri(uri);
        return getDb().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite returns -1 when a row is rejected, so only a positive id produces a row URI and a
        // change notification; otherwise null is returned.
        long rowId = getDb().insert(getTableFromUri(uri), null, values);
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(rowUri, null);
            }
            return rowUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Returns the number of rows removed; RobotHandler passes a time-equality selection here.
        return getDb().delete(getTableFromUri(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        return getDb().update(getTableFromUri(uri), values, selection, selectionArgs);
    }

    @Override
    public void shutdown() {
        // Closes and drops the helper. mSQLiteDatabase keeps its reference, so getDb will not
        // reopen it.
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
            mDatabaseHelper = null;
        }
        super.shutdown();
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numOfRows = 0;
        // A single transaction covers all rows. insert() runs inside it, so an exception rolls
        // back every row inserted so far and 0 is returned. Null entries are skipped and not
        // counted.
        getDb().beginTransaction();
        try {

            for (int i = 0; i < values.length; i++) {

                if (values[i] != null) {
                    Uri result = insert(uri, values[i]);

                    // A row rejected by SQLite gives null and is not counted, yet the transaction
                    // is still committed for the other rows.
                    if (result != null) {
                        numOfRows++;
                    }
                }
            }

            // Without this mark, endTransaction rolls back, which is what happens when the loop
            // throws.
            getDb().setTransactionSuccessful();
        } catch (Exception e) {
            numOfRows = 0;
            e.printStackTrace();
        } finally {

            try {
                getDb().endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return numOfRows;
    }

    private String getTableFromUri(Uri uri) {
        int type = URI_MATCHER.match(uri);
        // For example, the connect_info URI matches as 0 and gives TABLE_NAMES[0]; any other URI
        // gives null.
        if (type > TYPE_START && type < TYPE_END) {
            return TABLE_NAMES[type];
        }

        return null;
    }
    @Override
    public String getType(Uri uri) {
        // TODO: Implement this to handle requests for the MIME type of the data
        // at the given URI.
        return null;
    }


}
