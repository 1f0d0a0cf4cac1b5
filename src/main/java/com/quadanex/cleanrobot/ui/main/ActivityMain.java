/*
 * Hosts a four-tab bottom bar (control, schedule, activity, profile) whose pages are fragments
 * shown in the id_content container, and on creation starts a native newest-version query, a
 * device-list sync and a background HTTP upgrade check. setTabSelection is the one tab-switching
 * path: it greys every tab, pops the whole back stack, hides each fragment in mFragmentList, then
 * adds or shows the chosen page and records mTabIndex. startFragment pushes sub-pages on the back
 * stack over a page, and onBackPressed pops them or sends the app to the home screen.
 * mCurrentFragment tracks the page in front for that back handling. The control tab picks one of
 * two home fragments by AppCache.version and keeps only one of them in the list.
 */
package com.quadanex.cleanrobot.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrorix.v1.utils.LogUtils;
import com.google.gson.Gson;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.UpgradeInfoReq;
import com.quadanex.cleanrobot.bean.UpgradeInfoRsp;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.fragment.BaseFragment;
import com.quadanex.cleanrobot.ui.fragment.HomeFragment;
import com.quadanex.cleanrobot.ui.fragment.HomeNewFragment;
import com.quadanex.cleanrobot.ui.fragment.ManualControlFragment;
import com.quadanex.cleanrobot.ui.fragment.ProfileFragment;
import com.quadanex.cleanrobot.ui.fragment.RecordFragment;
import com.quadanex.cleanrobot.ui.fragment.ScheduleNewFragment;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ActivityMain extends BaseActivity {

	private static final String TAG = "ActivityMain";

	//tab index
	public static final int DEFAULT_ID = -1;
	/**
	 * These values are the cases handled in setTabSelection, and DEFAULT_ID means no tab is
	 * selected, so the next setTabSelection call for any tab runs in full.
	 */
	public static final int CONTROL_ID = 0;
	public static final int SCHEDULE_ID = 1;
	public static final int ACTIVITY_ID = 2;
	public static final int PROFILE_ID = 3;
	//tab index
	private int mTabIndex = DEFAULT_ID;

	private LinearLayout mControlLayout;
	private LinearLayout mScheduleLayout;
	private LinearLayout mActivityLayout;
	private LinearLayout mProfileLayout;

	//tab icon image
	private ImageView mControlImage;
	private ImageView mScheduleImage;
	private ImageView mActivityImage;
	private ImageView mProfileImage;

	//tab text
	private TextView mControlText;
	private TextView mScheduleText;
	private TextView mActivityText;
	private TextView mProfileText;

	/**
	 * Shared by setTabSelection, startFragment, popFragmentBackStack and onBackPressed; it is
	 * assigned in initViews, so those methods rely on initViews having run first.
	 */
	private FragmentManager mFragmentManager;
	//home页面
	private HomeFragment mHomeFragment;
	private HomeNewFragment mHomeNewFragment;
	//定时页面
	private ScheduleNewFragment mScheduleFragment;
	//活动页面
	private RecordFragment mRecordFragment;
	//个人页面
	private ProfileFragment mProfileFragment;

	//当前显示的Fragment
	private BaseFragment mCurrentFragment;
	//fragment list
	private List<Fragment> mFragmentList;

	/**
	 * Integer.parseInt throws NumberFormatException if UrlInfo.factoryID is not a decimal integer,
	 * which would stop onCreate before the sync and upgrade query start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//查询APP最新版本信息
		NativeCaller.QueryAppNewestVersion(Integer.parseInt(UrlInfo.factoryID), VersionUtil.getVersion(mContext));
		//设备列表同步
		syncDeviceList();
		//查询APP升级信息
		queryAppUpgradeInfo();
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_main);
		//control
		mControlLayout = findViewById(R.id.main_control_layout);
		//定时
		mScheduleLayout = findViewById(R.id.main_schedule_layout);
		//活动
		mActivityLayout = findViewById(R.id.main_activity_layout);
		//个人
		mProfileLayout = findViewById(R.id.main_profile_layout);

		mControlImage = findViewById(R.id.main_control_image);
		mScheduleImage = findViewById(R.id.main_schedule_image);
		mActivityImage = findViewById(R.id.main_activity_image);
		mProfileImage = findViewById(R.id.main_profile_image);

		mControlText = findViewById(R.id.main_control_text);
		mScheduleText = findViewById(R.id.main_schedule_text);
		mActivityText = findViewById(R.id.main_activity_text);
		mProfileText = findViewById(R.id.main_profile_text);

		mFragmentManager = getSupportFragmentManager();
		// The list must exist before setTabSelection below, which adds the first page to it.
		mFragmentList = new ArrayList<>();
		// 第一次启动时选中第0个tab
		setTabSelection(CONTROL_ID);
	}

	@Override
	protected void setListeners() {
		mControlLayout.setOnClickListener(this);
		mScheduleLayout.setOnClickListener(this);
		mActivityLayout.setOnClickListener(this);
		mProfileLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Each tab layout maps to its index; any other view id is ignored.
		switch (view.getId()) {
			case R.id.main_control_layout:
				setTabSelection(CONTROL_ID);
				break;
			case R.id.main_schedule_layout:
				setTabSelection(SCHEDULE_ID);
				break;
			case R.id.main_activity_layout:
				setTabSelection(ACTIVITY_ID);
				break;
			case R.id.main_profile_layout:
				setTabSelection(PROFILE_ID);
				break;

			default:
				break;
		}
	}

	public int getTabIndex(){
		return mTabIndex;
	}

	/**
	 * After this, setTabSelection with the current tab no longer returns early, so that tab is
	 * rebuilt, and for the control tab the version check and home choice run again.
	 */
	public void resetTabIndex(){
		mTabIndex = DEFAULT_ID;
	}

	/**
	 * set tab selection
	 */
	public void setTabSelection(int index) {
		// Tapping the active tab does nothing: the back stack is not popped and no transaction is
		// opened.
		if (mTabIndex == index) {
			return;
		}
		//reset button state
		resetButton();
		// open tab view transaction
		FragmentTransaction transaction = mFragmentManager.beginTransaction();

		//delete fragment from backstack
		popFragmentBackStack(index);

		//hide all fragment
		hideFragments(transaction);

		// Only the chosen tab is recoloured here, since resetButton already turned all four grey.
		int textColor = getResources().getColor(R.color.text_blue);
		switch (index) {
			case CONTROL_ID:
				mControlImage.setImageResource(R.drawable.ic_control_blue);
				mControlText.setTextColor(textColor);

				//如果机器的版本过低，给出升级友好提示语
				String ctrlVersion = AppCache.ctrlVersion;
				// Runs each time the control tab is entered; a positive result of comparing the
				// robot's ctrlVersion with UrlInfo.SUPPORT_VERSION shows the update dialog with
				// argument 1.
				int versionStatus = VersionUtil.compare(ctrlVersion, UrlInfo.SUPPORT_VERSION);
				LogUtils.i(TAG, "ctrlVersion : "+ctrlVersion+"  , compare  :"+versionStatus);
				if (versionStatus > 0) {
					showUpdateAppDialog(1);
				}
				// Chooses the home page by AppCache.version; the start methods drop the other
				// variant, so only one home fragment is held at a time.
				if(VersionUtil.isMemoryMapVersion(AppCache.version)){
					startHomeNewFragment(transaction);
				}else{
					startHomeFragment(transaction);
				}
				break;
			case SCHEDULE_ID:
				mScheduleImage.setImageResource(R.drawable.ic_schedule_blue);
				mScheduleText.setTextColor(textColor);
				// Each tab page is created once, and adding it to mFragmentList lets hideFragments
				// hide it on later switches; after that it is only shown again.
				if (mScheduleFragment == null) {
					mScheduleFragment = new ScheduleNewFragment();
					transaction.add(R.id.id_content, mScheduleFragment);
					mFragmentList.add(mScheduleFragment);
				} else {
					transaction.show(mScheduleFragment);
				}
				mCurrentFragment = mScheduleFragment;
				break;
			case ACTIVITY_ID:
				mActivityImage.setImageResource(R.drawable.ic_activity_blue);
				mActivityText.setTextColor(textColor);
				if (mRecordFragment == null) {
					mRecordFragment = new RecordFragment();
					transaction.add(R.id.id_content, mRecordFragment);
					mFragmentList.add(mRecordFragment);
				} else {
					transaction.show(mRecordFragment);
				}
				mCurrentFragment = mRecordFragment;
				break;
			case PROFILE_ID:
				mProfileImage.setImageResource(R.drawable.ic_profile_blue);
				mProfileText.setTextColor(textColor);
				if (mProfileFragment == null) {
					mProfileFragment = new ProfileFragment();
					transaction.add(R.id.id_content, mProfileFragment);
					mFragmentList.add(mProfileFragment);

				} else {

					transaction.show(mProfileFragment);
				}
				mCurrentFragment = mProfileFragment;
				break;
			default:
				break;
		}
		// If commit throws, the activity is recreated instead of crashing; mTabIndex is still
		// updated below.
		try {
			transaction.commit();
		}catch (Exception e){
			LogUtils.e(TAG,"commit Fragment Exception",e);
			recreate();
		}

		// Recorded last, so both the early return at the top and popFragmentBackStack compare
		// against the tab that was selected before this call.
		mTabIndex = index;
	}

	private void startHomeFragment(FragmentTransaction transaction){
		// Drops the other home variant from mFragmentList so hideFragments stops hiding it, and
		// nulls it so switching back builds a new instance. Replies go to this activity until the
		// new fragment registers.
		if(mHomeNewFragment!=null){
			BridgeService.setMessageCallbackInterface(this);
			mHomeNewFragment.onDestroy();
			mFragmentList.remove(mHomeNewFragment);
			mHomeNewFragment = null;
		}
		if (mHomeFragment == null) {
			mHomeFragment = new HomeFragment();
			transaction.add(R.id.id_content, mHomeFragment);
			mFragmentList.add(mHomeFragment);
		} else {
			transaction.show(mHomeFragment);
		}
		// Set even when the existing instance is only shown, so onBackPressed sees the home page
		// as current.
		mCurrentFragment = mHomeFragment;
	}

	/**
	 * Mirrors startHomeFragment: HomeFragment gets onDestroy, leaves mFragmentList and is nulled,
	 * so returning to the old home type builds a new one; this path does not change the
	 * BridgeService callback.
	 */
	private void startHomeNewFragment(FragmentTransaction transaction){
		if(mHomeFragment!=null){
			mHomeFragment.onDestroy();
			mFragmentList.remove(mHomeFragment);
			mHomeFragment = null;
		}

		if (mHomeNewFragment == null) {
			mHomeNewFragment = new HomeNewFragment();
			transaction.add(R.id.id_content, mHomeNewFragment);
			mFragmentList.add(mHomeNewFragment);
		} else {
			transaction.show(mHomeNewFragment);
		}
		mCurrentFragment = mHomeNewFragment;
	}

	/**
	 * Pushes toFragment over fromFragment on the back stack. If either is null, nothing changes,
	 * including mCurrentFragment. toFragment is not added to mFragmentList, so tab switches clear
	 * it by popping the stack, not by hiding it.
	 */
	public void startFragment(BaseFragment fromFragment, BaseFragment toFragment) {
		LogUtils.i(TAG, "fragmentA : "+fromFragment+", fragmentB : "+toFragment);
		if (fromFragment == null || toFragment == null) {
			return;
		}
		// Set before the commit, so it names toFragment even if the commit fails and the activity
		// is recreated.
		mCurrentFragment = toFragment;
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.hide(fromFragment);
		transaction.add(R.id.id_content, toFragment);
		//add to stack
		transaction.addToBackStack(null);
		try {
			transaction.commit();
		}catch (Exception e){
			LogUtils.e(TAG,"startFragment Exception",e);
			recreate();
		}

	}

	/**
	 * reset tab button state
	 */
	private void resetButton() {
		mControlImage.setImageResource(R.drawable.ic_control_grey);
		mScheduleImage.setImageResource(R.drawable.ic_schedule_grey);
		mActivityImage.setImageResource(R.drawable.ic_activity_grey);
		mProfileImage.setImageResource(R.drawable.ic_profile_grey);
		int textColor = getResources().getColor(R.color.text_gray);
		mControlText.setTextColor(textColor);
		mScheduleText.setTextColor(textColor);
		mActivityText.setTextColor(textColor);
		mProfileText.setTextColor(textColor);
	}

	/**
	 * hide all fragment
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Fragments pushed by startFragment are not in this list; they are removed by popping the
		// back stack instead.
		for(Fragment fragment : mFragmentList){
			transaction.hide(fragment);
		}
	}

	/**
	 * pop the whole back stack when switching to another tab
	 */
	private void popFragmentBackStack(int index) {
		if(mTabIndex == index){
			return;
		}
		//delete all fragment from stack when tab click
		int count = mFragmentManager.getBackStackEntryCount();
		// The count is read once and one pop is requested per entry, which together clears the
		// whole stack; for example with 2 entries, two pops are queued.
		for(int i=0; i<count; i++){
			mFragmentManager.popBackStack();
		}
	}

	@Override
	public void onBackPressed(){
		// With entries on the stack, a ManualControlFragment in front gets stopManualClean in
		// place of a pop, so leaving that page goes through the fragment.
		boolean isInBack = mFragmentManager.getBackStackEntryCount()>0;
		if(isInBack){
			//for manual push
			if(mCurrentFragment!=null && mCurrentFragment instanceof ManualControlFragment){
				((ManualControlFragment)mCurrentFragment).stopManualClean();
			}else{
				mFragmentManager.popBackStack();
			}
		}
		// Only a press with an empty back stack reaches the launcher intent.
		if(isInBack){
			return;
		}
		// Starting the home screen instead of calling super.onBackPressed leaves this activity
		// running in the background rather than finishing it; a failure to start it is only
		// logged.
		try {
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
			launcherIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(launcherIntent);
		} catch (Exception e) {
			LogUtils.e(TAG,"onBackPressed Exception",e);
		}
	}

	private void queryAppUpgradeInfo() {
		// Runs on a new thread because execute blocks on the network, which Android forbids on the
		// main thread; the result reaches the UI only through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//构建okhttp3的请求
				OkHttpClient client = new OkHttpClient();
				// The current time in milliseconds, as text, is sent as the traceId header so each
				// request carries its own id.
				String traceId = System.currentTimeMillis()+"";
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");

				int version = VersionUtil.getVersionCode(ActivityMain.this);
				UpgradeInfoReq infoReq = new UpgradeInfoReq();
				//项目类型：包类型-包名
				infoReq.setProjectType(UrlInfo.PackageType+"-"+getPackageName());
				infoReq.setRobotType("sweeper");
				infoReq.setPackageType(UrlInfo.PackageType);
				infoReq.setVersion(version);
				// The username comes from the "mobile" entry of the "appConfigue" preferences, as
				// this activity reads it.
				infoReq.setUsername(SharedPreferenceUtil.getFromCache(ActivityMain.this, "appConfigue", "mobile"));
				String reqJson =   infoReq.toString();

				Log.i(TAG, "queryAppUpgradeInfo: reqJson  --> " + reqJson);
				RequestBody requestBody = RequestBody.create(JSON,reqJson);
				Request request = new Request.Builder().url(UrlInfo.HTTP_URL_APP_UPGRADE).header("traceId",traceId).post(requestBody).build();

				try {
					Response response = client.newCall(request).execute();
					// A null body throws NullPointerException here, which the RuntimeException
					// catch below absorbs.
					String responseStr = response.body().string();
					// Gson returns null for an empty body and throws on malformed JSON; both end
					// in the catch below, so no message is sent.
					UpgradeInfoRsp infoRsp = new Gson().fromJson(responseStr, UpgradeInfoRsp.class);
					Log.d(TAG, "queryAppUpgradeInfo  response--->>> " + responseStr);
					// Only code 0 is acted on. Only the first package is handed to mHandler as
					// MSG_APP_UPGRADE, and an empty or null list sends nothing.
					if(infoRsp.getCode() == 0){
						ArrayList<UpgradeInfoRsp.Package> packageList = infoRsp.getResult().getPackageList();
						if(packageList != null && packageList.size() > 0){
							mHandler.sendMessage(mHandler.obtainMessage(MSG_APP_UPGRADE,packageList.get(0)));
						}
					}
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		// Calls onDestroy directly on every tab page still listed, then clears and nulls the list
		// before the activity's own teardown.
		if(mFragmentList!=null && mFragmentList.size()>0){
			for (Fragment fragment : mFragmentList){
				if(fragment!=null){
					fragment.onDestroy();
				}
			}
			mFragmentList.clear();
			mFragmentList = null;
		}
		super.onDestroy();
	}
}
