/*
 * Robolectric tests of the schedule tab. The first test drives a signed-in app through adding a
 * plan for 08:30 on Mon and Wed, turning it off, restarting to check that the switch stays off,
 * then swiping its row open and deleting it until the empty-list text returns. The second test
 * builds one plan row with the native network status set to none and checks that a tap on its
 * switch changes neither the plan nor the switch.
 */
package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.PlanListAdapter;
import com.quadanex.cleanrobot.adapter.SelectListAdapter;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags a wheel by whole rows (the stand-in wheel's rows are twice its 20 sp text). */
    private static void spin(AppDriver app, int id, int rows) {
        View wheel = app.current().findViewById(id);
        // One row is twice 20 sp in pixels; at density 1 and font scale 1 that is 40 px.
        float row = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, wheel.getResources().getDisplayMetrics());
        touch(wheel, MotionEvent.ACTION_DOWN, 10, 100);
        // With no move events, only the down and up points set the drag: the finger ends rows ×
        // row pixels higher, or lower when rows is negative.
        touch(wheel, MotionEvent.ACTION_UP, 10, 100 - rows * row);
    }

    private static AppDriver scheduleTab(AppDriver app) {
        app.await(ActivityMain.class);
        app.click(R.id.main_schedule_layout);
        return app;
    }

    @Test
    public void addedScheduleIsListedThenDisabledAndDeletedOnTheRobot() throws Exception {
        AppDriver app = scheduleTab(AppDriver.login(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD));
        String none = app.current().getString(R.string.schedule_none);
        app.awaitText(none);
        while (Calendar.getInstance().get(Calendar.SECOND) > 57) Thread.sleep(200);
        app.click(R.id.schedule_add_image);
        Calendar now = Calendar.getInstance();
        // The offsets count from the current hour and minute; at 14:05 the hour wheel moves -6
        // rows and the minute wheel 25.
        spin(app, R.id.plan_setting_left_loop_view, 8 - now.get(Calendar.HOUR_OF_DAY));
        spin(app, R.id.plan_setting_right_loop_view, 30 - now.get(Calendar.MINUTE));
        app.click(R.id.schedule_add_weeks_layout);
        ListView days = app.current().findViewById(R.id.schedule_select_list_view);
        // Clicks only rows whose state differs, so exactly rows 0 and 2 (Mon and Wed, as asserted
        // below) end up checked, whatever the defaults were.
        for (int i = 0; i < 7; i++) {
            if (((SelectListAdapter) days.getAdapter()).getList().get(i).isChecked() != (i == 0 || i == 2)) {
                days.performItemClick(null, i, i);
            }
        }
        app.click(R.id.schedule_select_save_text);
        app.click(R.id.schedule_add_save_text);
        app.awaitText(Utils.getFormatTime(app.current(), 8, 30));
        assertNotNull(app.describe(), app.findText(app.current().getString(R.string.schedule_repeat) + "  Mon Wed"));

        // settle lets the disable request complete, so the restarted app can only show the switch
        // off if the state was kept.
        app.click(R.id.plan_item_switch_layout);
        app.settle();
        app = scheduleTab(AppDriver.restart());
        app.awaitText(Utils.getFormatTime(app.current(), 8, 30));
        assertFalse(((Switch) app.current().findViewById(R.id.plan_item_switch)).isChecked());

        View row = ((ListView) app.current().findViewById(R.id.schedule_plans_list_view)).getChildAt(0);
        // A leftward drag from x 200 to 20; a positive scrollX afterwards means the delete button
        // was revealed.
        touch(row, MotionEvent.ACTION_DOWN, 200, 20);
        touch(row, MotionEvent.ACTION_MOVE, 180, 20);
        touch(row, MotionEvent.ACTION_MOVE, 20, 20);
        touch(row, MotionEvent.ACTION_UP, 20, 20);
        assertTrue(row.getScrollX() > 0);
        app.click(R.id.tv_delete);
        // Confirms the delete prompt.
        app.click(app.current().getString(R.string.ok));
        app.awaitText(none);
    }

    @Test
    public void planSwitchTappedOfflineKeepsThePlansState() {
        PlanTimeInfo plan = new PlanTimeInfo();
        plan.setEnable(1);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With no network the tap must be refused, so the plan stays enabled (1) and the switch
        // stays checked.
        NativeCaller.SetNetStatus(0, "", ""); // the phone has no network
        View row = new PlanListAdapter(activity, new ArrayList<>(Collections.singletonList(plan))).getView(0, null, null);
        Switch enabled = row.findViewById(R.id.list_switch_button);
        enabled.performClick();
        assertEquals(1, plan.getEnable());
        assertTrue(enabled.isChecked());
    }
}
