/*
 * Background handler that builds cleaning-run reports and posts them as forms to the log-report
 * URL. uploadMessage queues a live report, and handleMessage turns it into ContentValues and calls
 * upload. A live report that fails is stored in RobotProvider's table. sendUploadLocalLog later
 * reads every stored row and uploads each one, deleting it on HTTP 200. All message work runs on
 * one HandlerThread, but the HTTP callbacks, and with them the database writes, run on OkHttp's
 * threads.
 */
package com.quadanex.cleanrobot.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RobotHandler extends Handler {

    private static final String TAG = "RobotHandler";

    /**
     * The table that holds reports waiting for a retry; RobotProvider maps it to connect_info.
     */
    private static final Uri URI = RobotProvider.CONTENT_URI_CONNECT;

    private String mAppVersion;
    private Context mContext;
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static RobotHandler sInstance = null;

    private static final int MSG_UPLOAD_CURRENT = 0;
    private static final int MSG_UPLOAD_LOCAL = 1;

    /**
     * Passed to upload to choose the outcome. For a live report, a failure stores it. For a stored
     * report, a success deletes it and a failure leaves it in place.
     */
    private static final boolean FROM_CURRENT = false;
    private static final boolean FROM_LOCAL = true;

    /**
     * The serial of the report being built, taken from the message that uploadMessage sent with it;
     * this literal text until the first one is handled.
     */
    private String mSn = "null";



    public RobotHandler(Looper looper, Context context) {
        super(looper);
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls start only one thread. The first caller's
     * context is kept, and later contexts are ignored. If creation throws, null is returned and
     * the next call tries again.
     */
    public static synchronized RobotHandler getInstance(Context context) {
        if (sInstance == null) {
            try {
                HandlerThread handlerThread = new HandlerThread(RobotHandler.class.getName());
                handlerThread.start();
                // getLooper blocks until the new thread has prepared its looper, so the handler is
                // bound to that thread.
                sInstance = new RobotHandler(handlerThread.getLooper(), context);
            } catch (Exception e) {
                LogUtils.e(TAG, "getInstance Exception ", e);
            }
        }

        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        LogUtils.i(TAG, "handleMessage -> what : " + msg.what + ", obj : " + msg.obj);
        switch (msg.what) {
            case MSG_UPLOAD_CURRENT:
                // A message with no text is dropped without building a report.
                if (msg.obj != null) {
                    // mSn must be set before getValues, which copies it into the report.
                    mSn = msg.getData().getString(RobotProvider.SN);
                    ContentValues values = getValues((String) msg.obj);
                    // upload only builds and enqueues the request. Errors doing that are caught
                    // here, while network errors arrive later in its callback.
                    try {
                        upload(values, FROM_CURRENT);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "upload Exception : ", e);
                    }

                }
                break;

            case MSG_UPLOAD_LOCAL:
                // Runs on this thread; see uploadLocalLog for how long it blocks.
                getLocalLog();
                break;

            default:
                break;
        }
    }

    /**
     * Sends the seconds between the given timestamps as four 3-digit fields.
     */
    public void uploadMessage(String sn, long startTime, long roadTime, long barrierTime, long chargeTime, long finishTime) {
        LogUtils.i(TAG, "uploadMessage : " + startTime + ", " + roadTime + ", " + barrierTime + ", " + chargeTime + ", " + finishTime);
        // Each stage is measured from its own timestamp to the next one that is positive; a stage
        // whose time is 0 or less is skipped. For example, start 0, road 5000, barrier 0 and
        // finish 12500 give work = ceil(5.0) = 5 and road = ceil(7.5) = 8, with barrier and charge
        // at 0. A charge time is used only when a barrier time is also positive.
        int work = 0, road = 0, barrier = 0, charge = 0;
        if (roadTime > 0) {
            work = (int) Math.ceil((roadTime - startTime) / 1000.0f);
            if (barrierTime > 0) {
                road = (int) Math.ceil((barrierTime - roadTime) / 1000.0f);
                if (chargeTime > 0) {
                    barrier = (int) Math.ceil((chargeTime - barrierTime) / 1000.0f);
                    charge = (int) Math.ceil((finishTime - chargeTime) / 1000.0f);
                } else {
                    barrier = (int) Math.ceil((finishTime - barrierTime) / 1000.0f);
                }
            } else {
                road = (int) Math.ceil((finishTime - roadTime) / 1000.0f);
            }
        } else {
            work = (int) Math.ceil((finishTime - startTime) / 1000.0f);

        }


        // Each field is padded to at least three digits, so the example gives 005008000000. A
        // stage of 1000 s or more widens its field, and a negative one keeps its minus sign, so
        // fields are fixed-width only while each value is 0 to 999.
        String errorMessage = String.format("%03d", work) + String.format("%03d", road) +
                String.format("%03d", barrier) + String.format("%03d", charge);
        // The text travels as obj and the serial in the message's Bundle; handleMessage reads both
        // on the handler thread.
        Message message = obtainMessage(MSG_UPLOAD_CURRENT, errorMessage);
        message.getData().putString(RobotProvider.SN, sn);
        sendMessage(message);
    }


    /**
     * Schedules the upload of locally saved logs.
     */
    public void sendUploadLocalLog() {
        // Removing first makes this a debounce: calls made within three seconds of each other lead
        // to a single run, three seconds after the last call.
        removeMessages(MSG_UPLOAD_LOCAL);
        sendMessageDelayed(obtainMessage(MSG_UPLOAD_LOCAL), 3000);
    }

    private void getLocalLog() {
        Cursor cursor = null;
        try {
            // Reads every column of every stored row.
            cursor = mContext.getContentResolver().query(URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The whole list is built before any upload, so the cursor is closed in finally
                // once all requests have been enqueued.
                List<ContentValues> valuesList = getValuesList(cursor);
                uploadLocalLog(valuesList);
            } else {
                LogUtils.i(TAG, "cursor is null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "handleInfo Exception : ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns on a null or empty list, which getValuesList gives for an empty cursor.
     */
    private void uploadLocalLog(List<ContentValues> valuesList) {
        if (valuesList == null || valuesList.size() == 0) {
            return;
        }
        for (ContentValues values : valuesList) {
            try {
                upload(values, FROM_LOCAL);
                // Paces the requests one second apart, which blocks the handler thread for about
                // one second per row. An interrupt is logged and the loop goes on with the next
                // row.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "uploadLocalLog :", e);
            }
        }
    }

    /**
     * Every column is read as a string, including the time, which deleteValues later matches on.
     */
    private List<ContentValues> getValuesList(Cursor cursor) {
        LogUtils.i(TAG, "getValuesList");
        if (cursor != null && cursor.getCount() > 0) {
            List<ContentValues> valuesList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String uid = cursor.getString(cursor.getColumnIndex(RobotProvider.UID));
                    String fid = cursor.getString(cursor.getColumnIndex(RobotProvider.FID));
                    String sn = cursor.getString(cursor.getColumnIndex(RobotProvider.SN));
                    String time = cursor.getString(cursor.getColumnIndex(RobotProvider.TIME));
                    String error = cursor.getString(cursor.getColumnIndex(RobotProvider.ERROR));
                    String appVersion = cursor.getString(cursor.getColumnIndex(RobotProvider.APP_VERSION));
                    String sysVersion = cursor.getString(cursor.getColumnIndex(RobotProvider.SYS_VERSION));
                    String model = cursor.getString(cursor.getColumnIndex(RobotProvider.MODEL));

                    ContentValues values = new ContentValues();
                    values.put(RobotProvider.UID, uid);
                    values.put(RobotProvider.FID, fid);
                    values.put(RobotProvider.SN, sn);
                    values.put(RobotProvider.TIME, time);
                    values.put(RobotProvider.ERROR, error);
                    values.put(RobotProvider.APP_VERSION, appVersion);
                    values.put(RobotProvider.SYS_VERSION, sysVersion);
                    values.put(RobotProvider.MODEL, model);
                    valuesList.add(values);
                } while (cursor.moveToNext());
            }
            return valuesList;
        }
        return null;

    }


    /**
     * A new client with 20-second connect, write and read timeouts is built for each report.
     */
    private void upload(final ContentValues values, final boolean fromLocal) {
        LogUtils.i(TAG, "upload -> values : " + values);

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient = okHttpClient.newBuilder().connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();

        RequestBody requestBody = new FormBody.Builder()
                .add(RobotProvider.UID, values.getAsString(RobotProvider.UID))
                .add(RobotProvider.FID, values.getAsString(RobotProvider.FID))
                .add(RobotProvider.SN, values.getAsString(RobotProvider.SN))
                .add(RobotProvider.TIME, values.getAsString(RobotProvider.TIME))
                .add(RobotProvider.ERROR, values.getAsString(RobotProvider.ERROR))
                .add(RobotProvider.APP_VERSION, values.getAsString(RobotProvider.APP_VERSION))
                .add(RobotProvider.SYS_VERSION, values.getAsString(RobotProvider.SYS_VERSION))
                .add(RobotProvider.MODEL, values.getAsString(RobotProvider.MODEL))
                .build();

        Request request = new Request.Builder().url(UrlInfo.HTTP_URL_LOG_REPORT)
                .post(requestBody).build();
        // enqueue returns at once, and the callback below runs later on OkHttp's thread, not on
        // this handler.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.i(TAG, "onFailure -> values : " + values + "\n IOException : " + e);
                // A stored report that fails again is not re-inserted, which avoids duplicates;
                // its row is already in the table.
                if (!fromLocal) {
                    insertToDb(URI, values);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // Reading the whole body also releases the response.
                String body = response.body().string();
                LogUtils.i(TAG, "onResponse -> code : " + code + ", " + body + ", values : " + values);
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // treated as a failure.
                if (code != HttpURLConnection.HTTP_OK) {
                    if (!fromLocal) {
                        insertToDb(URI, values);
                    }
                } else if (fromLocal) {
                    // Deletion matches on the time alone, so every stored row with the same second
                    // is removed with it.
                    deleteValues(URI, values);
                }
            }
        });
    }


    /**
     * The serial comes from mSn, the time is whole seconds since the epoch, and the user and
     * factory ids are read from their static holders when this is called.
     */
    private ContentValues getValues(String errorMessage) {
        ContentValues values = new ContentValues();
        values.put(RobotProvider.UID, AppCache.uid);
        values.put(RobotProvider.FID, UrlInfo.factoryID);
        values.put(RobotProvider.SN, mSn);
        values.put(RobotProvider.TIME, System.currentTimeMillis() / 1000);
        values.put(RobotProvider.ERROR, errorMessage);
        values.put(RobotProvider.APP_VERSION, getAppVersion());
        values.put(RobotProvider.SYS_VERSION, Build.VERSION.RELEASE);
        values.put(RobotProvider.MODEL, Build.MODEL);

        return values;
    }

    /**
     * The version name is read once and cached. If the lookup fails, mAppVersion stays null, null
     * goes into the report, and the next call tries the lookup again.
     */
    private String getAppVersion() {
        if (!TextUtils.isEmpty(mAppVersion)) {
            return mAppVersion;
        }

        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            mAppVersion = packageInfo.versionName;
        } catch (Exception e) {
            LogUtils.e(TAG, "getAppVersionName : ", e);
        }

        return mAppVersion;
    }


    /**
     * insert error code to database
     */
    private void insertToDb(Uri uri, ContentValues values) {
        if (mContext != null) {
            LogUtils.i(TAG, "insert values : " + values);
            try {
                mContext.getContentResolver().insert(uri, values);
            } catch (Exception e) {
                LogUtils.i(TAG, "insert Exception : " + e);
            }
        }
    }

    /**
     * delete saved error code
     */
    private void deleteValues(Uri uri, ContentValues values) {
        if (mContext != null) {
            LogUtils.i(TAG, "deleteValues values : " + values);
            try {
                StringBuffer buffer = new StringBuffer();
                // The selection is built as text, for example timesec=123, with no selection
                // arguments.
                buffer.append(RobotProvider.TIME + "=");
                buffer.append(values.getAsString(RobotProvider.TIME));
                mContext.getContentResolver().delete(uri, buffer.toString(), null);
            } catch (Exception e) {
                LogUtils.i(TAG, "deleteValues Exception : " + e);
            }

        }
    }
}
