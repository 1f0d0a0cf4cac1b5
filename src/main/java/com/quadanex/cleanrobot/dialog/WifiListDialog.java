package com.quadanex.cleanrobot.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadanex.cleanrobot.R;

import java.util.List;

/**
 * Lists the robot hotspots found; the positive button closes it and scans again (the caller shows
 * it anew when the scan finds several), the negative one gives up.
 * It shows the list it was built with: notifyDataSetChanged redraws it after the caller refills it.
 */
public class WifiListDialog extends RobotDialog {
    private final ListView mListView;
    private final ArrayAdapter<String> mAdapter;

    public WifiListDialog(Context context, List<String> ssids) {
        super(context);
        setTitle(context.getString(R.string.device_choose_different_wifi));
        mListView = new ListView(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ssids);
        mListView.setAdapter(mAdapter);
        mContent.addView(mListView, 1);
    }

    @Override
    public WifiListDialog builder() {
        return this;
    }

    public WifiListDialog setPositiveButton(View.OnClickListener listener) {
        addButton(mContext.getString(R.string.device_config_wifi_try), listener, true, 0);
        return this;
    }

    public WifiListDialog setNegativeButton(View.OnClickListener listener) {
        addButton(mContext.getString(R.string.cancel), listener, true, 0);
        return this;
    }

    public WifiListDialog setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDialog.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        return this;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }
}
