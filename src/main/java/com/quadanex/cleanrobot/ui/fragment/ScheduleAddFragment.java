/*
 * Lets the user pick a time of day and a set of weekdays for a cleaning plan, then sends the plan
 * to native code. If setData is called before the view is built, initData uses the plan's stored
 * minutes of day and weekday mask; otherwise it uses the current time and today. The hour and
 * minute wheels and the weekday picker write into mCurrentHour, mCurrentMinute and mWeeks.
 * savePlanTime packs these into command 3018, and NetMessage closes the screen when that reply
 * reports result 0. Weekdays are a bit mask in which weeks array index i maps to bit (i + 1) % 7,
 * so the last entry takes bit 0.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.weidongjian.meitu.wheelviewdemo.view.LoopView;
import com.weidongjian.meitu.wheelviewdemo.view.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class ScheduleAddFragment extends BaseFragment {
    private static final int CLEAN_MODE_AUTO = 1;
    private static final String TAG = "ScheduleAddFragment";

    private static final int POWER_VALUE_PADDING = 0;
    private static final int WATER_VALUE_PADDING = 10;

    private ImageView mBackImage;
    private TextView mTitleText;
    private TextView mSaveText;
    private RelativeLayout mWeeksLayout;
    private TextView mWeeksText;
    private Switch mRepeatSwitch;
    private LoopView mHourLoopView;
    private LoopView mMinuteLoopView;

    private PlanTimeInfo mPlanTimeInfo;

    private int mCurrentHour;
    private int mCurrentMinute;

    /**
     * Weekday bit mask; 0 means no day is chosen, and savePlanTime refuses to send in that case.
     */
    private int mWeeks;

    /**
     * Set to 1 by getWeeks once any weekday is checked.
     */
    private int mRepeat;

    private String mTodayString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_schedule_add, container, false);
        initView(view);
        setListeners();
        // initData must finish before setLoopView, which uses mCurrentHour and mCurrentMinute as
        // the wheels' start positions. An exception in either call is logged, and the view is
        // still returned.
        try {
            initData();
            setLoopView();
        } catch (Exception e) {
            LogUtils.e(TAG,"initData Exception",e);
        }
        return view;
    }

    private void initData() {
        // For a new plan, start from the current time and mark only today.
        if (mPlanTimeInfo == null) {
            getCurrentTime();
            String week = getWeek();
            mWeeksText.setText(week);
            String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
            for (int i = 0; i < weeks.length; i++) {
                if (TextUtils.equals(week, weeks[i])) {
                    // Example: on a Wednesday getWeek returns weeks[2], so the mask becomes 1 << 3
                    // = 8.
                    mWeeks = 1 << ((i + 1) % 7);
                    break;
                }
            }
        } else {
            Log.e(TAG, "initData: mPlanTimeInfo：：" + mPlanTimeInfo);
            // dayTime is minutes since midnight; for example 605 splits into hour 10 and minute 5.
            int dayTime = mPlanTimeInfo.getDayTime();
            mCurrentHour = dayTime / 60;
            mCurrentMinute = dayTime % 60;

            mWeeks = mPlanTimeInfo.getWeekday();
            mWeeksText.setText(getWeekString(mWeeks));
        }
    }

    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mSaveText = view.findViewById(R.id.schedule_add_save_text);
        mWeeksLayout = view.findViewById(R.id.schedule_add_weeks_layout);
        mWeeksText = view.findViewById(R.id.schedule_add_weeks_text);
        mHourLoopView = view.findViewById(R.id.plan_setting_left_loop_view);
        mMinuteLoopView = view.findViewById(R.id.plan_setting_right_loop_view);

        mTitleText.setText(mContext.getString(R.string.schedule_add));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.schedule_add_save_text:
                savePlanTime();
                break;
            case R.id.schedule_add_weeks_layout:
                startScheduleSelectFragment(ScheduleSelectFragment.TYPE_REPEAT);
                break;
        }
    }

    private void getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        mCurrentHour = calendar.get(Calendar.HOUR_OF_DAY);
        mCurrentMinute = calendar.get(Calendar.MINUTE);
    }

    private void setLoopView(){
        List<String> hours = new ArrayList<>();
        // The items are "0" to "23", so a wheel index equals the hour value and the listener can
        // store the index directly; the minute wheel works the same way with 0 to 59.
        for (int i = 0; i < 24; i++) {
            hours.add(i + "");
        }
        mHourLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                mCurrentHour = index;
            }
        });
        mHourLoopView.setItems(hours);
        mHourLoopView.setInitPosition(mCurrentHour);
        mHourLoopView.setTextSize(20);
        mHourLoopView.setViewPadding(10, 0, 0, 10);

        List<String> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(i + "");
        }
        mMinuteLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                mCurrentMinute = index;
            }
        });
        mMinuteLoopView.setItems(minutes);
        mMinuteLoopView.setInitPosition(mCurrentMinute);
        mMinuteLoopView.setTextSize(20);

        mMinuteLoopView.setViewPadding(10, 0, 0, 10);
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mSaveText.setOnClickListener(this);
        mWeeksLayout.setOnClickListener(this);
    }

    /**
     * Must be called before onCreateView to edit an existing plan, because initData reads
     * mPlanTimeInfo only when the view is built.
     */
    public void setData(PlanTimeInfo info){
        mPlanTimeInfo = info;
    }

    private String getWeekString(int weekDays) {
        String repeatString = "";
        // A zero mask yields an empty string.
        if (weekDays == 0) {
            return repeatString;
        } else {
            String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
            for (int i = 0; i < 7; i++) {
                // Tests bit (i + 1) % 7 for weeks[i] and appends each match with a leading space;
                // for example, mask 3 (bits 0 and 1) gives " " + weeks[0] + " " + weeks[6].
                if (1 == ((weekDays >> ((i + 1) % 7)) & 0x01)) {
                    repeatString = repeatString + " " + weeks[i];
                }
            }
        }
        return repeatString;
    }

    /**
     * selectType TYPE_REPEAT is the weekday picker and receives the current mask. Its result
     * replaces mWeeks through doCallBack.
     */
    private void startScheduleSelectFragment(int selectType) {
        ScheduleSelectFragment fragment = new ScheduleSelectFragment();
        fragment.setSelectType(selectType);
        if (selectType == ScheduleSelectFragment.TYPE_REPEAT) {
            fragment.setWeek(mWeeks);
        }
        fragment.setOnCallBackListener(new ScheduleSelectFragment.OnCallBackListener() {
            @Override
            public void onCallBack(int selectType, List<SelectInfo> selectList) {
                doCallBack(selectType, selectList);
            }
        });
        ((ActivityMain) mActivity).startFragment(this, fragment);
    }

    /**
     * Only the weekday picker's result is applied; other select types are only logged.
     */
    private void doCallBack(int selectType, List<SelectInfo> selectList) {
        LogUtils.i(TAG, "doCallBack -> selectType : " + selectType);
        if (selectType == ScheduleSelectFragment.TYPE_REPEAT) {
            mWeeks = getWeeks(selectList);
        }
    }

    private String getWeek() {
        Calendar calendar = Calendar.getInstance();
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        String week = "";
        String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
        // Calendar counts Sunday as 1, so DAY_OF_WEEK 2 maps to weeks[0] and Sunday wraps to
        // weeks[6]. This matches the bit layout of the weekday mask.
        switch (weekDay) {
            case 1:
                week = weeks[6];
                break;
            case 2:
                week = weeks[0];
                break;
            case 3:
                week = weeks[1];
                break;
            case 4:
                week = weeks[2];
                break;
            case 5:
                week = weeks[3];
                break;
            case 6:
                week = weeks[4];
                break;
            case 7:
                week = weeks[5];
                break;
        }
        return week;
    }

    private int getWeeks(List<SelectInfo> selectList) {
        StringBuilder weeks = new StringBuilder();
        String[] weekStrings = mContext.getResources().getStringArray(R.array.weeks);
        int weekDays = 0;
        // selectList is read by position, so each entry must line up with the weeks array and the
        // list must be no longer than it.
        for (int index = 0; index < selectList.size(); index++) {
            if (selectList.get(index).isChecked()) {
                weeks.append(" " + weekStrings[index]);
                weekDays |= (1 << ((index + 1) % 7));
            }
        }
        // The label is updated here as well, so callers only need to store the returned mask.
        if (TextUtils.isEmpty(weeks)) {
            mWeeksText.setText("");
        } else {
            mWeeksText.setText(weeks.toString());
            mRepeat = 1;
        }
        LogUtils.i(TAG, "weekDays : " + weekDays);
        return weekDays;
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // Replies that arrive with no parsed response are ignored.
        if (null == mResponse) {
            return;
        }
        switch (rs_cmd) {
            // The loading dialog is dismissed first. Then, on the UI thread, result 0 closes the
            // screen and any other result shows a network toast.
            case 3512:
                dismissLoadingDialog();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mResponse.getResult() == 0){
                            getFragmentManager().popBackStack();
                        }else{
                            RobotToast.getInsance().show(mContext.getString(R.string.please_check_net));
                        }
                    }
                });
                break;
            // Reply to the command that savePlanTime sends: result 0 closes the screen, and any
            // other result shows a network toast.
            case 3018:
                if(mResponse.getResult() == 0){
                    getFragmentManager().popBackStack();
                }else{
                    RobotToast.getInsance().show(mContext.getString(R.string.please_check_net));
                }
                break;
            case 3500:
                syncDeviceStatus();
                break;
        }
    }

    private void syncDeviceStatus() {
        if(mResponse.getResult() != 0){
            return;
        }
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {}}
            );
        } catch (Exception e) {
            LogUtils.e(TAG, "syncDeviceStatus", e);
        }
    }

    private void savePlanTime(){
        Log.e(TAG, "savePlanTime");
        // With no weekday selected, nothing is sent and no message is shown.
        if(mWeeks < 1) {
            return;
        }
        int orderId = 0 ;
        // A new plan uses the current Unix time in seconds as its id; an edited plan keeps its
        // stored id.
        if(mPlanTimeInfo == null){
            orderId = (int) (System.currentTimeMillis() / 1000);
        }else{
            orderId = mPlanTimeInfo.getOrderId();
        }
        // For example, 14:30 becomes 14 * 60 + 30 = 870.
        int dayTime = mCurrentHour * 60 + mCurrentMinute;
        // Parameter order: device id, order id, two "true" values, minutes of day, weekday mask.
        List<String> listParams =  NativeCallerImpl.getInstance().getListParams();
        listParams.add("" + AppCache.did);
        listParams.add("" + orderId);
        listParams.add("true");
        listParams.add(true + "");
        listParams.add(dayTime + "");
        listParams.add(mWeeks + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3018,listParams);

    }

    private static int getRandomId() {
        Random r = new Random();
        long time = System.currentTimeMillis();
        // Eight random bits (0–255) go into bits 16–23, and the low 16 bits of the current
        // millisecond time fill bits 0–15. The id is therefore between 0 and 16777215 and is never
        // negative.
        int randomBits = r.nextInt((int) Math.pow(2, 8));
        short shortDate = (short) time;
        int id = (randomBits << 16) | (shortDate & 0xFFFF);

        com.dorrorix.v1.utils.LogUtils.i(TAG, "getRandomId : " + Math.abs(id));
        return Math.abs(id);
    }

    private int getWeek(PlanTimeInfo item) {
        int weekDay = item.getWeekday();
        // A stored mask is returned as it is; only a plan with no weekday gets a computed one.
        if(weekDay > 0){
            return weekDay;
        }
        Calendar calendar = Calendar.getInstance();
        // Shifts DAY_OF_WEEK so that Sunday is 0, the same bit numbering that mWeeks uses.
        int currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int today = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int dayTime = item.getDayTime();
        // If the current time has reached the plan's time, the next day is used; for example,
        // Saturday (6) wraps to Sunday (0), which gives mask 1.
        if(today >= dayTime) {
            currentWeekDay = (currentWeekDay + 1) % 7;
        }
        weekDay = 1 << currentWeekDay;
        com.dorrorix.v1.utils.LogUtils.i(TAG, "weekDay : " + currentWeekDay + ", DAY_OF_WEEK : " + calendar.get(Calendar.DAY_OF_WEEK));
        return weekDay;
    }

}
