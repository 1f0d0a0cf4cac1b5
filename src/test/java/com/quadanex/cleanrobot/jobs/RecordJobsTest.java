/*
 * Creates cleaning records by sending start and stop commands straight through NativeCallerImpl,
 * then checks the Activity tab's record list, its detail screen and deletion. records() logs in,
 * runs one short clean per command, builds the list of row texts the app is expected to show and
 * waits until the list has that many rows. It sets the app and list fields that send(), shown()
 * and remove() use, so it must run before them. shown() reads the laid-out rows back in the same
 * text form for comparison.
 */
package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.nativecaller.StubRobot;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.view.RobotDelView;
import com.quadanex.cleanrobot.view.ScaleImageView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Native graphics mode lets the detail map's drawable and image matrix be measured in the first
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordJobsTest {
    private AppDriver app;
    private ListView list;

    /** Logs in, runs one clean per start command as the control screen sends it, opens the Activity tab. */
    private List<String> records(int... cmds) throws Exception {
        app = AppDriver.login(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD);
        app.await(ActivityMain.class);
        List<String> rows = new ArrayList<>();
        // The first expected row is today's date, shown as a header above that day's cleans.
        rows.add(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        for (int cmd : cmds) {
            send(cmd, "1");
            // A real one-second-plus pause between start and stop lets the stub robot record some
            // cleaning time and area.
            Thread.sleep(1200);
            send(cmd, "0");
            // The stop must have taken effect before cleanSize and cleanTime are read, or the
            // figures would be from a running clean.
            app.await("stopped", () -> status().get("workMode").getAsInt() == 0);
            int area = status().get("cleanSize").getAsInt();
            // The area is cleanSize times 0.01 with one decimal, e.g. 1234 gives "12.3", and 0
            // stays "0"; cleanTime is added as its JSON text. Each clean is inserted right after
            // the date, so the newest clean comes first.
            rows.add(1, (area > 0 ? new DecimalFormat("#0.0").format(area * 0.01) : "0") + " " + status().get("cleanTime"));
        }
        app.click(R.id.main_activity_layout);
        list = app.current().findViewById(R.id.record_list_view);
        // The wait ends when the list holds the date row plus one row per clean.
        app.await("records", () -> list.getCount() == rows.size());
        return rows;
    }

    private static JsonObject status() {
        return StubRobot.status(AppCache.did);
    }

    private void send(int cmd, String action) {
        // Fills the instance's parameter list with the device id and the action ("1" to start, "0"
        // to stop) before invoking the command, the same way the control screen sends it.
        List<String> p = NativeCallerImpl.getInstance().getListParams();
        p.add("" + AppCache.did);
        p.add(action);
        NativeCallerImpl.getInstance().invokeNative(app.current(), cmd, p);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<String> shown() {
        List<String> rows = new ArrayList<>();
        // Only the rows currently laid out as children are read. Rows whose title is shown give
        // that title; the others give area and time joined by a space, matching records().
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(row.findViewById(R.id.record_item_title_text).isShown() ? text(row, R.id.record_item_title_text)
                    : text(row, R.id.record_item_area_text) + " " + text(row, R.id.record_item_time_text));
        }
        return rows;
    }

    private void remove(View button, int rowsLeft) {
        app.click(button);
        app.click("OK");
        // Reads as (list shown and holding rowsLeft rows) or (no rows expected and the empty
        // layout shown), since the list may be hidden once every record is gone.
        app.await(rowsLeft + " rows", () -> list.isShown() && list.getCount() == rowsLeft || rowsLeft == 0
                && app.current().findViewById(R.id.record_none_layout).isShown());
    }

    @Test
    public void listDetailWithMapAndDeleteFromDetail() throws Exception {
        // Yields three rows: the date, then the clean started by 3043, then the one started by
        // 3010.
        List<String> rows = records(3010, 3043);
        assertEquals(rows, shown());

        app.click(list.getChildAt(1).findViewById(R.id.record_item_layout));
        View d = app.current().getWindow().getDecorView();
        ScaleImageView2 map = d.findViewById(R.id.record_detail_map_image);
        app.await("map image", () -> map.getDrawable() != null);
        assertEquals(rows.get(1), text(d, R.id.record_detail_area_text) + " " + text(d, R.id.record_detail_time_text));
        // The clean opened here is the one started by command 3043, whose detail is expected to
        // read Spiral.
        assertEquals("Spiral", text(d, R.id.record_detail_clean_mode_text));
        RectF whole = new RectF(0, 0, map.getDrawable().getIntrinsicWidth(), map.getDrawable().getIntrinsicHeight());
        map.getImageMatrix().mapRect(whole);
        // The drawable's bounds, mapped through the image matrix, must overflow the view in width
        // or height, showing the image was scaled up to the drawn part of the map.
        assertTrue("framed to the drawn part", whole.width() > map.getWidth() || whole.height() > map.getHeight());

        // Deleting from the detail screen must return to a list of two rows, the date and the
        // remaining clean.
        remove(d.findViewById(R.id.record_detail_delete_text), 2);
        rows.remove(1);
        assertEquals(rows, shown());
    }

    @Test
    public void swipeDeleteThenClearAll() throws Exception {
        List<String> rows = records(3010, 3041);
        // Row 2 is the older clean, started by 3010; opening its swipe view shows its delete
        // button.
        View row = list.getChildAt(2);
        ((RobotDelView) row.findViewById(R.id.record_delete_view)).open();
        remove(row.findViewById(R.id.tv_delete_record), 2);
        rows.remove(2);
        assertEquals(rows, shown());

        // Clear all leaves no rows, so remove() waits on the empty layout instead of the list.
        remove(app.current().findViewById(R.id.record_clear_text), 0);
        assertTrue(app.current().findViewById(R.id.record_none_layout).isShown());
    }
}
