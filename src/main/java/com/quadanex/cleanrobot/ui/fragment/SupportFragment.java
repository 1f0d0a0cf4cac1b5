/*
 * Technical support screen with a phone row and a contact row. Tapping the phone number opens the
 * dialer, after first checking the CALL_PHONE runtime permission on API 23 and later. On older
 * releases the dialer opens directly. The contact row opens a web page in an external viewer, and
 * the back arrow pops the back stack.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.RobotToast;

/**
 * 技术支持
 *
 */
public class SupportFragment extends BaseFragment {

	private static final String TAG = SupportFragment.class.getSimpleName();

	/**
	 * Request code sent with the permission request. The result arrives with this code, and
	 * nothing in this class reads it.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;


	private ImageView mBackImage;
	private TextView mTitleText;
	private TextView mSupportPhone;
	private RelativeLayout mSupportEmail;

	private FragmentManager mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentManager = getChildFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_support, container, false);
		initView(view);
		setListeners();
		
		return view;
	}
	
	private void initView(View view) {
		mBackImage = view.findViewById(R.id.title_back);
		mTitleText = view.findViewById(R.id.title_name);
		mSupportPhone = view.findViewById(R.id.support_tv_phone);
		mSupportEmail = view.findViewById(R.id.support_rl_email);

		mTitleText.setText(mContext.getString(R.string.profile_technical_support));
	}

	private void setListeners() {
		mBackImage.setOnClickListener(this);
		mSupportPhone.setOnClickListener(this);
		mSupportEmail.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				getFragmentManager().popBackStack();
				break;
			case R.id.support_tv_phone:
				// Runtime permissions exist from Android M (API 23). Older versions grant them at
				// install time, so the dialer opens straight away.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					getCallPermission();
				} else {
					takeMobile();
				}
				break;
			case R.id.support_rl_email:
				sendMail();
				break;
			default:
				break;
		}
	}

	@Override
	public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
		super.NetMessage(rs_cmd, type, json, data, length);

		if (mResponse == null) return;

		
	}

	/**
	 * 拨号
	 */
	private void takeMobile() {
		try {
			// The number comes from string resources and is wrapped in a tel: URI.
			String phone = mContext.getString(R.string.setting_phone_number);
			Intent intent= new Intent();
			// ACTION_DIAL only fills in the dialer and does not place the call.
			intent.setAction("android.intent.action.DIAL");
			intent.setData(Uri.parse("tel:" + phone));
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return;
	}

	/**
	 * 发送邮件
	 */
	private void sendMail() {
		try {

			Intent intent = new Intent();
			// The contact page opens through an implicit VIEW intent, so the system chooses the
			// app that handles it.
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse("https://www.vendor-store.example/p/contact/"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拨号权限
	 */
	private void getCallPermission() {
		try {
			// There are three outcomes here: dial when the permission is granted, otherwise send
			// the user to the app's system settings when a rationale is due, otherwise ask for the
			// permission. Neither of the last two branches dials.
			if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {

				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CALL_PHONE)) {

					RobotToast.getInsance().show(mContext.getString(R.string.setting_please_authorize));
					// The app-details settings screen lets the user grant the permission by hand
					// after the toast explains why.
					Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
					intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
					startActivity(intent);
				} else {

					// No explanation needed, we can request the permission.

					ActivityCompat.requestPermissions(mActivity,
							new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);

				}
			} else {
				takeMobile();
			}
		} catch (Exception ex) {
		}
	}

}
