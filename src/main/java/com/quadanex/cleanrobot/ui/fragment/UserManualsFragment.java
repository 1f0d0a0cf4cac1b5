/*
 * Lists the manual languages and opens the matching PDF manual when a row is tapped. Two parallel
 * lists are used: `mGroupList` holds the labels shown through HelpAdapter, and `mLanguageList`
 * holds the language codes. A row's position picks the code, which is passed with
 * TYPE_USER_MANUALS to a new UserManualFragment.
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

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HelpAdapter;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用手册列表
 *
 */
public class UserManualsFragment extends BaseFragment {

	private static final String TAG = UserManualsFragment.class.getSimpleName();

	private ImageView mBackImage;
	private TextView mTitleText;
	private ListView mListView;
	
	private List<String> mGroupList;

	private List<String> mLanguageList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The help layout is reused, so the list view is looked up under the help list ID.
		View view = inflater.inflate(R.layout.fragment_help, container, false);
		initView(view);
		setListeners();
		// initData runs after setListeners, which is fine because rows can be clicked only after
		// the adapter is set.
		initData();
		return view;
	}
	
	private void initView(View view) {
		mBackImage = view.findViewById(R.id.title_back);
		mTitleText = view.findViewById(R.id.title_name);
		mListView = view.findViewById(R.id.help_list_view);

		mTitleText.setText(mContext.getString(R.string.help_problem_title_5));
	}
	
	private void setListeners() {
		mBackImage.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mLanguageList directly, so both lists must keep the same
				// order and length.
				startUserManualFragment(mLanguageList.get(position));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	private void initData() {
		mGroupList = new ArrayList<>();
		// The display order here (en, fr, de, it, pt, es) must match the codes added below.
		mGroupList.add(mContext.getString(R.string.help_user_manuals_en));
		mGroupList.add(mContext.getString(R.string.help_user_manuals_fr));
		mGroupList.add(mContext.getString(R.string.help_user_manuals_de));
		mGroupList.add(mContext.getString(R.string.help_user_manuals_it));
		mGroupList.add(mContext.getString(R.string.help_user_manuals_pt));
		mGroupList.add(mContext.getString(R.string.help_user_manuals_es));
		mListView.setAdapter(new HelpAdapter(mActivity, mGroupList));

		mLanguageList = new ArrayList<>();
		// These codes become the language part of the asset name. For example, the third row gives
		// "de", which leads to "user_manual_de.pdf".
		mLanguageList.add("en");
		mLanguageList.add("fr");
		mLanguageList.add("de");
		mLanguageList.add("it");
		mLanguageList.add("pt");
		mLanguageList.add("es");
	}

	private void startUserManualFragment(String language) {
		UserManualFragment fragment = new UserManualFragment();
		// Both setters run before the fragment is started, so its initView sees the manual type
		// and the chosen language.
		fragment.setType(HelpFragment.TYPE_USER_MANUALS);
		fragment.setLanguage(language);
		((ActivityMain)mActivity).startFragment(this, fragment);
	}

}
