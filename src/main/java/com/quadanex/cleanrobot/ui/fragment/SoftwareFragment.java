/*
 * Shows the "about software" screen with the installed app's version name and two links. The
 * protocol row opens the protocol activity, and the website row opens a URL from string resources
 * in an external viewer. The back arrow pops the back stack. The version text is read once, when
 * the view is built.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.login.ActivityProtocol;

/**
 * 软件信息
 *
 */
public class SoftwareFragment extends BaseFragment {

	private static final String TAG = SoftwareFragment.class.getSimpleName();
	
	private ImageView mBackImage;
	private TextView mTitleText;
	private RelativeLayout mProtocolLayout;
	private RelativeLayout mWebstiteLayout;
	private TextView mVersion;
	private FragmentManager mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A child fragment manager is kept here, but no other method in this class reads it.
		mFragmentManager = getChildFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_software, container, false);
		initView(view);
		setListeners();
		
		return view;
	}
	
	private void initView(View view) {
		mBackImage = view.findViewById(R.id.title_back);
		mTitleText = view.findViewById(R.id.title_name);
		mProtocolLayout = view.findViewById(R.id.software_rl_protocol);
		mWebstiteLayout = view.findViewById(R.id.software_rl_webstite);
		mVersion = view.findViewById(R.id.support_version);
		
		mTitleText.setText(mContext.getString(R.string.profile_about_software));
		// If the package lookup fails, the version field is left blank rather than raising an
		// error.
		mVersion.setText(getVersionName(mContext));

	}
	
	private void setListeners() {
		mBackImage.setOnClickListener(this);
		mProtocolLayout.setOnClickListener(this);
		mWebstiteLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.software_rl_protocol:
			// The protocol is shown in a separate activity, not in a fragment on this back stack.
			startActivity(new Intent(mActivity, ActivityProtocol.class));
			break;
		case R.id.software_rl_webstite:
			openWebsite();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
		super.NetMessage(rs_cmd, type, json, data, length);

		// This class takes no action on any network message; it returns after the base class has
		// handled it.
		if (mResponse == null) return;
		
		
	}
	
	/**
	 * 启动网址
	 */
	private void openWebsite() {
		Intent intent= new Intent();
		// An implicit VIEW intent with the site URI lets the system pick a browser or other
		// handler.
		intent.setAction("android.intent.action.VIEW");
		intent.setData(Uri.parse(mContext.getString(R.string.setting_website)));
		startActivity(intent);
		
		return;
	}
	
	/**
	 * 获取版本号
	 * @param ctx
	 * @return
	 */
	public String getVersionName(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		String versionName = "";

		try {
			// Flags 0 asks only for basic package data, which is enough to read versionName.
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the exception is only printed and the initial empty versionName is
			// returned.
			e.printStackTrace();
		}

		return versionName;
	}


}
