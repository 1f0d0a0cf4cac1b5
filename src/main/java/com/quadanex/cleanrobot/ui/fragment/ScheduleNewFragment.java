/*
 * Shows the device's timed plans in a list and edits them through native calls, with a loading
 * dialog shown while a request is pending. getPlans asks through NativeCaller.GetdeviceGlobalInfo;
 * 3022 replies are parsed from devinfo entries and 3511 replies from a top-level taskList, and
 * both sort the plans and refill mPlanTimeList on the main thread. New and tapped plans open in
 * ScheduleAddFragment through ActivityMain.startFragment, item toggles go out as 3018 through
 * savePlanTime, and a confirmed long-press sends 3020 with that plan's order id. Successful 3018,
 * 3020 and 3512 replies call getPlans again, so the list is reloaded from the device after each
 * change. SwipeLayoutManager's open row is closed on hide, on a touch scroll and after a delete.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.PlanListNewAdapter;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.view.SwipeLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class ScheduleNewFragment extends BaseFragment implements PlanListNewAdapter.OnItemActionListener {

    private static final String TAG = "ScheduleNewFragment";

    private ImageView mAddImage;
    private RelativeLayout mNoneLayout, mListLayout;

    private ListView mListView;
    private PlanListNewAdapter mPlanAdapter;
    private ArrayList<PlanTimeInfo> mPlanTimeList;
    private PlanTimeInfo mPlanTimeInfo;

    /**
     * Index set by onItemLongClick; removePlanTimes removes this index once the 3020 reply
     * succeeds.
     */
    private int mDeletePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        initView(view);
        initData();
        setListeners();
        // The loading dialog shown here is dismissed by the reply handlers in NetMessage or by
        // parseData.
        showTimeOutLoadingDialog();
        getPlans();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showTimeOutLoadingDialog();
            getPlans();
        } else {
            // Hiding drops any pending loading dialog, closes a swiped-open row and clears the
            // manager's reference to it.
            dismissLoadingDialog();
            SwipeLayoutManager.getInstance().closeCurrentLayout();
            SwipeLayoutManager.getInstance().clearCurrentLayout();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.schedule_add_image:
                // A ScheduleAddFragment with null data is opened for a new plan; onItemClick
                // passes the list's own PlanTimeInfo instead.
                ScheduleAddFragment scheduleAddFragment = new ScheduleAddFragment();
                scheduleAddFragment.setData(null);
                ((ActivityMain) mActivity).startFragment(this, scheduleAddFragment);
                break;
        }
    }

    @Override
    public void onItemChange(PlanTimeInfo planTimeInfo) {
        // Item toggles are sent to the device straight away through savePlanTime.
        savePlanTime(planTimeInfo);
    }

    @Override
    public void onItemClick(int position) {
        ScheduleAddFragment scheduleAddFragment = new ScheduleAddFragment();
        scheduleAddFragment.setData(mPlanTimeList.get(position));
        ((ActivityMain) mActivity).startFragment(this, scheduleAddFragment);
    }

    @Override
    public void onItemLongClick(int position) {
        LogUtils.i(TAG, "onItemLongClick position : " + position);
        mDeletePosition = position;
        showDeleteDialog();
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        if (mResponse == null) {
            return;
        }
        switch (rs_cmd) {
            case 3018:
                // A successful save reloads the plan list from the device; a failure only
                // dismisses the loading dialog.
                if (mResponse.getResult() == 0) {
                    getPlans();
                } else {
                    dismissLoadingDialog();
                }
                break;
            case 3020:
                if (mResponse.getResult() == 0) {
                    // The row is removed locally and the list is also requested again, so the
                    // device's copy replaces it when that reply arrives.
                    removeData();
                    getPlans();
                } else {
                    dismissLoadingDialog();
                }
                break;
            case 3022:
                if (mResponse.getResult() == 0) {
                    parseData();
                } else {
                    dismissLoadingDialog();
                }
                break;
            case 3511:
                // The dialog is dismissed first, whatever the result.
                dismissLoadingDialog();
                if (mResponse.getResult() == 0) {
                    JsonObject taskInfo = mResponse.getInfo();
                    LogUtils.i(TAG, "NetJsonMessage info : " + taskInfo);
                    parseTaskData(taskInfo);
                    // Here planTimeFile receives the info JSON as text, while parseData stores the
                    // sorted list under the same key.
                    SerializUtil.serializ(taskInfo.toString(), mContext, "planTimeFile");
                }
                break;
            case 3512:
                if (mResponse.getResult() == 0) {
                    getPlans();
                } else {
                    dismissLoadingDialog();
                }
                break;
        }
    }

    private void initView(View view) {
        mAddImage = view.findViewById(R.id.schedule_add_image);
        mNoneLayout = view.findViewById(R.id.schedule_no_plans_layout);
        mListLayout = view.findViewById(R.id.schedule_plans_layout);
        mListView = view.findViewById(R.id.schedule_plans_list_view);
    }

    private void initData() {
        mPlanTimeList = new ArrayList<PlanTimeInfo>();
        mPlanAdapter = new PlanListNewAdapter(mActivity, mPlanTimeList);
        mPlanAdapter.setOnItemActionListener(this);
        mListView.setAdapter(mPlanAdapter);
        // Starting a touch scroll closes any swiped-open row.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void setListeners() {
        mAddImage.setOnClickListener(this);
    }

    private void getPlans() {
        // Plans are requested through NativeCaller.GetdeviceGlobalInfo rather than through
        // invokeNative.
        NativeCaller.GetdeviceGlobalInfo(AppCache.did);
    }

    private void parseData() {
        ArrayList<PlanTimeInfo> list = new ArrayList<PlanTimeInfo>();
        try {
            // Each return path in parseData dismisses the loading dialog, including these early
            // returns, which leave the current list unchanged.
            if (mResponse.getInfo() == null) {
                dismissLoadingDialog();
                return;
            }
            JsonArray array = mResponse.getInfo().get("devinfo").getAsJsonArray();
            if (array.size() <= 0) {
                dismissLoadingDialog();
                return;
            }
            for (JsonElement element : array) {
                JsonArray taskListArray = element.getAsJsonObject().get("taskList").getAsJsonArray();
                com.dorrorix.v1.utils.LogUtils.i(TAG, "get device global info : " + array.toString());
                for (JsonElement jsonElement : taskListArray) {
                    JsonObject item = jsonElement.getAsJsonObject();
                    Gson gson = new Gson();
                    PlanTimeInfo planTimeInfo = gson.fromJson(item, PlanTimeInfo.class);
                    // The toString snapshot is stored only on plans loaded here; parseTaskData
                    // does not set it.
                    planTimeInfo.setBackup(planTimeInfo.toString());
                    list.add(planTimeInfo);
                }
            }
            com.dorrorix.v1.utils.LogUtils.i(TAG, "mPlanTimes : " + mPlanTimeList);
        } catch (Exception e) {
            com.dorrorix.v1.utils.LogUtils.e(TAG, "parseData Exception", e);
        }
        // Named in full, so this sort uses the utils comparator, while the plain name
        // PlanTimeOrder elsewhere in this class resolves to the inner class.
        Collections.sort(list, new com.quadanex.cleanrobot.utils.PlanTimeOrder());
        SerializUtil.serializ(list, mActivity, "planTimeFile");
        updatePlanTimes(list);
        dismissLoadingDialog();
    }

    private void parseTaskData(JsonObject info) {
        ArrayList<PlanTimeInfo> list = new ArrayList<PlanTimeInfo>();
        if (info == null) {
            return;
        }
        try {
            LogUtils.i(TAG, "parseTaskData : " + info);
            JsonElement mapinfoElement = info.get("mapinfo");
            if (mapinfoElement != null) {
                mapinfoElement.getAsJsonArray();
            }

            JsonArray taskListArray = null;
            // A missing or empty taskList returns before updatePlanTimes, so the shown list stays
            // as it is.
            if (info.get("taskList") == null) {
                return;
            }
            taskListArray = info.get("taskList").getAsJsonArray();
            if (taskListArray.size() <= 0) {
                return;
            }
            // Plans come from a top-level taskList here, not from devinfo entries as in parseData.
            for (JsonElement jsonElement : taskListArray) {
                JsonObject item = jsonElement.getAsJsonObject();
                Gson gson = new Gson();
                PlanTimeInfo planTimeInfo = gson.fromJson(item, PlanTimeInfo.class);
                list.add(planTimeInfo);
            }
        } catch (Exception e) {
            // A parse failure is logged, and whatever was parsed before it is still sorted and
            // shown.
            LogUtils.e(TAG, "parseData Exception", e);
        }
        Collections.sort(list, new PlanTimeOrder());
        updatePlanTimes(list);
    }

    /**
     * 设置定时
     */
    private void savePlanTime(PlanTimeInfo planTimeInfo) {
        Log.e(TAG, "savePlanTime : " + planTimeInfo);
        if (planTimeInfo == null) {
            return;
        }
        // Six values are sent as strings: device id, order id, enable as true only for 1, repeat
        // as true only for 1, dayTime, and the stored weekday as is; no order id is generated
        // here.
        List params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        params.add(planTimeInfo.getOrderId() + "");
        params.add((planTimeInfo.getEnable() == 1) + "");
        params.add((planTimeInfo.getRepeat() == 1) + "");
        params.add(planTimeInfo.getDayTime() + "");
        params.add(planTimeInfo.getWeekday() + "");
        // The dialog stays up until a reply handler in NetMessage dismisses it.
        showTimeOutLoadingDialog();
        NativeCallerImpl.getInstance().invokeNative(mContext, 3018, params);
    }

    private int getWeek(PlanTimeInfo planTimeInfo) {

        // A positive weekday is a day bitmask and is returned unchanged.
        int weekDay = planTimeInfo.getWeekday();
        // 没有选择星期，则进行隔天或者一次处理
        if (weekDay > 0) {
            return weekDay;
        }
        Calendar calendar = Calendar.getInstance();
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        int todayTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int planTime = planTimeInfo.getDayTime();
        if (todayTime >= planTime) { // 当前时间已过计划时间，顺延到下一天
            week++;
            week = week % 7;
        }

        // Example: Sunday gives week 0; at 22:00 (1320) a 07:00 plan (420) has passed, so week
        // becomes 1 and the mask is 2. On Saturday past the time, week wraps to 0, giving mask 1.
        weekDay = 0x0001 << week;
        LogUtils.i(TAG, "weekDay : " + week + ", DAY_OF_WEEK : " + calendar.get(Calendar.DAY_OF_WEEK));
        return weekDay;
    }

    /**
     * 生成taskId：8位随机数左移16位，与当前时间的低16位组合后取绝对值
     */
    private static int getRandomId() {
        Random random = new Random();
        long time = System.currentTimeMillis();
        int randomBits = random.nextInt((int) Math.pow(2, 8));
        // Example: randomBits 200 and low bits 0x0ABC give 0xC80ABC (13109948); the result stays
        // within 24 bits.
        int id = randomBits << 16 | (int) (time & 0xFFFF);
        LogUtils.i(TAG, "getRandomId : " + Math.abs(id));
        return Math.abs(id);
    }

    private void removeData() {
        LogUtils.i(TAG, "onItemDelete position = " + mDeletePosition);
        // Removal runs on the main thread through removePlanTimes.
        removePlanTimes();
    }

    // 更新界面
    public void updatePlanTimes(final ArrayList<PlanTimeInfo> planTimes) {
        // The list is refilled in place on the main thread, so the adapter, which holds this same
        // list, sees the change.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mPlanTimeList.clear();
                mPlanTimeList.addAll(planTimes);
                updateView();
            }
        });
    }

    public void updateView() {
        if (mPlanTimeList.size() <= 0) {
            mNoneLayout.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.GONE);
        } else {
            mNoneLayout.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
            // PlanTimeOrder here is the inner comparator, which puts the earliest dayTime first.
            Collections.sort(mPlanTimeList, new PlanTimeOrder());
            mPlanAdapter.notifyDataSetChanged();
        }
    }

    public void removePlanTimes() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Removes whatever row sits at mDeletePosition when this runs.
                mPlanTimeList.remove(mDeletePosition);
                SerializUtil.serializ(mPlanTimeList, mContext, "planTimeFile");
                updateView();
            }
        });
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

        // The row stays until a 3020 reply succeeds; then it is removed and the list is reloaded.
        PlanTimeInfo planTime = mPlanTimeList.get(mDeletePosition);

        List params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        params.add(planTime.getOrderId() + "");
        showTimeOutLoadingDialog();
        NativeCallerImpl.getInstance().invokeNative(mContext, 3020, params);
        // After sending, the swiped-open row is closed and the manager forgets it.
        SwipeLayoutManager.getInstance().closeCurrentLayout();
        SwipeLayoutManager.getInstance().clearCurrentLayout();
    }

    public class PlanTimeOrder implements Comparator<PlanTimeInfo> {
        @Override
        public int compare(PlanTimeInfo lhs, PlanTimeInfo rhs) {
            // Sorts by dayTime ascending by subtraction: 540 against 870 gives -330, so 09:00
            // comes before 14:30.
            return lhs.getDayTime() - rhs.getDayTime();
        }
    }

}
