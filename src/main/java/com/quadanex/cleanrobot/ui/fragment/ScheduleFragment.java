/*
 * Shows the device's timed plans in a list and keeps them in step with the device through native
 * calls. Creation and each unhide request the plans with 3022; the reply's "devinfo" entries are
 * parsed through their "taskList" arrays into PlanTimeInfo objects, which are sorted, saved to
 * "planTimeFile" and copied into the adapter's list on the main thread. Adding or re-timing a plan
 * goes through a TimePickerDialog and then savePlan, and hiding the fragment resends only plans
 * whose toString differs from the snapshot taken at load. A delete stores the row in
 * mDeletePosition, asks for confirmation, sends 3020 with the plan's order id, and drops the row
 * only when the reply's result is 0. mSentPlans and mPlanTimeInfo pair 3018 replies with saves, so
 * a rejected save is sent once more.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.dorrorix.v1.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.PlanListAdapter;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.PlanTimeOrder;
import com.quadanex.cleanrobot.utils.SerializUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 时间设定 Fragment
 */

public class ScheduleFragment extends BaseFragment implements PlanListAdapter.OnItemActionListener {

    private static final String TAG = "ScheduleFragment";

    private ImageView mAddImage;
    private RelativeLayout mNoneLayout, mListLayout;

    private ListView mListView;
    private PlanListAdapter mPlanAdapter;
    private List<PlanTimeInfo> mPlanTimeList;
    private PlanTimeInfo mPlanTimeInfo;
    /** Plans sent and not answered yet, in send order: each 3018 reply answers the oldest. */
    private final Queue<PlanTimeInfo> mSentPlans = new ConcurrentLinkedQueue<PlanTimeInfo>();

    /**
     * Row index chosen by onItemRemove and read later by showDeleteDialog, removeItem and
     * removePlanTimes; it must still point at the same plan when the 3020 reply arrives.
     */
    private int mDeletePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        initView(view);
        initData();
        setListeners();

        // Asks for the plan list only after the views and adapter exist, so the 3022 reply has a
        // list and adapter to fill.
        getPlans();

        return view;
    }

    private void initView(View view) {
        mAddImage = view.findViewById(R.id.schedule_add_image);
        mListView = view.findViewById(R.id.schedule_plans_list_view);
        mNoneLayout = view.findViewById(R.id.schedule_no_plans_layout);
        mListLayout = view.findViewById(R.id.schedule_plans_layout);
    }

    private void initData() {
        mPlanTimeList = new ArrayList<PlanTimeInfo>();
        // The adapter is handed mPlanTimeList itself; later code clears and refills this same list
        // rather than replacing it, so the adapter keeps seeing the current data.
        mPlanAdapter = new PlanListAdapter(mActivity, mPlanTimeList);
        mPlanAdapter.setOnItemActionListener(this);
        mListView.setAdapter(mPlanAdapter);
    }

    private void setListeners() {
        mAddImage.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment reloads plans from the device; hiding it pushes only the plans
        // changed since they were loaded.
        if (!hidden) {
            getPlans();
        } else {
            savePlans();
        }
    }

    private void getPlans() {
        List params = NativeCallerImpl.getInstance().getListParams();
        // The device id goes in as a string on the list returned by getListParams, which
        // invokeNative sends with command 3022.
        params.add(AppCache.did + "");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3022, params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.schedule_add_image:
                showTimeSettingDialog(null);
                break;
        }
    }

    @Override
    public void onItemChange(PlanTimeInfo planTimeInfo) {
        savePlan(planTimeInfo);
    }

    @Override
    public void onItemTimeChange(PlanTimeInfo planTimeInfo) {
        showTimeSettingDialog(planTimeInfo);
    }

    @Override
    public void onItemSavePlan(PlanTimeInfo planTimeInfo) {
        savePlan(planTimeInfo);
    }

    @Override
    public void onItemRemove(int position) {
        mDeletePosition = position;
        showDeleteDialog();
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // Replies are read through mResponse after super.NetMessage has run; a null value ends
        // handling for every command.
        if (mResponse == null) {
            return;
        }
        switch (rs_cmd) {
            case 3018:
                // A rejected plan is sent once more; mPlanTimeInfo holds it until that retry is answered.
                PlanTimeInfo sent = mSentPlans.poll();
                // Trace: plan A fails, so A becomes mPlanTimeInfo and is queued and sent again;
                // the next reply polls A, equal by reference, and clears the field whatever its
                // result, so A is not retried a second time. A successful reply for any other plan
                // changes nothing.
                if (mResponse.getResult() != 0 && sent != mPlanTimeInfo) {
                    mPlanTimeInfo = sent;
                    savePlan(sent);
                } else if (sent == mPlanTimeInfo) {
                    mPlanTimeInfo = null;
                }
                break;
            case 3020:
                // The row is dropped locally only after the device confirms the delete with result
                // 0.
                if (mResponse.getResult() == 0) {
                    removeData();
                }
                break;
            case 3022:
                if (mResponse.getResult() == 0) {
                    parseData();
                }
                break;
        }
    }

    private void parseData() {
        ArrayList<PlanTimeInfo> list = new ArrayList<PlanTimeInfo>();
        try {
            // Both early returns skip sorting, saving and updatePlanTimes, so the list already on
            // screen stays as it was.
            if (mResponse.getInfo() == null) {
                return;
            }
            JsonArray array = mResponse.getInfo().get("devinfo").getAsJsonArray();
            if (array.size() <= 0) {
                return;
            }
            for (JsonElement element : array) {
                // Each devinfo entry contributes its own taskList, and plans from all entries are
                // merged into one list.
                JsonArray taskListArray = element.getAsJsonObject().get("taskList").getAsJsonArray();

                LogUtils.i(TAG, "get device global info : " + array.toString());

                for (JsonElement jsonElement : taskListArray) {
                    JsonObject item = jsonElement.getAsJsonObject();
                    Gson gson = new Gson();
                    PlanTimeInfo planTimeInfo = gson.fromJson(item, PlanTimeInfo.class);

                    // This toString snapshot is what savePlans later compares against to decide
                    // whether the plan was edited.
                    planTimeInfo.setBackup(planTimeInfo.toString());

                    list.add(planTimeInfo);
                }
            }
            LogUtils.i(TAG, "mPlanTimes : " + mPlanTimeList);

        } catch (Exception e) {
            LogUtils.e(TAG, "parseData Exception", e);
        }

        Collections.sort(list, new PlanTimeOrder());

        // The sorted list is stored under the planTimeFile key before the screen is updated.
        SerializUtil.serializ(list, mActivity, "planTimeFile");

        updatePlanTimes(list);
    }


    /**
     * 设置定时时间
     */
    private void savePlan(PlanTimeInfo planTimeInfo) {
        LogUtils.i(TAG, "savePlan PlanTimeInfo : " + planTimeInfo);
        if (planTimeInfo == null) {
            return;
        }

        // Queued so that the 3018 reply answering this save can send this plan again.
        mSentPlans.add(planTimeInfo);

        // A generated id is written back into the plan, so later saves and the delete request in
        // removeItem reuse it.
        int taskId = planTimeInfo.getOrderId();
        if (taskId == 0) { // 如果没有taskID，则生成一个taskID
            taskId = getRandomId();
            planTimeInfo.setOrderId(taskId);
        }

        // A weekday already set is passed on; otherwise getWeek derives a single-day mask from the
        // current time.
        int weekDay = getWeek(planTimeInfo);

        // enable is sent as true only when it equals 1, repeat as true for any value above 0;
        // dayTime is minutes past midnight.
        NativeCaller.UserSetdeviceOrderRecord(AppCache.did, taskId, planTimeInfo.getEnable() == 1,
                planTimeInfo.getRepeat() > 0, planTimeInfo.getDayTime(), weekDay);
    }

    private int getWeek(PlanTimeInfo planTimeInfo) {

        // A positive weekday is taken as a ready-made day bitmask and returned unchanged.
        int weekDay = planTimeInfo.getWeekday();
        // 没有选择星期，则进行隔天或者一次处理
        if (weekDay > 0) {
            return weekDay;
        }
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week is 0 (Sunday) to 6
        // (Saturday).
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // Current time in minutes past midnight, the same unit as dayTime.
        int todayTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int planTime = planTimeInfo.getDayTime();
        if (todayTime >= planTime) { // 当前时间已过计划时间，顺延到下一天
            week++;
            week = week % 7;
        }

        // Example: Wednesday gives week 3; at 14:30 (870) a 09:00 plan (540) has passed, so week
        // becomes 4 and the mask is 16, while a 15:00 plan (900) keeps week 3 and mask 8. On
        // Saturday past the time, week wraps to 0, giving mask 1.
        weekDay = 0x0001 << week;
        LogUtils.i(TAG, "weekDay : " + week + ", DAY_OF_WEEK : " + calendar.get(Calendar.DAY_OF_WEEK));
        return weekDay;
    }

    /**
     * fragment切出时，保存数据到控制器中
     */
    private void savePlans() {
        // Nothing is sent when the list is empty or not yet built.
        if (mPlanTimeList == null || mPlanTimeList.size() == 0) {
            return;
        }
        for (PlanTimeInfo planTimeInfo : mPlanTimeList) {
            // 判断是否被修改过
            if (TextUtils.equals(planTimeInfo.toString(), planTimeInfo.getBackup())) {
                LogUtils.i(TAG, "savePlans -> item has not been modified : " + planTimeInfo.getOrderId());
            } else {
                // Each changed plan gets its own savePlan call and so its own entry in mSentPlans.
                savePlan(planTimeInfo);
            }
        }
    }

    /**
     * 生成taskId：8位随机数左移16位，与当前时间的低16位组合后取绝对值
     */
    private static int getRandomId() {
        Random random = new Random();
        long time = System.currentTimeMillis();
        // randomBits is 0 to 255, so the id fits in 24 bits (0 to 16777215), with its low 16 bits
        // taken from the clock.
        int randomBits = random.nextInt((int) Math.pow(2, 8));
        // Example: randomBits = 3 and low bits 0x1234 give 0x31234 (201268).
        // Math.abs keeps the returned id non-negative.
        int id = randomBits << 16 | (int) (time & 0xFFFF);
        LogUtils.i(TAG, "getRandomId : " + Math.abs(id));
        return Math.abs(id);
    }

    private void removeData() {
        LogUtils.i(TAG, "onItemDelete position = " + mDeletePosition);
        removePlanTimes();
    }

    // 更新界面
    public void updatePlanTimes(final ArrayList<PlanTimeInfo> planTimes) {
        // runOnUiThread keeps the list change and view update on the main thread, whichever thread
        // delivered the reply.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mPlanTimeList.clear();
                mPlanTimeList.addAll(planTimes);
                updateView();
            }
        });
    }

    public void updateView(){
        // An empty list swaps to the no-plans layout; otherwise the list is re-sorted, so added or
        // re-timed plans move into time order before the adapter is told.
        if(mPlanTimeList.size() <= 0) {
            mNoneLayout.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.GONE);
        } else {
            mNoneLayout.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
            Collections.sort(mPlanTimeList, new PlanTimeOrder());
            mPlanAdapter.notifyDataSetChanged();
        }
    }


    public void removePlanTimes() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Removes by index at the moment this runs; the plan is not matched by order id.
                mPlanTimeList.remove(mDeletePosition);
                // The shortened list overwrites planTimeFile, keeping the stored copy equal to
                // what is shown.
                SerializUtil.serializ(mPlanTimeList, mContext, "planTimeFile");
                updateView();
            }
        });
    }

    private void showTimeSettingDialog(final PlanTimeInfo planTimeInfo) {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // An existing plan presets the picker to its own time, so dayTime 570 gives 9:30; a new
        // plan starts at the current time.
        if (planTimeInfo != null) {
            int dayTime = planTimeInfo.getDayTime();
            hour = dayTime / 60;
            minute = dayTime % 60;
        }

        // The final false argument opens the picker in 12-hour mode; the chosen time either edits
        // the given plan or creates a new one.
        TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                LogUtils.i(TAG, "onTimeSet -> hourOfDay : " + hourOfDay + ", minute : " + minute);
                if (planTimeInfo != null) {
                    setPlanTime(planTimeInfo, hourOfDay, minute);
                } else {
                    addPlanTime(hourOfDay, minute);
                }
            }
        }, hour, minute, false);
        timePickerDialog.show();

    }

    private void addPlanTime(int hourOfDay, int minute) {
        PlanTimeInfo planTimeInfo = new PlanTimeInfo();
        int dayTime = hourOfDay * 60 + minute;
        planTimeInfo.setDayTime(dayTime);
        // Weekday 0 means no day was chosen, so savePlan lets getWeek pick today or tomorrow from
        // the time.
        planTimeInfo.setWeekday(0x0000);
        planTimeInfo.setEnable(1);
        planTimeInfo.setEdit(true);

        // The plan is shown before the device answers; its order id is still 0, so savePlan
        // assigns one.
        mPlanTimeList.add(planTimeInfo);
        updateView();
        savePlan(planTimeInfo);
    }

    private void setPlanTime(PlanTimeInfo planTimeInfo, int hourOfDay, int minute) {
        int dayTime = hourOfDay * 60 + minute;
        // The plan is changed in place, so its adapter row refreshes through notifyDataSetChanged
        // in updateView.
        planTimeInfo.setDayTime(dayTime);

        updateView();

        savePlan(planTimeInfo);
    }

    private void showDeleteDialog() {
        LogUtils.i(TAG, "showDeleteDialog delete position : " + mDeletePosition);
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.prompt))
                .setMessage(mContext.getString(R.string.timer_set_sure_delete_plan))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeItem();
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void removeItem() {

        // Only the request is sent here; the row stays until a 3020 reply with result 0 arrives.
        PlanTimeInfo planTime = mPlanTimeList.get(mDeletePosition);

        List params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        params.add(planTime.getOrderId() + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3020, params);

    }


}
