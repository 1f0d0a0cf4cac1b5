/*
 * Shows one clean-history record: its area, clean rate value, clean mode, power mode and a map
 * image fetched from the device. The record must be passed in through setHistoryInfo before the
 * view is created, because onCreateView binds the views and listeners, fills them from the record
 * and requests the record's map image. Replies arrive through NetMessage. A byte payload is
 * decoded into mBitmap, given the region that differs from the background colour by
 * getEffectiveBox, and shown on the UI thread. A successful delete reply returns to the previous
 * screen, and onDestroy recycles the bitmap.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.view.ScaleImageView2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RecordDetailFragment extends BaseFragment {

    private static final String TAG = RecordDetailFragment.class.getSimpleName();

    private ImageView mBackImage ;
    private TextView mTitleText ;
    private TextView mDeleteText ;
    private TextView mAreaText ;
    private TextView mTimeText ;
    private ScaleImageView2 mMapImageView;
    private TextView mCleanModeText ;
    private ImageView mCleanModeImage ;
    private TextView mPowerModeText ;
    private ImageView mPowerModeImage ;

    /**
     * Record supplied by the list screen; if it is null, every field keeps its layout default and
     * no image request is sent.
     */
    private HistoryInfo mHistoryInfo ;

    /**
     * Decoded map from the latest image reply; each new reply replaces it, and onDestroy recycles
     * it.
     */
    private Bitmap mBitmap;

    public void setHistoryInfo(HistoryInfo info) {
        this.mHistoryInfo = info ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_record_detail, container, false);
        initView(view);
        setListeners();
        // initData must run after initView because it writes into the views bound there.
        initData();
        return view;
    }

    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mDeleteText = view.findViewById(R.id.record_detail_delete_text);
        mAreaText = view.findViewById(R.id.record_detail_area_text);
        mTimeText = view.findViewById(R.id.record_detail_time_text);
        mMapImageView = view.findViewById(R.id.record_detail_map_image);
        mCleanModeText = view.findViewById(R.id.record_detail_clean_mode_text);
        mCleanModeImage = view.findViewById(R.id.record_detail_clean_mode_image);
        mPowerModeText = view.findViewById(R.id.record_detail_clean_power_text);
        mPowerModeImage = view.findViewById(R.id.record_detail_clean_power_image);

        mTitleText.setText(getString(R.string.clean_detail));


    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mDeleteText.setOnClickListener(this);
    }

    private void initData(){
        if (mHistoryInfo == null){
            return ;
        }
        LogUtils.i(TAG, "initData -> mHistoryInfo : " + mHistoryInfo);
        // Total area is scaled by 0.01 and shown with one decimal, so 1234 becomes 12.34 and
        // prints as "12.3"; a zero or negative total shows "0" without formatting.
        DecimalFormat fmt = new DecimalFormat("#0.0");
        String area = "0";
        if (mHistoryInfo.getTotalArea() > 0){
            area = fmt.format(mHistoryInfo.getTotalArea() * 0.01);
        }
        // The time field shows the record's clean rate value as a plain number.
        mTimeText.setText(String.valueOf(mHistoryInfo.getCleanRate()));
        mAreaText.setText(area);

        setCleanType(mHistoryInfo);
        setPowerType(mHistoryInfo);

        // Asks the device for this task's map; the image comes back later through NetMessage as a
        // type 2 data reply.
        NativeCaller.GetdeviceCleanRecordImage((int) mHistoryInfo.getTaskId());
    }

    private void setCleanType(HistoryInfo info){
        // Starts from the auto mode string and icon, which any type not listed below keeps,
        // including unknown codes; types 3 and 5 both map to spot.
        int ImageId = R.drawable.ic_auto_black;
        String mode = mContext.getString(R.string.home_mode_auto);
        switch (info.getCleanType()) {
            case 6:
                mode = mContext.getString(R.string.home_mode_spiral);
                ImageId = R.drawable.ic_spiral_black;
                break;
            case 8:
                mode = mContext.getString(R.string.home_mode_scrubbing);
                ImageId = R.drawable.ic_scrubbing_black;
                break;
            case 7:
                mode = mContext.getString(R.string.home_mode_edge);
                ImageId = R.drawable.ic_edges_black;
                break;
            case 3:
            case 5:
                mode = mContext.getString(R.string.home_mode_spot);
                ImageId = R.drawable.ic_spot_black;
                break;
            case 9:
                mode = mContext.getString(R.string.home_mode_area);
                ImageId = R.drawable.ic_areaclean_black;
                break;
            default:

                break;
        }
        mCleanModeText.setText(mode);
        mCleanModeImage.setImageResource(ImageId);
    }

    private void setPowerType(HistoryInfo info){
        // Any code other than 2 or 0 keeps the normal string and icon.
        int ImageId = R.drawable.ic_normal_black;
        String mode = mContext.getString(R.string.home_mode_normal);
        switch (info.getEcoMode()) {
            case 2:
                mode = mContext.getString(R.string.home_mode_eco);
                ImageId = R.drawable.ic_eco_black;
                break;
            case 0:
                mode = mContext.getString(R.string.home_mode_turbo);
                ImageId = R.drawable.ic_turbo_black;
                break;
            default:
                break;
        }
        mPowerModeText.setText(mode);
        mPowerModeImage.setImageResource(ImageId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.record_detail_delete_text:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(final int rs_cmd, int dataType, String json, final byte[] data, final int dataLen) {
        super.NetMessage(rs_cmd, dataType, json, data, dataLen);
        LogUtils.i(TAG, "rs_cmd : " + rs_cmd + ", dataType : " + dataType + ", length : " + dataLen);

        // Type 0 replies carry a JSON status, while type 2 replies carry raw bytes that are passed
        // to loadMapImage.
        if (dataType == 0){
            if (rs_cmd == 3006){
                // Only a zero result on reply 3006, the command the delete dialog sends, closes
                // this screen.
                if (mResponse != null && mResponse.getResult() == 0){
                    getFragmentManager().popBackStack();
                }
            }
        } else if (dataType == 2){
            loadMapImage(rs_cmd, data, dataLen);
        }

    }

    private void loadMapImage(int rs_cmd, byte[] data, int dataLen ) {
        // Only reply 50001 with a non-empty payload is decoded; every other data reply is ignored.
        if (rs_cmd == 50001 && dataLen > 0){
            try {
                // Decoding runs on the calling thread, and only the view updates are posted to the
                // UI thread below.
                mBitmap = BitmapFactory.decodeByteArray(data, 0, dataLen);

                LogUtils.i(TAG, "mBitmap : " + mBitmap.getWidth() + ", "+ mBitmap.getWidth());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run(){

                        // Checked again inside the runnable so that a bitmap recycled by onDestroy
                        // before it runs is never shown; the crop box is set before the bitmap so
                        // the view has the region when the image arrives.
                        if (mBitmap != null && !mBitmap.isRecycled()){
                            mMapImageView.setEffectiveMap(getEffectiveBox());
                            mMapImageView.setImageBitmap(mBitmap);
                        }
                    }
                });

            } catch (Exception e) {
                LogUtils.e(TAG, "bitmap decodeByteArray ", e);
            }
        }
    }

    private void showDeleteDialog() {
        if (mHistoryInfo == null){
            return ;
        }

        // The request sends "0" followed by the task id, the same shape the list screen uses for a
        // single delete.
        final long taskId = mHistoryInfo.getTaskId();
        new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
                .setMessage(mContext.getString(R.string.clean_record_sure_delete_clean_record))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> list = NativeCallerImpl.getInstance().getListParams();
                        list.add("0");
                        list.add(taskId + "");
                        NativeCallerImpl.getInstance().invokeNative(mActivity, 3006, list);
                    }
                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }




    // Bounding box {left, right, top, bottom} of all non-background pixels, or null if empty.
    private int[] getEffectiveBox(){
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        Log.e(TAG, "getPixColor: --->>> width : " + width +" ,height "+ height );
        // Copies the whole bitmap into a row-major array with stride width, so the pixel at row i,
        // column j sits at index i*width+j.
        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        int currentPixel=0;
        // Bounds start inverted (left=width, right=0) so that the first non-background pixel sets
        // all four.
        int left = width, top = height;
        int right = 0, bottom = 0;
        Set<Integer> pixelSet = new HashSet<>();
        // Each pixel is compared for an exact ARGB match with this fixed colour, so any other
        // value, even a near shade, counts as content.
        int backgroundPixel = -1842202;
        for (int i =0; i < height; i++){
            for (int j = 0; j < width; j ++){
                currentPixel=pixels[i*width+j];
                if (currentPixel != backgroundPixel){
                    if (j < left){
                        left = j;
                    }
                    if (j > right){
                        right = j;
                    }
                    if (i < top){
                        top = i;
                    }
                    if (i > bottom){
                        bottom = i;
                    }
                }
                // pixelSet collects every distinct colour, and it is used only in the log below.
                pixelSet.add(pixels[i*width+j]);
            }
        }
        Log.e(TAG, "getPixColor: --->>> Set : " + pixelSet );
        Log.e(TAG, "getPixColor: --->>> bg_pixel : " + backgroundPixel );
        Log.i(TAG, "getPixColor:  left : " + left + ", right : " + right + ", top : " + top + ", bottom : " + bottom);
        // Strict comparisons mean a box one pixel wide or tall also gives null: a single content
        // pixel at row 1, column 2 leaves left=right=2 and top=bottom=1. An all-background bitmap
        // leaves left=width, which is greater than right=0, and also returns null.
        if (left < right && top < bottom){
            return new int[]{left, right, top, bottom};
        }

        return null;
    }


    @Override
    public void onDestroy() {
        // Recycling frees the pixel memory, and nulling the field stops later checks from touching
        // a recycled bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }
}
