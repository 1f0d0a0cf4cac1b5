/*
 * Shows the profile menu. The account line shows the mobile number cached under "appConfigue",
 * each menu row opens its own sub-fragment through the host activity, and the logout icon asks for
 * confirmation first. On confirmation, logout sends command 2004 to the native layer, blanks the
 * cached user entry and the native user info, then opens the login screen and finishes the current
 * activity.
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

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

public class ProfileFragment extends BaseFragment {
    private final static String TAG = "ProfileFragment";
    private ImageView mLogoutImage;
    private TextView mAccountText;

    private RelativeLayout mUserInfoLayout;
    private RelativeLayout mRobotsLayout;
    private RelativeLayout mSupportLayout;
    private RelativeLayout mSoftwareLayout;
    private RelativeLayout mHelpLayout;
    private RelativeLayout mAssistantLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        initView(view);
        setListeners();
        return view;
    }
    
    @Override
	public void onStart(){
		super.onStart();
		LogUtils.i(TAG, "onStart");
	}

    /**
     * 初始化界面
     */
    private void initView(View view) {
        mLogoutImage = view.findViewById(R.id.profile_logout_image);
        mAccountText = view.findViewById(R.id.profile_account_text);
        mUserInfoLayout = view.findViewById(R.id.profile_user_information_layout);
        mRobotsLayout = view.findViewById(R.id.profile_robots_layout);
        mSupportLayout = view.findViewById(R.id.profile_technical_support_layout);
        mSoftwareLayout = view.findViewById(R.id.profile_about_software_layout);
        mHelpLayout = view.findViewById(R.id.profile_help_layout);
        mAssistantLayout = view.findViewById(R.id.profile_assistant_layout);

        // The account text is read once, when the view is created, so a change to the cached
        // number shows only after the view is rebuilt.
        mAccountText.setText(SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "mobile"));
    }

    /**
     * 添加监听事件
     */
    private void setListeners() {
        // Every click goes to onClick below, which dispatches on the view id.
        mLogoutImage.setOnClickListener(this);
        mUserInfoLayout.setOnClickListener(this);
        mRobotsLayout.setOnClickListener(this);
        mSupportLayout.setOnClickListener(this);
        mSoftwareLayout.setOnClickListener(this);
        mHelpLayout.setOnClickListener(this);
        mAssistantLayout.setOnClickListener(this);
    }

    /**
     * Each row builds a new fragment instance on every click and hands it to startFragment; the
     * logout icon only opens the confirmation dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_user_information_layout://用户信息
                startFragment(new UserInfoFragment());
                break;
            case R.id.profile_robots_layout://设备管理
                startFragment(new DevicesFragment());
                break;
            case R.id.profile_technical_support_layout://技术支持
                startFragment(new SupportFragment());
                break;
            case R.id.profile_about_software_layout://关于软件
                startFragment(new SoftwareFragment());
                break;
            case R.id.profile_help_layout://帮助
                startFragment(new HelpFragment());
                break;
            case R.id.profile_assistant_layout://智能助手
                startFragment(new AssistantsFragment());
                break;
            case R.id.profile_logout_image://退出登陆
                showLogoutDialog();
                break;
        }
    }

    /**
     * The host activity must be ActivityMain, or the cast throws ClassCastException. This fragment
     * is passed along with the new one.
     */
    public void startFragment(BaseFragment fragment){
        ((ActivityMain)mActivity).startFragment(this,fragment);
    }

    /**
     * 显示退出登陆Dialog
     */
    private void showLogoutDialog() {
        // Only the positive button is wired to logout; the negative button is given no listener.
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.prompt))
                .setMessage(mContext.getString(R.string.login_sure_login_quit))
                .setPositiveButton(mContext.getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * Order of steps: notify the native layer with command 2004 and no parameter list, replace the
     * cached "user" entry in "user_info" with an empty string, then reset the native user info to
     * 0 and an empty string.
     */
    private void logout() {

        NativeCallerImpl.getInstance().invokeNative(mContext, 2004, null);
        SharedPreferenceUtil.saveToCache(mContext, "user_info", "user", "");
        NativeCaller.SetUserInfo(0, "");

        //跳转到登陆界面
        Intent intent = new Intent(mContext, ActivityLogin.class);
        // FLAG_ACTIVITY_CLEAR_TOP together with finish() keeps the current activity from staying
        // behind the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        mActivity.finish();
    }
}
