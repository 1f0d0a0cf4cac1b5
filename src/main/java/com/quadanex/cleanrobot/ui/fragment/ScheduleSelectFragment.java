/*
 * Shows a checklist for one schedule setting and hands the ticked entries back to whoever opened
 * it. The caller configures the fragment through the setters and the listener before its view is
 * created. initData reads that state to fill the adapter, and item clicks flip the `checked` flags
 * in the shared `mDataList`. The save button either passes that same list to the listener or, when
 * `mTwiceEnable` is set, shows a dialog instead. Both the save path and the dialog path clear the
 * listener and pop the back stack.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrorix.v2.common.RobotMapApi;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.SelectListAdapter;
import com.quadanex.cleanrobot.bean.SelectInfo;
import com.quadanex.cleanrobot.dialog.RobotDialog;

import java.util.ArrayList;
import java.util.List;

public class ScheduleSelectFragment extends BaseFragment {

	private static final String TAG = ScheduleSelectFragment.class.getSimpleName();
	/**
	 * Kinds of list the fragment can show; `mSelectType` holds one of them and is also passed to
	 * the adapter. Only TYPE_REPEAT gets built-in rows and multi-select.
	 */
	public static final int TYPE_REPEAT = 0;
	public static final int TYPE_MAP = 1;
	public static final int TYPE_PLAN = 2;
	public static final int TYPE_MODE = 3;
	public static final int TYPE_POWER = 4;
	public static final int TYPE_WATER = 5;

	private ImageView mBackImage;
	private TextView mTitleText;
	private TextView mSaveText;
	private ListView mListView;

	private SelectListAdapter mSelectListAdapter;
	private int mSelectType;
	private List<SelectInfo> mDataList;
	/**
	 * Bitmask of checked repeat entries: entry i of the string array maps to bit (i + 1) % 7.
	 */
	private int mWeeks;
	private int mCurrentMapId;
	private int mCurrentPlanId;

	private RobotMapApi mRobotMapApi;

	private OnCallBackListener mListener;
	/**
	 * When true, pressing save never delivers the result and shows the not-compatible dialog
	 * instead.
	 */
	private boolean mTwiceEnable = false;


	public interface OnCallBackListener {
		public void onCallBack(int type, List<SelectInfo> selectList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_schedule_select, container, false);
		initView(view);
		initData();
		setListeners();

		return view;
	}

	/**
	 * The setters below are read in onCreateView, so they must be called before the fragment's
	 * view is created.
	 */
	public void setSelectType(int type) {
		mSelectType = type;
	}

	public void setWeek(int week) {
		mWeeks = week;
	}

	public void setSelectInfo(List<SelectInfo> dataList) {
		mDataList = dataList;
	}

	public void setTwiceEnable(boolean enable) {
		this.mTwiceEnable = enable;
	}

	private void initView(View view) {
		mBackImage = view.findViewById(R.id.title_back);
		mTitleText = view.findViewById(R.id.title_name);
		mSaveText = view.findViewById(R.id.schedule_select_save_text);
		mListView = view.findViewById(R.id.schedule_select_list_view);
	}

	private void initData() {
		mSelectListAdapter = new SelectListAdapter(mContext);
		mListView.setAdapter(mSelectListAdapter);

		// A missing list becomes an empty one, so the click handler and the adapter always get a
		// non-null list.
		if (mDataList == null) {
			mDataList = new ArrayList<>();
		}


		if (mSelectType == TYPE_REPEAT) {
			mTitleText.setText(mContext.getString( R.string.schedule_repeat));

			String[] items = mContext.getResources().getStringArray(R.array.weeks);
			for (int i = 0; i < items.length; i ++) {
				SelectInfo info = new SelectInfo();
				info.setName(items[i]);
				// Entry 0 tests bit 1, entry 5 tests bit 6 and entry 6 wraps to bit 0. For
				// example, mWeeks = 3 (bits 0 and 1) checks entries 6 and 0.
				info.setChecked((mWeeks & (0x1 << ((i + 1) % 7))) > 0);
				mDataList.add(info);
			}
		}

		mSelectListAdapter.setList(mDataList);
		mSelectListAdapter.setSelectType(mSelectType);
		mSelectListAdapter.notifyDataSetChanged();
	}

	private void setListeners() {
		mBackImage.setOnClickListener(this);
		mSaveText.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bounds check ignores clicks on rows past the end of the list.
				if (mDataList != null && position < mDataList.size()) {
					/* Only the repeat list allows several checked items */
					if (mSelectType != TYPE_REPEAT) {
						for (SelectInfo info : mDataList) {
							info.setChecked(false);
						}
					}

					SelectInfo selectInfo = mDataList.get(position);
					// In single-choice lists every flag was just cleared, so this always sets the
					// tapped row to true; a tapped row cannot be unchecked there.
					selectInfo.setChecked(!selectInfo.isChecked());
					mSelectListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				getFragmentManager().popBackStack();
				break;
			case R.id.schedule_select_save_text:
				if (mTwiceEnable) {
					showNotCompatibleDialog();
				} else {
					setSelectResult(mSelectType, mDataList);
					// The listener is dropped once it has been called, so a later save cannot
					// report twice.
					mListener = null;
					getFragmentManager().popBackStack();
				}
				break;
			default:
				break;
		}
	}


	private void showNotCompatibleDialog() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
				.setMessage(mContext.getString(R.string.home_mode_not_compatible))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener= null;
						getFragmentManager().popBackStack();
					}
				}).show();
	}


	private void setSelectResult(int type, List<SelectInfo> dataList) {
		// With no listener set, saving only closes the screen.
		if (mListener == null) return;

		mListener.onCallBack(type, dataList);
	}

	public void setOnCallBackListener(OnCallBackListener listener) {
		mListener = listener;
	}

}
