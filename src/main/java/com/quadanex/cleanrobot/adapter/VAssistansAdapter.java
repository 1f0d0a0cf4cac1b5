/*
 * Lists question-and-answer pairs from VAssistansInfo, one row per entry, reusing rows through a
 * ViewHolder kept in the view tag. The question is always shown, and the answer line is hidden
 * whenever the entry has no response text.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.VAssistansInfo;

import java.util.List;

public class VAssistansAdapter extends BaseAdapter {

    private List<VAssistansInfo> mList;
    private LayoutInflater mInflater;

    public VAssistansAdapter(Context context, List<VAssistansInfo> list) {
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so entries added by the caller appear after the view is
        // notified.
        mList = list;
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the VAssistansInfo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_assistants_list, null);
            holder.ask = convertView.findViewById(R.id.assistants_tv_ask);
            holder.response = convertView.findViewById(R.id.assistants_tv_response);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ask.setText(mList.get(position).getAsk());
        // TextUtils.isEmpty treats null and "" alike, so both hide the response; visibility is set
        // in both branches because rows are recycled.
        if (TextUtils.isEmpty(mList.get(position).getResponse())) {
            holder.response.setVisibility(View.GONE);
        } else {
            holder.response.setVisibility(View.VISIBLE);
            holder.response.setText(mList.get(position).getResponse());
        }

        return convertView;
    }

    class ViewHolder {
        TextView ask;
        TextView response;
    }
}
