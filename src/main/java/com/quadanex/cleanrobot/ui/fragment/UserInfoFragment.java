/*
 * User information screen that shows the cached mobile account and offers password change and
 * account deletion. Deletion is a round trip. The confirm button shows a loading dialog and sends
 * the native delete request. NetMessage then handles the reply for command 2040, and on success
 * the local user data is cleared and the app returns to the login activity.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

/**
 * 用户信息
 *
 */
public class UserInfoFragment extends BaseFragment {

	private static final String TAG = UserInfoFragment.class.getSimpleName();
	
	private ImageView mBackImage;
	private TextView mTitleText;
	private TextView mAccountText;
	private RelativeLayout mChangePassword;
	private RelativeLayout mDeleteAccountLayout;

	private FragmentManager mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Child fragment manager kept for this fragment; the navigation below goes through the
		// host activity instead.
		mFragmentManager = getChildFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_user_info, container, false);
		initView(view);
		setListeners();
		return view;
	}
	
	private void initView(View view) {
		mBackImage = view.findViewById(R.id.title_back);
		mTitleText = view.findViewById(R.id.title_name);
		mAccountText = view.findViewById(R.id.user_info_account_text);
		mChangePassword = view.findViewById(R.id.user_info_rl_change_password);
		mDeleteAccountLayout = view.findViewById(R.id.user_info_delete_account_layout);

		mTitleText.setText(mContext.getString(R.string.profile_user_information));
		// The account shown is the "mobile" entry of the "appConfigue" cache.
		mAccountText.setText(SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "mobile"));
	}

	private void setListeners() {
		mBackImage.setOnClickListener(this);
		mChangePassword.setOnClickListener(this);
		mDeleteAccountLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.user_info_rl_change_password:
			((ActivityMain)mActivity).startFragment(UserInfoFragment.this, new ModifyPasswordFragment());
			break;
		case R.id.user_info_delete_account_layout:
			showDeleteAccountDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
		super.NetMessage(rs_cmd, type, json, data, length);

		if (mResponse == null) return;

		// Result of the delete-account request
		if (rs_cmd == 2040) {
			// The loading dialog from the confirm button is closed on any reply to command 2040.
			dismissLoadingDialog();
			// Result 0 means the deletion succeeded. Any other value shows a network-check toast
			// and leaves the user on this screen.
			if (mResponse.getResult() == 0) {
				startLoginActivity();
			} else {
				// The toast is posted to the UI thread because this callback may arrive on another
				// thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RobotToast.getInsance().show(mContext.getString(R.string.please_check_net));
					}
				});
			}

		}
	}

	/**
	 * 删除确认框
	 */
	private void showDeleteAccountDialog() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.login_delete_account_title))
				.setMessage(mContext.getString(R.string.login_delete_account_tip))
				.setPositiveButton(mContext.getString(R.string.login_delete_account_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The loading dialog is shown before the request so the 2040 reply has
						// something to dismiss.
						showTimeOutLoadingDialog();
						NativeCaller.UserDeleteAccount("");
					}
				}).setNegativeButton(mContext.getString(R.string.cancel), null).show();
	}

	/**
	 * 跳转到登录页面
	 */
	private void startLoginActivity() {
		// The native device and user state is reset first, then the "user_info" cache is cleared,
		// so the login screen starts without the deleted account.
		NativeCaller.ClearupDeviceInfo();
		NativeCaller.SetUserInfo(0, "");
		//Clear SharedPreferenceUtil
		SharedPreferenceUtil.clearShareCache(mContext, "user_info");
		Intent intent = new Intent(mContext, ActivityLogin.class);
		// The login activity can read the UserDeleteAccount extra to tell that it was reached by
		// deleting the account.
		intent.putExtra("UserDeleteAccount", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mActivity.startActivity(intent);
		// Finishing the activity removes the main screen, so back does not return to the deleted
		// account's screens.
		mActivity.finish();
	}

}
