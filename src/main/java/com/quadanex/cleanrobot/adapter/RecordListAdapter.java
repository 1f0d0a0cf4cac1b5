/*
 * Fills a list with cleaning-history rows, where each HistoryInfo is either a date header or one
 * finished task, and reuses inflated rows through a ViewHolder kept in the view tag. getView picks
 * which half of the row to show from the entry's flag and formats the stored area for display.
 * Taps on a row's delete text or its info area are handed, with the row position, to the
 * DeleteListener set through setDeleteListener. The adapter also registers itself as the swipe
 * listener of each row's RobotDelView.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.view.RobotDelView;

import java.text.DecimalFormat;
import java.util.List;

public class RecordListAdapter extends BaseAdapter implements RobotDelView.OnSwipeStateChangeListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<HistoryInfo> mList;
    private DecimalFormat mAreaFormat;

    public RecordListAdapter(Context context, List<HistoryInfo> list) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // The list is kept by reference, not copied, so later changes by the caller show up once
        // the list view is redrawn or notified.
        mList = list;
        // One decimal place with at least one integer digit, so 12.34 formats as "12.3" and 0.5 as
        // "0.5".
        mAreaFormat = new DecimalFormat("#0.0");
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the HistoryInfo; callers that need the entry
        // must index the list they passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final copy so the anonymous click listeners below can capture the position this binding
        // is for.
        final int itemPosition = position;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_record_list, null);

            holder.infoLayout = convertView.findViewById(R.id.record_item_layout);
            holder.titleText = convertView.findViewById(R.id.record_item_title_text);
            holder.areaText = convertView.findViewById(R.id.record_item_area_text);
            holder.timeText = convertView.findViewById(R.id.record_item_time_text);
            holder.deleteText = convertView.findViewById(R.id.tv_delete_record);
            holder.robotDelView = convertView.findViewById(R.id.record_delete_view);
            holder.robotDelView.setTag(position);
            holder.robotDelView.setOnSwipeStateChangeListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HistoryInfo historyInfo = mList.get(position);

        //标题
        if (historyInfo.getFlag() == HistoryInfo.FLAG_TITLE) {

            // A header row hides the whole info layout and shows only the date text.
            holder.infoLayout.setVisibility(View.GONE);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(historyInfo.getDataTime());
        } else {
            //具体的历史记录
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);

            String areaString;
            // The stored area is scaled by 0.01 before formatting, so 1234 shows as "12.3"; zero
            // or a negative value shows as "0".
            if (historyInfo.getTotalArea() > 0) {
                areaString = mAreaFormat.format(historyInfo.getTotalArea() * 0.01d);
            } else {
                areaString = "0";
            }
            // The time field is filled with cleanRate as a plain integer.
            holder.timeText.setText(String.valueOf(historyInfo.getCleanRate()));
            holder.areaText.setText(areaString);
        }

        // Listeners are set again on every bind, not only at inflation, so a recycled row reports
        // its current position instead of the one it was built for.
        holder.deleteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (deleteListener != null) {
                    deleteListener.OnItemDelete(itemPosition);
                }
            }
        });

        holder.infoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.OnItemClick(itemPosition);
                }
            }
        });
        return convertView;
    }

    @Override
    public void onOpen(Object tag) {
    }

    @Override
    public void onClose(Object tag) {
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        RelativeLayout infoLayout;
        TextView titleText;
        TextView areaText;
        TextView timeText;
        TextView deleteText;
        RobotDelView robotDelView;
    }

    private DeleteListener deleteListener;

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Both callbacks get the adapter position, which is the index into the list, counting header
     * rows too.
     */
    public interface DeleteListener {
        void OnItemDelete(int position);
        void OnItemClick(int position);
    }
}
