/*
 * Builds grid cells for a list of ModeInfo in code, with no layout file: each cell is a vertical
 * LinearLayout holding an ImageView and then a TextView, created once and rebound when recycled.
 * The list is kept by reference, so if a caller flips a mode's enable flag, the icons change only
 * after notifyDataSetChanged redraws the grid.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.bean.ModeInfo;

import java.util.List;

/**
 * The clean-mode and power-mode grids: an icon over its name; the icon shows whether the mode
 * is the one in use.
 */
public class ModeAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ModeInfo> mList;

    public ModeAdapter(Context context, List<ModeInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout item = (LinearLayout) convertView;
        // Child order matters: the binding below reads the icon at index 0 and the label at index
        // 1.
        if (item == null) {
            item = new LinearLayout(mContext);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.addView(new ImageView(mContext));
            TextView textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
            item.addView(textView);
        }
        ModeInfo info = mList.get(position);
        ((ImageView) item.getChildAt(0)).setImageResource(
                info.isEnable() ? info.getEnableImageResId() : info.getDisableImageResId());
        ((TextView) item.getChildAt(1)).setText(info.getTextResId());
        return item;
    }
}
