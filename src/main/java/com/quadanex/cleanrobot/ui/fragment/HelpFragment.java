/*
 * Lists help topics and, for the tapped row, opens either a question-and-answer page or a user
 * manual page. setType must be called before the view is created, because initData builds the rows
 * from mType and the item listener maps positions using the same type. The new page is pushed
 * through startFragment on whichever of the two host activities holds this fragment.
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
import com.quadanex.cleanrobot.ui.login.ActivityHelp;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助列表
 */
public class HelpFragment extends BaseFragment {
    private static final String TAG = HelpFragment.class.getSimpleName();

    public static final int TYPE_HELP_TEXT = 0;
    public static final int TYPE_HELP_PDF = 1;
    public static final int TYPE_USER_MANUALS = 2;

    private ImageView mBackImage;
    private TextView mTitleText;
    private ListView mListView;

    private List<String> mGroupList;
    /**
     * Set only through setType. Left at its default of 0, the fragment shows the text list
     * (TYPE_HELP_TEXT).
     */
    private int mType;//显示入口类型 0文本列表，1PDF

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        initView(view);
        setListeners();
        initData();
        return view;
    }

    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mListView = view.findViewById(R.id.help_list_view);
        mTitleText.setText(mContext.getString(R.string.profile_help));
    }

    public void setType(int type) {
        mType = type;
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In PDF mode the list has two rows, title 0 and title 5. Row 1 opens the manual
                // with TYPE_USER_MANUALS and row 0 opens it with TYPE_HELP_TEXT.
                if(mType == TYPE_HELP_PDF){
                    if (position == 1){
                        startUserManualFragment(TYPE_USER_MANUALS);
                    } else {
                        startUserManualFragment(TYPE_HELP_TEXT);
                    }
                } else {
                    // In text mode the rows are titles 1 to 4 followed by title 5, so position 4
                    // is the manual row. Positions 0 to 3 go straight to HelpDetailFragment, whose
                    // setItemContent uses the same 0 to 3 numbering.
                    if (position == 4){
                        startUserManualFragment(TYPE_USER_MANUALS);
                    } else {
                        startHelpDetailFragment(position);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // When this list is hosted by ActivityHelp, back closes that activity. Otherwise
                // it pops this fragment off the back stack.
                if(mActivity instanceof ActivityHelp){
                    mActivity.finish();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }

    private void initData() {
        mGroupList = new ArrayList<>();
        if(mType == TYPE_HELP_PDF){
            mGroupList.add(mContext.getString(R.string.help_problem_title_0));
        } else {
            mGroupList.add(mContext.getString(R.string.help_problem_title_1));
            mGroupList.add(mContext.getString(R.string.help_problem_title_2));
            mGroupList.add(mContext.getString(R.string.help_problem_title_3));
            mGroupList.add(mContext.getString(R.string.help_problem_title_4));
        }
        // The title 5 row is added last in both modes, which is why the click handler treats the
        // last position as the manual entry.
        mGroupList.add(mContext.getString(R.string.help_problem_title_5));

        mListView.setAdapter(new HelpAdapter(mActivity,mGroupList));
    }

    private void startHelpDetailFragment(int position){
        // setItemContent runs before the fragment is shown so that its onCreateView finds the
        // topic ids. If the host is neither of the two activities, nothing opens.
        HelpDetailFragment detailFragment = new HelpDetailFragment();
        detailFragment.setItemContent(position);
        if(mActivity instanceof ActivityMain){
            ((ActivityMain)mActivity).startFragment(this, detailFragment);
        } else if(mActivity instanceof ActivityHelp){
            ((ActivityHelp)mActivity).startFragment(this, detailFragment);
        }
    }

    private void startUserManualFragment(int type){
        // As with the detail page, the type is set before the fragment starts. Hosts other than
        // the two activities open nothing.
        UserManualFragment userManualFragment = new UserManualFragment();
        userManualFragment.setType(type);
        if(mActivity instanceof ActivityMain){
            ((ActivityMain)mActivity).startFragment(this, userManualFragment);
        } else if(mActivity instanceof ActivityHelp){
            ((ActivityHelp)mActivity).startFragment(this, userManualFragment);
        }
    }
}
