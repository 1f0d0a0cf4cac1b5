/*
 * Lists cleaning schedules (PlanTimeInfo) in rows that sit inside a swipe view (RobotDelView) with
 * a delete action. Each row shows the formatted time, a repeat line and an enable switch. A tap on
 * the switch area flips the enable flag on the item in the list and passes the item to the
 * listener. A row tap reports its position through onItemClick, and the delete text reports its
 * position through onItemLongClick. This adapter neither sorts nor calls notifyDataSetChanged
 * itself, so the switch shows a new state only once the host redraws.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.utils.Utils;
import com.quadanex.cleanrobot.view.RobotDelView;

import java.util.ArrayList;

public class PlanListNewAdapter extends BaseAdapter implements RobotDelView.OnSwipeStateChangeListener {
    private OnItemActionListener mListener;
    private Context mContext;
    private ArrayList<PlanTimeInfo> mList;
    private String[] mWeeks;

    public PlanListNewAdapter(Context context, ArrayList<PlanTimeInfo> list){
        mContext = context;
        mList = list;
        mWeeks = mContext.getResources().getStringArray(R.array.weeks);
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
        ViewHolder holder;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_plan_list, null);
            holder.mPlanLayout = convertView.findViewById(R.id.plan_item_layout);
            holder.mSwitchLayout = convertView.findViewById(R.id.plan_item_switch_layout);
            holder.mTimeText = convertView.findViewById(R.id.plan_item_time_text);
            holder.mRepeatText = convertView.findViewById(R.id.plan_clean_repeat_text);
            holder.mSwitch = convertView.findViewById(R.id.plan_item_switch);
            holder.deleteTv = convertView.findViewById(R.id.tv_delete);
            holder.robotDelView = convertView.findViewById(R.id.robot_delete_plan);
            holder.robotDelView.setTag(position);
            holder.robotDelView.setOnSwipeStateChangeListener(this);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        final PlanTimeInfo info = mList.get(position);
        // Only an enable value of 1 shows the switch on.
        if (info.getEnable() == 1){
            holder.mSwitch.setChecked(true);
        }else {
            holder.mSwitch.setChecked(false);
        }
        holder.mTimeText.setText(getTimeText(info.getDayTime()));
        // The default repeat text is a space plus R.string.prompt. It is kept unless repeat is 1
        // and at least one weekday bit is set.
        String repeatDays = " " + mContext.getString(R.string.prompt);
        if (info.getRepeat() == 1 && info.getWeekday() > 0){
            repeatDays = getWeekString(info.getWeekday());
        }
        // getWeekString(int) puts a space before each day name, so two spaces separate the label
        // from the first day.
        holder.mRepeatText.setText(mContext.getString(R.string.schedule_repeat)+" "+repeatDays);
        setListener(holder, position);
        return convertView;
    }

    private String getTimeText(int dayTime){
        // dayTime is a minute count: 1290 gives hour 21 and minute 30, which Utils.getFormatTime
        // turns into the displayed text.
        int hour = dayTime/60;
        int minute = dayTime%60;
        return Utils.getFormatTime(mContext, hour, minute);
    }

    private String getWeekString(int weekDays){
        String weekString = "";
        // A zero mask gives an empty string; getView already calls this only with a positive mask.
        if (weekDays == 0){
            return "";
        }
        String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
        for (int i=0; i<7; i++){
            // The bit order matches PlanListAdapter: name i comes from bit (i+1)%7. Mask 2 (bit 1)
            // gives " " + weeks[0].
            if (1 == ((weekDays >> (i + 1) % 7) & 0x1)){
                weekString = weekString + " " + weeks[i];
            }
        }
        return weekString;
    }

    private void setListener(ViewHolder holder, final int position){
        final PlanTimeInfo info = mList.get(position);
        holder.mPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    mListener.onItemClick(position);
                }
            }
        });

        // The toggle happens only while a listener is set. Any nonzero enable value counts as on
        // and becomes 0, and 0 becomes 1.
        holder.mSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    int enable = info.getEnable();
                    if (enable == 0){
                        enable = 1;
                    }else {
                        enable = 0;
                    }
                    info.setEnable(enable);
                    mListener.onItemChange(info);
                }
            }
        });

        // The delete text in the swipe area reports its row through onItemLongClick.
        holder.deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    mListener.onItemLongClick(position);
                }
            }
        });
    }

    private String getWeekString(PlanTimeInfo info){
        int weekDays = info.getWeekday();
        String weekString = "";
        for (int i = 0; i< 7; i++){
            if (1 == ((weekDays >> i) & 0x1)){
                weekString = weekString + mWeeks[i] + " ";
            }
        }
        if(weekString.endsWith(" ")){
            return weekString.substring(0, weekString.length()-1);
        }
        return weekString;
    }

    @Override
    public void onOpen(Object tag) {

    }

    @Override
    public void onClose(Object tag) {

    }

    class ViewHolder{
        RelativeLayout mPlanLayout;
        RelativeLayout mSwitchLayout;
        TextView mTimeText;
        TextView mRepeatText;
        Switch mSwitch;
        RobotDelView robotDelView;
        TextView deleteTv;
    }

    /**
     * onItemClick and onItemLongClick receive a row position; onItemChange receives the item whose
     * enable flag was just flipped.
     */
    public interface OnItemActionListener{
        void onItemClick(int position);
        void onItemChange(PlanTimeInfo info);
        void onItemLongClick(int position);
    }

    public void setOnItemActionListener(OnItemActionListener listener){
        mListener = listener;
    }
}
