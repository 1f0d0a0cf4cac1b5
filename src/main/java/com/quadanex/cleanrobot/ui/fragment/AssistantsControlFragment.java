/*
 * Lists sample voice commands for one assistant and opens its setup screen. setSelectType picks
 * TYPE_ALEXA or TYPE_GOOGLE_HOME. initView then sets the titles, loads the matching string array
 * and splits it into ask/response pairs for VAssistansAdapter. Tapping the control row builds an
 * AssistantsConfigureFragment with the same type and hands it to ActivityMain.startFragment, and
 * back pops the stack.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.VAssistansAdapter;
import com.quadanex.cleanrobot.bean.VAssistansInfo;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import java.util.ArrayList;
import java.util.List;

public class AssistantsControlFragment extends BaseFragment {
    private static final String TAG = AssistantsControlFragment.class.getSimpleName();

    public static final int TYPE_ALEXA = 0;
    public static final int TYPE_GOOGLE_HOME = 1;

    private TextView mTitleText;
    private TextView mActionsText;
    private ImageView mBackImage;
    private RelativeLayout mControlLayout;
    private ListView mListView;
    /**
     * A new list is made on every onCreateView, so coming back to this fragment does not duplicate
     * rows.
     */
    private List<VAssistansInfo> mList;
    private int mSelectType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistants_control, container, false);
        initView(view);
        setListeners();

        return view;
    }

    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mActionsText = view.findViewById(R.id.assistants_tv_actions);
        mControlLayout = view.findViewById(R.id.assistants_rl_control);
        mListView = view.findViewById(R.id.assistants_tv_listview);

        // Stays null for an unknown type, which leaves the list empty and the ListView without an
        // adapter.
        String[] commandArray = null;
        if(mSelectType == TYPE_ALEXA){
            mTitleText.setText(mContext.getString(R.string.setting_alexa));
            mActionsText.setText(mContext.getString(R.string.setting_va_skills));
            commandArray = mContext.getResources().getStringArray(R.array.setting_alexa_command);
        }else if(mSelectType == TYPE_GOOGLE_HOME){
            mTitleText.setText(mContext.getString(R.string.setting_google_home));
            mActionsText.setText(mContext.getString(R.string.setting_va_actions));
            commandArray = mContext.getResources().getStringArray(R.array.setting_google_home_command);
        }

        mList = new ArrayList<>();
        if(null == commandArray){
            return;
        }

        // the array holds ask/response pairs
        VAssistansInfo info;
        // Steps by two over the array. For example, a six-item array gives pairs (0,1), (2,3) and
        // (4,5), so three rows. The array length must be even because index i+1 is read.
        for(int i = 0;i < commandArray.length;i +=2){
            info = new VAssistansInfo();
            info.setAsk(commandArray[i]);
            info.setResponse(commandArray[i+1]);
            mList.add(info);
        }
        mListView.setAdapter(new VAssistansAdapter(mActivity,mList));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mControlLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.assistants_rl_control:
                // A new instance each time. setSelectType is called before startFragment, so its
                // initView sees the right type.
                AssistantsConfigureFragment configureFragment = new AssistantsConfigureFragment();
                configureFragment.setSelectType(mSelectType);
                startFragment(configureFragment);
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
    }

    /**
     * Casts the host to ActivityMain; any other host throws ClassCastException.
     */
    public void startFragment(BaseFragment fragment){
        ((ActivityMain)mActivity).startFragment(this,fragment);
    }

    /**
     * Must run before onCreateView for the type to affect titles and commands.
     */
    public void setSelectType(int type){
        this.mSelectType = type;
    }
}
