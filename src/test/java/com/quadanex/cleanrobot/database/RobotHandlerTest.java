/*
 * Sends one connection report through RobotHandler to a port where nothing listens and expects the
 * report to be kept in RobotProvider under its SN with the given error string.
 */
package com.quadanex.cleanrobot.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import com.quadanex.cleanrobot.utils.UrlInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RobotHandlerTest {

    @Test
    public void failedReportIsStored() throws Exception {
        // The provider must be registered under its authority before the resolver can reach it.
        Robolectric.setupContentProvider(RobotProvider.class, RobotProvider.AUTHORITY);
        // Port 1 on loopback has no server, so the upload fails and the report takes the store
        // path.
        UrlInfo.HTTP_URL_LOG_REPORT = "http://127.0.0.1:1/";
        Context context = RuntimeEnvironment.getApplication();
        // The report carries the app's versionName.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";

        RobotHandler.getInstance(context).uploadMessage("SN7", 0, 5000, 0, 0, 12500);

        // The row is expected to appear after uploadMessage returns, so the test polls 100 times,
        // 100 ms apart, about 10 s in all.
        for (int i = 0; i < 100; i++) {
            try (Cursor cursor = context.getContentResolver().query(RobotProvider.CONTENT_URI_CONNECT, null, RobotProvider.SN + "='SN7'", null, null)) {
                if (cursor.moveToFirst()) {
                    assertEquals("005008000000", cursor.getString(cursor.getColumnIndex(RobotProvider.ERROR)));
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("report not stored");
    }
}
