/*
 * Binds a list of Device objects to grid item views and reuses inflated views through a ViewHolder
 * kept in each view's tag. getView fills in the alias, a battery icon, the default-device tick,
 * online or offline styling and a picture chosen by serial prefix. It then wires two click areas
 * to an optional listener that receives the row position. The adapter keeps the list reference it
 * was given, so the caller changes that list and asks the adapter to redraw.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.utils.Utils;

import java.util.List;

public class DevicesListAdapter extends BaseAdapter {
    private static final String TAG = DevicesListAdapter.class.getSimpleName();
    private List<Device> mList;
    private Context mContext;
    private int mCurrentIndex = -1;
    /**
     * Optional receiver of row clicks; while it is null a click is only logged.
     */
    private OnItemActionListener mListener;

    public DevicesListAdapter(Context context, List<Device> list) {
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
        // The id is just the position, so it does not follow a device when the list order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_item_main, null);
            holder = new ViewHolder();
            holder.deviceLayout = convertView.findViewById(R.id.devices_item_layout);
            holder.selectLayout = convertView.findViewById(R.id.devices_select_layout);
            holder.deviceSelectImage = convertView.findViewById(R.id.devices_select_image);
            holder.deviceImage = convertView.findViewById(R.id.devices_image);
            holder.deviceNameText = convertView.findViewById(R.id.devices_name_text);
            holder.deviceModeText = convertView.findViewById(R.id.devices_mode_name_text);
            holder.deviceStatusImage = convertView.findViewById(R.id.devices_status_image);
            holder.deviceStatusText = convertView.findViewById(R.id.device_status_text);
            holder.deviceBatteryText = convertView.findViewById(R.id.devices_battery_text);
            holder.deviceBatteryImage = convertView.findViewById(R.id.home_battery_image_view);
            // The holder rides in the view's tag so that recycled views skip every findViewById
            // lookup.
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        final Device device = (Device)getItem(position);

        // Listeners are attached again on each bind because a recycled view may last have shown
        // another position. Each click reports the position captured at this bind.
        holder.deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(TAG, "deviceLayout onClick : "+position);
                if (mListener != null){
                    mListener.onItemClick(position);
                }
            }
        });

        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(TAG, "selectLayout onClick : "+position);
                if (mListener != null){
                    mListener.onItemSelect(position);
                }
            }
        });

        holder.deviceNameText.setText(device.getAlias());
        // Utils.getBatteryLevel turns the raw power value into a level, and setBatteryImage maps
        // that level to one of four icons.
        setBatteryImage(holder.deviceBatteryImage, Utils.getBatteryLevel(device.getPowerValue()));

        // Only a defaultID of 1 shows the active tick; any other value shows the inactive one.
        if (device.getDefaultID() == 1){
            holder.deviceSelectImage.setImageResource(R.drawable.ic_tick_radioactive);
        }else {
            holder.deviceSelectImage.setImageResource(R.drawable.ic_tick_inact);
        }

        // A status of 1 is shown as online with black text and dot; every other value is shown as
        // offline in gray.
        if (device.getStatus() == 1){
            holder.deviceStatusText.setText(R.string.setting_online);
            holder.deviceStatusText.setTextColor(mContext.getResources().getColor(R.color.text_black));
            holder.deviceStatusImage.setImageResource(R.drawable.ic_dot_black);
        }else {
            holder.deviceStatusText.setText(R.string.setting_offline);
            holder.deviceStatusText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            holder.deviceStatusImage.setImageResource(R.drawable.ic_dot_grey);
        }

        // The series label is the same string for every device, whatever its serial.
        holder.deviceModeText.setText(mContext.getString(R.string.setting_device_series_3090));
        String devsn = device.getDevsn();

        // devsn must not be null here. The picture is chosen from its first four characters:
        // "3091..." shows device_3091, and any prefix other than 3090, 3091 or 3092 falls back to
        // the 3090 picture.
        if (devsn.startsWith("3090")){
            holder.deviceImage.setImageResource(R.drawable.device_3090);
        }else if (devsn.startsWith("3091")){
            holder.deviceImage.setImageResource(R.drawable.device_3091);
        }else if (devsn.startsWith("3092")){
            holder.deviceImage.setImageResource(R.drawable.device_3092);
        }else {
            holder.deviceImage.setImageResource(R.drawable.device_3090);
        }

        return convertView;
    }

    private int getBattery(Device device){
        int powerValue = device.getPowerValue()-100;
        if (powerValue < 0){
            powerValue = 0;
        }
        int percent;
        if (powerValue > 100){
            percent = 100;
        }else {
            percent = powerValue;
        }
        return (int) Math.ceil((float)percent/25);
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated.
     */
    class ViewHolder{
        RelativeLayout deviceLayout;
        RelativeLayout selectLayout;
        ImageView deviceSelectImage;
        ImageView deviceImage;
        TextView deviceNameText;
        TextView deviceModeText;
        ImageView deviceStatusImage;
        TextView deviceStatusText;
        TextView deviceBatteryText;
        ImageView deviceBatteryImage;
    }

    /**
     * 设置电池电量图片
     */
    private void setBatteryImage(ImageView imageView, int level){
        // Levels 0 and 1 share the lowest icon. Any value not matched by a case, including 4 and
        // above or a negative level, shows the fourth icon.
        switch (level){
            case 0:
            case 1:
                imageView.setImageResource(R.drawable.ic_bat_lvl_1);
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_bat_lvl_2);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_bat_lvl_3);
                break;
            default:
                imageView.setImageResource(R.drawable.ic_bat_lvl_4);
                break;
        }
    }

    public int getDeleteDeviceIndex(){
        return mCurrentIndex;
    }

    /**
     * onItemClick is fired by the main row area and onItemSelect by the selection area; both
     * receive the row position.
     */
    public interface OnItemActionListener{
        void onItemClick(int position);
        void onItemSelect(int position);
    }

    public void setOnItemActionListener(OnItemActionListener listener){
        mListener = listener;
    }
}
