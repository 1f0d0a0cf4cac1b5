/*
 * Shows the questions and answers for one help topic as a list below a topic header. The caller
 * chooses the topic with setItemContent before the view is created. onCreateView then builds the
 * views, and initData turns the topic's string array into HelpInfo items for HelpDetailAdapter.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.HelpDetailAdapter;
import com.quadanex.cleanrobot.bean.HelpInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 帮助详情
 */
public class HelpDetailFragment extends BaseFragment {
    private static final String TAG = HelpDetailFragment.class.getSimpleName();
    private ImageView mBackImage;
    private TextView mTitleText;

    private ListView mDetailListView;
    private View mHeadView;
    private TextView mHeaderText;

    private List<HelpInfo> mHelpList;
    /**
     * Both ids stay 0 until setItemContent maps a position. initData treats 0 as meaning no topic
     * was chosen.
     */
    private int mResHeaderId;//大标题
    private int mResContentId;//内容

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_help_detail, container, false);
        initView(view);
        setListeners();
        initData();
        return view;
    }

    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mDetailListView = view.findViewById(R.id.help_detail_list_view);
        //headView
        mHeadView = mActivity.getLayoutInflater().inflate(R.layout.item_help_detail_header, null);
        mHeaderText = mHeadView.findViewById(R.id.item_help_header);

        mTitleText.setText(mContext.getString(R.string.profile_help));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Positions 0 to 3 map to topics 1 to 4, in the same order HelpFragment lists them. Any other
     * position leaves both ids unchanged, so on a new instance the list stays empty.
     */
    public void setItemContent(int position){
        switch (position){
            case 0:
                mResHeaderId = R.string.help_problem_title_1;
                mResContentId = R.array.help_problem_content_1;
                break;
            case 1:
                mResHeaderId = R.string.help_problem_title_2;
                mResContentId = R.array.help_problem_content_2;
                break;
            case 2:
                mResHeaderId = R.string.help_problem_title_3;
                mResContentId = R.array.help_problem_content_3;
                break;
            case 3:
                mResHeaderId = R.string.help_problem_title_4;
                mResContentId = R.array.help_problem_content_4;
                break;
            default:
                break;
        }
    }

    private void initData() {
        // With no topic chosen, the list gets no adapter and no header.
        if(mResHeaderId == 0 || mResContentId == 0){
            return;
        }
        mHelpList = new ArrayList<>();
        String[] content = mContext.getResources().getStringArray(mResContentId);
        // The array alternates question and answer, so it must have an even length. For example,
        // four entries give two items, built from [0]/[1] and [2]/[3].
        for(int i = 0 ; i < content.length ; i += 2){
            HelpInfo info = new HelpInfo();
            info.setQuestion(content[i]);
            info.setAnswer(content[i + 1]);
            mHelpList.add(info);
        }

        mDetailListView.setAdapter(new HelpDetailAdapter(mActivity, mHelpList));
        mHeaderText.setText(mContext.getString(mResHeaderId));
        mDetailListView.addHeaderView(mHeadView);
    }

}
