/*
 * Shows the robot's clean history as a list grouped by date, with actions to delete one record or
 * clear them all. On creation it registers itself with BridgeService for replies, fills the list
 * from the "historyMap" cache and then sends request 3005. A successful 3005 reply is parsed,
 * cached again and shown, and a successful 3006 reply, sent by either delete action, triggers a
 * fresh 3005. parseInfo turns the JSON into HistoryInfo records and inserts date header entries,
 * and updateView swaps them into mInfoList, the same list the adapter holds, on the UI thread.
 * Header entries are skipped by the item click and delete handlers.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.RecordListAdapter;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.view.SwipeLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordFragment extends BaseFragment implements RecordListAdapter.DeleteListener {

    private static final String TAG = RecordFragment.class.getSimpleName();

    private RelativeLayout mRecordNoneLayout;
    private ListView mListView;
    private RecordListAdapter mRecordListAdapter;

    private TextView mClearText;

    /**
     * Shared with RecordListAdapter and only ever cleared and refilled, never replaced, so adapter
     * positions index it directly.
     */
    private List<HistoryInfo> mInfoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers this fragment as the receiver of NetMessage replies.
        BridgeService.setMessageCallbackInterface(this);
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        initView(view);
        setListeners();
        getHistoryInfo();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible, the history is requested again; when it is
        // hidden, any open swipe row is reset.
        if (!hidden){
            getHistoryInfo();
        } else {
            SwipeLayoutManager.getInstance().clearCurrentLayout();
            SwipeLayoutManager.getInstance().closeCurrentLayout();
        }
    }

    private void initView(View view) {
        mRecordNoneLayout = view.findViewById(R.id.record_none_layout);
        mListView = view.findViewById(R.id.record_list_view);
        mClearText = view.findViewById(R.id.record_clear_text);

        mInfoList = new ArrayList<>();
        mRecordListAdapter = new RecordListAdapter(mContext, mInfoList);
        mRecordListAdapter.setDeleteListener(this);
        mListView.setAdapter(mRecordListAdapter);
        // Cached data fills the list before the network reply arrives; this runs after the adapter
        // is set because parseInfo ends in updateView.
        initDataFromCache();
    }

    private void setListeners() {
        mClearText.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryInfo info = mInfoList.get(position);
                // Header rows are not records and open nothing.
                if (info == null || info.getFlag() == HistoryInfo.FLAG_TITLE) {
                    return;
                }

                startRecordDetailFragment(info);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a touch drag closes any open swipe row.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void OnItemDelete(int position) {
        HistoryInfo info = mInfoList.get(position);
        if (info == null || info.getFlag() == HistoryInfo.FLAG_TITLE){
            return ;
        }

        // The task id is narrowed to int for the delete request.
        showDeleteDialog((int) info.getTaskId());
    }

    @Override
    public void OnItemClick(int position) {
        HistoryInfo info = mInfoList.get(position);
        if (info == null || info.getFlag() == HistoryInfo.FLAG_TITLE){
            return ;
        }

        // Closes and forgets the open swipe row before moving to the detail screen.
        SwipeLayoutManager.getInstance().closeCurrentLayout();
        SwipeLayoutManager.getInstance().clearCurrentLayout();

        startRecordDetailFragment(info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_clear_text:

                showClearDialog();
                break;
            default:
                break;
        }
    }


    @Override
    public void NetMessage(int rs_cmd, int dataType, String json, final byte[] data, int dataLen) {
        super.NetMessage(rs_cmd, dataType, json, data, dataLen);
        // Replies with no response or with a non-zero result are ignored for every command.
        if (mResponse == null || mResponse.getResult() != 0) {
            return;
        }

        switch (rs_cmd) {
            case 3005: {
                try {
                    JsonObject info = mResponse.getInfo();
                    parseInfo(info);
                    // The raw JSON is cached under "historyMap" after parsing, and
                    // initDataFromCache reads it back on the next creation.
                    SerializUtil.serializ(info.toString(), mContext, "historyMap");
                } catch (Exception e) {
                    LogUtils.e(TAG, "clean info Exception : ", e);
                }
            }
                break;
            case 3006: {
                // A successful delete or clear refreshes the list from the device rather than
                // editing it locally.
                getHistoryInfo();
            }
                break;
            default:
                break;
        }
    }

    private void initDataFromCache() {
        LogUtils.i(TAG, "initDataFromCache");
        try {
            // A missing or unreadable cache throws, and the exception is only logged, so the list
            // stays as it was.
            String jsonStr = (String) SerializUtil.derializObject(mContext, "historyMap");

            JsonParser parser = new JsonParser();
            JsonObject infoObject = parser.parse(jsonStr).getAsJsonObject();

            parseInfo(infoObject);
        } catch (Exception e) {
            LogUtils.e(TAG, "initDataFromCache Exception : ", e);
        }

    }

    private void parseInfo(JsonObject infoObject) {
        if (infoObject == null) {
            LogUtils.e(TAG, "parseInfo info is null !");
            return;
        }

        HistoryInfo info;
        List<HistoryInfo> list = new ArrayList<>();
        try {
            // If "cleantask" is absent, getAsJsonArray returns null and the loop throws. The catch
            // keeps any records parsed before a failure, so a missing array gives an empty list
            // and the empty view.
            JsonArray array = infoObject.getAsJsonArray("cleantask");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            for (JsonElement element : array) {
                JsonObject item = element.getAsJsonObject();
                info = new Gson().fromJson(item, HistoryInfo.class);
                // Begin time is in seconds, and the long literal keeps the millisecond product in
                // long arithmetic; the date is formatted as yyyy-MM-dd in the device's default
                // time zone.
                date.setTime(info.getBeginTime() * 1000L);
                info.setDataTime(format.format(date));
                list.add(info);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "query device clean info Exception : ", e);
        }

        // Insert a header entry (flag 1) before each new date
        List<HistoryInfo> titledList = new ArrayList<>();
        String time = "";
        // A header is added only when the date differs from the previous record's, so the grouping
        // follows input order: dates A, A, B, A give header A, A, A, header B, B, header A, A.
        for (HistoryInfo record : list) {
            if (!TextUtils.equals(time, record.getDataTime())) {
                time = record.getDataTime();
                HistoryInfo titleInfo = new HistoryInfo();
                titleInfo.setDataTime(time);
                titleInfo.setFlag(HistoryInfo.FLAG_TITLE);
                titledList.add(titleInfo);
            }
            titledList.add(record);
        }

        updateView(titledList);
    }

    private void updateView(final List<HistoryInfo> list) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Changing mInfoList inside the UI runnable keeps it in step with what the
                // ListView draws.
                mInfoList.clear();
                mInfoList.addAll(list);

                if (mInfoList == null || mInfoList.size() <= 0) {
                    LogUtils.i(TAG, "noHistory ");
                    // noHistory hides the list without notifying the adapter; the next non-empty
                    // update notifies it in hasHistory.
                    noHistory();
                } else {
                    LogUtils.i(TAG, "hasHistory");
                    hasHistory();
                }
            }
        });

    }

    private void getHistoryInfo() {
        LogUtils.i(TAG, "getHistoryInfo");
        // The request carries no parameters, and its reply comes back through NetMessage as 3005.
        NativeCallerImpl.getInstance().invokeNative(mContext, 3005, null);
    }

    private void noHistory() {
        LogUtils.i(TAG, "noHistory");
        mRecordNoneLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mClearText.setVisibility(View.GONE);
    }

    private void hasHistory() {
        LogUtils.i(TAG, "hasHistory");
        mRecordNoneLayout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mClearText.setVisibility(View.VISIBLE);

        mRecordListAdapter.notifyDataSetChanged();
    }


    private void showDeleteDialog( final int taskId) {
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
                .setMessage(mContext.getString(R.string.clean_record_sure_delete_clean_record))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends "0" and the task id; the list is refreshed once the 3006 reply
                        // succeeds.
                        ArrayList<String> list = NativeCallerImpl.getInstance().getListParams();
                        list.add("0");
                        list.add(taskId + "");
                        NativeCallerImpl.getInstance().invokeNative(mActivity, 3006, list);
                        SwipeLayoutManager.getInstance().closeCurrentLayout();
                        SwipeLayoutManager.getInstance().clearCurrentLayout();
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void showClearDialog() {
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
                .setMessage(mContext.getString(R.string.clean_record_delete_all))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> list = NativeCallerImpl.getInstance().getListParams();
                        // Clear-all sends "1", then "0", then the current time in whole seconds
                        // cast to int.
                        list.add("1");
                        list.add("0");
                        list.add((int)(System.currentTimeMillis() / 1000) + "");
                        NativeCallerImpl.getInstance().invokeNative(mActivity, 3006, list);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    private void startRecordDetailFragment(HistoryInfo info) {
        RecordDetailFragment fragment = new RecordDetailFragment();
        // The record must be set before the detail fragment creates its view, because its initData
        // reads it there.
        fragment.setHistoryInfo(info);
        ((ActivityMain) mActivity).startFragment(this, fragment);
    }
}
