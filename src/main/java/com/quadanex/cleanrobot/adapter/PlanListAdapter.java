/*
 * Shows cleaning schedules (PlanTimeInfo) as rows, each with a time, a weekday summary, an enable
 * switch and a collapsible editor of seven weekday check boxes. Edits are written straight into
 * the PlanTimeInfo objects of the list the caller passed in. Most edits then go through
 * notifyChanged, which sorts that list with PlanTimeOrder and redraws, so a row's position can
 * change after an edit. The host hears about changes through OnItemActionListener: switch toggles
 * (only while NativeCaller reports a connection), time taps, deletes, and saves whose content
 * differs from the item's backup. Weekdays are kept as a bit mask in which check box i uses bit
 * (i+1)%7.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.PlanTimeOrder;
import com.quadanex.cleanrobot.utils.RobotToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlanListAdapter extends BaseAdapter {
    private static final String TAG = PlanListAdapter.class.getSimpleName();
    private List<PlanTimeInfo> mList;
    private OnItemActionListener mListener;
    private Context mContext;
    /**
     * Weekday names from R.array.weeks; index i names the same day as check box i.
     */
    private String[] mWeeks;

    public PlanListAdapter(Context context, List<PlanTimeInfo> list) {
        mContext = context;
        mWeeks = mContext.getResources().getStringArray(R.array.weeks);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
            holder.layout = convertView.findViewById(R.id.linear_layout);
            holder.timeText = convertView.findViewById(R.id.list_item_time);
            holder.weekdayText = convertView.findViewById(R.id.list_item_weekday_text);
            holder.switchButton = convertView.findViewById(R.id.list_switch_button);
            holder.deleteImage = convertView.findViewById(R.id.list_item_delete_image);
            holder.saveLayout = convertView.findViewById(R.id.list_item_save_layout);
            holder.extendLayout = convertView.findViewById(R.id.list_item_extend_layout);
            holder.editLayout = convertView.findViewById(R.id.list_item_edit_layout);

            holder.week1 = convertView.findViewById(R.id.set_week_1);
            holder.week2 = convertView.findViewById(R.id.set_week_2);
            holder.week3 = convertView.findViewById(R.id.set_week_3);
            holder.week4 = convertView.findViewById(R.id.set_week_4);
            holder.week5 = convertView.findViewById(R.id.set_week_5);
            holder.week6 = convertView.findViewById(R.id.set_week_6);
            holder.week7 = convertView.findViewById(R.id.set_week_7);
            // The order week1..week7 in this list fixes which mask bit each box stands for in
            // getCheckBoxWeeks and setCheckBoxWeeks.
            holder.checkList = new ArrayList<>();
            holder.checkList.add(holder.week1);
            holder.checkList.add(holder.week2);
            holder.checkList.add(holder.week3);
            holder.checkList.add(holder.week4);
            holder.checkList.add(holder.week5);
            holder.checkList.add(holder.week6);
            holder.checkList.add(holder.week7);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        PlanTimeInfo info = mList.get(position);
        LogUtils.i(TAG, "PlanTimeInfo : "+info.toString());

        // Boxes and switch are set from the model before listeners are rebound. setChecked does
        // not fire an OnClickListener, so binding never writes back into the model.
        setCheckBoxWeeks(holder.checkList, info);
        boolean enable = false;
        if (info.getEnable() == 1){
            enable = true;
        }
        holder.switchButton.setChecked(enable);

        // dayTime counts minutes: 485 gives hour 8 and minute 5, shown as "8:05". Only the minute
        // is zero-padded.
        int dayTime = info.getDayTime();
        int hour = dayTime/60;
        int minute = dayTime%60;
        String time;
        if (minute<10){
            time = hour+":0"+minute;
        }else {
            time = hour+":"+minute;
        }
        holder.timeText.setText(time);
        holder.weekdayText.setText(getWeekString(info));

        // In edit mode the editor replaces the collapsed extend area; extendLayout and saveLayout
        // switch between the two modes.
        if (info.isEdit()){
            holder.extendLayout.setVisibility(View.GONE);
            holder.editLayout.setVisibility(View.VISIBLE);
        }else {
            holder.extendLayout.setVisibility(View.VISIBLE);
            holder.editLayout.setVisibility(View.GONE);
        }

        // Rebinding on every getView keeps the captured info and position matched to what this row
        // now shows.
        setListener(holder, position);

        return convertView;
    }

    private void setListener(final ViewHolder holder, final int position){
        final PlanTimeInfo info = mList.get(position);
        holder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new switch state reaches info and the listener only while connected.
                // Otherwise the switch is set back to the plan's state and a toast is shown.
                if (NativeCaller.NetConnctStatus()){
                    Switch switchButton = (Switch)v;
                    // By the time onClick runs the Switch has already flipped, so isChecked gives
                    // the new state.
                    int enable = 0;
                    if (switchButton.isChecked()){
                        enable = 1;
                    }
                    info.setEnable(enable);
                    if (mListener != null){
                        mListener.onItemChange(info);
                    }
                }else {
                    ((Switch) v).setChecked(info.getEnable() == 1);
                    RobotToast.getInsance().show(mContext.getString(R.string.please_check_net));
                }
            }
        });

        holder.timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    mListener.onItemTimeChange(info);
                }
            }
        });

        holder.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    mListener.onItemRemove(position);
                }
            }
        });

        holder.extendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the editor goes through notifyChanged, so the list is sorted again and
                // every row is redrawn.
                info.setEdit(true);
                notifyChanged();
            }
        });

        holder.saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.setEdit(false);
                notifyChanged();
                // The editor closes either way. The listener hears only when the item's toString
                // differs from its stored backup string; an unchanged item is only logged.
                if (TextUtils.equals(info.toString(), info.getBackup())){
                    LogUtils.i(TAG, "This item has not been modified : "+info.getOrderId());
                }else {
                    if (mListener != null){
                        mListener.onItemSavePlan(info);
                    }
                }
            }
        });

        for (final CheckBox checkBox : holder.checkList){
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any box click rebuilds the whole mask from all seven boxes rather than
                    // flipping one bit.
                    updateWeekView(holder.checkList, position);
                }
            });
        }
    }

    private void updateWeekView(List<CheckBox> checkList, int index){
        LogUtils.i(TAG, "updateView");
        int weekDays = getCheckBoxWeeks(checkList);
        // Repeat is 1 exactly when at least one day is checked, so clearing every box turns
        // repeating off.
        mList.get(index).setRepeat(weekDays > 0 ? 1:0);
        mList.get(index).setWeekday(weekDays);
        notifyChanged();
    }

    private String getWeekString(PlanTimeInfo info){
        // With repeat 0 the summary is empty, even if weekday bits are still set.
        int repeat = info.getRepeat();
        if(repeat == 0)
            return "";
        int weekDays = info.getWeekday();
        String weekStr = "";
        for(int i=0;i<7;i++){
            // Name i is tested against bit (i+1)%7. Mask 3 (bits 0 and 1) matches i=6 and i=0,
            // giving "mWeeks[0], mWeeks[6]" in index order.
            if(1 == ((weekDays >> (i+1)%7) & 0x1)){
                weekStr += mWeeks[i]+", ";
            }
        }

        // Drops the trailing separator after the last day; an empty string passes through
        // unchanged.
        if(weekStr.endsWith(", ")){
            return weekStr.substring(0, weekStr.length()-2);
        }
        return weekStr;
    }

    private int getCheckBoxWeeks(List<CheckBox> checkList){
        int weekDays = 0;
        CheckBox checkBox = null;
        for (int i=0; i<checkList.size(); i++){
            checkBox = checkList.get(i);
            if (checkBox.isChecked()){
                // The first box sets bit 1 and the seventh sets bit 0. With all seven checked the
                // mask is 127.
                weekDays |= (1 << ((i+1)%7));
            }
        }
        LogUtils.i(TAG, "weekDays : "+weekDays);
        return weekDays;
    }

    private void setCheckBoxWeeks(List<CheckBox> checkList, PlanTimeInfo info){
        int weekDays = info.getWeekday();
        CheckBox checkBox = null;
        for (int i=0; i<checkList.size(); i++){
            checkBox = checkList.get(i);
            if (info.getRepeat() == 0){
                checkBox.setChecked(false);
            }else {
                // Repeat 0 unchecks every box regardless of the mask; otherwise box i follows bit
                // (i+1)%7.
                checkBox.setChecked((weekDays & (1 << ((i+1)%7))) > 0);
            }
        }
    }


    private void notifyChanged(){
        // Sorting comes before the notify so the redraw shows PlanTimeOrder order. Positions
        // captured by listeners are refreshed by that redraw.
        Collections.sort(mList, new PlanTimeOrder());
        notifyDataSetChanged();
    }


    class ViewHolder{
        LinearLayout layout;
        TextView timeText;
        TextView weekdayText;
        Switch switchButton;
        ImageView deleteImage;
        RelativeLayout saveLayout;
        RelativeLayout extendLayout;
        LinearLayout editLayout;
        CheckBox week1;
        CheckBox week2;
        CheckBox week3;
        CheckBox week4;
        CheckBox week5;
        CheckBox week6;
        CheckBox week7;
        List<CheckBox> checkList;
    }

    /**
     * onItemChange reports an enable toggle, onItemRemove a row position to delete, onItemSavePlan
     * an edited plan, and onItemTimeChange a request to pick a new time.
     */
    public interface OnItemActionListener{
        void onItemChange(PlanTimeInfo info);
        void onItemRemove(int position);
        void onItemSavePlan(PlanTimeInfo info);
        void onItemTimeChange(PlanTimeInfo info);
    }

    public void setOnItemActionListener(OnItemActionListener listener){
        mListener = listener;
    }
}
