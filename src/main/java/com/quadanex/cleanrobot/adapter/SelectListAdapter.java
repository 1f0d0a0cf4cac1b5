/*
 * Shows a pick list of SelectInfo items, each with a name, an optional icon and a check mark. The
 * list and the picker type are supplied after construction through setList and setSelectType, and
 * the count is zero until a list is set. An icon appears only for the mode, power and water
 * pickers, and only when the item's id is nonzero, because that id is used as a drawable resource.
 * The tick comes from each item's checked state, so callers change selection in the list and then
 * redraw.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.ui.fragment.ScheduleSelectFragment;

import java.util.List;

public class SelectListAdapter extends BaseAdapter {
    private static final String TAG = "SelectListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SelectInfo> mList;
    /**
     * Compared against ScheduleSelectFragment's TYPE constants; stays 0 until setSelectType is
     * called.
     */
    private int mSelectType;

    public SelectListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Only swaps the reference; the adapter does not notify the list view by itself.
     */
    public void setList(List<SelectInfo> list) {
        mList = list;
    }

    /**
     * Hands back the same list object, so a caller can flip checked states in place.
     */
    public List<SelectInfo> getList() {
        return mList;
    }

    public void setSelectType(int selectType) {
        mSelectType = selectType;
    }

    @Override
    public int getCount() {
        // Guards against a missing list so the adapter can be attached to a list view before
        // setList runs.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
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
            convertView = mInflater.inflate(R.layout.item_select_list, null);

            holder.mNameText = convertView.findViewById(R.id.item_select_name_text);
            holder.mNameImage = convertView.findViewById(R.id.item_select_name_image);
            holder.mMapImage = convertView.findViewById(R.id.item_select_map_image);
            holder.mCheckImage = convertView.findViewById(R.id.item_select_check_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SelectInfo info = mList.get(position);
        holder.mNameText.setText(info.getName());

        // The mode, power and water pickers show the item's icon when it has one
        if ((mSelectType == ScheduleSelectFragment.TYPE_MODE
                || mSelectType == ScheduleSelectFragment.TYPE_POWER
                || mSelectType == ScheduleSelectFragment.TYPE_WATER) && info.getId() != 0) {
            // The item's id is treated as a drawable resource id; zero means the item has no icon.
            holder.mNameImage.setImageResource(info.getId());
            holder.mNameImage.setVisibility(View.VISIBLE);
            holder.mMapImage.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches because a recycled row may still show another
            // item's icon.
            holder.mNameImage.setVisibility(View.GONE);
            holder.mMapImage.setVisibility(View.GONE);
        }

        if (info.isChecked()) {
            holder.mCheckImage.setImageResource(R.drawable.ic_tick_blue);
        } else {
            // Clearing the drawable, not just skipping the call, removes a tick left over from the
            // item this recycled row showed before.
            holder.mCheckImage.setImageDrawable(null);
        }
        return convertView;
    }

    class ViewHolder {
        TextView mNameText;
        ImageView mNameImage;
        ImageView mCheckImage;
        ImageView mMapImage;
    }
}
