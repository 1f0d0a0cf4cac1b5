/*
 * Entry screen for voice assistants. Each of the two rows opens an AssistantsControlFragment
 * preset to TYPE_GOOGLE_HOME or TYPE_ALEXA through ActivityMain.startFragment, and the back button
 * pops the stack. The visibility of the mAlexaLayout row is set after the views are bound and the
 * listeners attached, from LanguageUtil.getLanguageType.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.LanguageUtil;

public class AssistantsFragment extends BaseFragment {
    private static final String TAG = AssistantsFragment.class.getSimpleName();

    private TextView mTitleText;
    private ImageView mBackImage;
    private RelativeLayout mGoogleHomeLayout;
    private RelativeLayout mAlexaLayout;
    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistants, container, false);
        // setListeners uses the fields bound by initView, so swapping the two calls would throw
        // NullPointerException.
        initView(view);
        setListeners();

        // Alexa entry is shown only for language types 2 and 3
        int languageType = LanguageUtil.getLanguageType();
        // Both branches set visibility explicitly, so the layout's default for the row does not
        // matter.
        if(languageType == 2 ||
            languageType == 3){
            mAlexaLayout.setVisibility(View.VISIBLE);
        }else{
            mAlexaLayout.setVisibility(View.GONE);
        }

        return view;
    }

    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mGoogleHomeLayout = view.findViewById(R.id.assistants_rl_google_home);
        mAlexaLayout = view.findViewById(R.id.assistants_rl_alexa);

        // Needs mContext from the base fragment to be set before onCreateView.
        mTitleText.setText(mContext.getString(R.string.profile_assistants));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mGoogleHomeLayout.setOnClickListener(this);
        mAlexaLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.assistants_rl_google_home:
                // A new fragment for each tap; its type is set before it starts because it reads
                // the type when its view is created.
                AssistantsControlFragment googleHomeFragment = new AssistantsControlFragment();
                googleHomeFragment.setSelectType(AssistantsControlFragment.TYPE_GOOGLE_HOME);
                startFragment(googleHomeFragment);
                break;
            case R.id.assistants_rl_alexa:
                AssistantsControlFragment alexaFragment = new AssistantsControlFragment();
                alexaFragment.setSelectType(AssistantsControlFragment.TYPE_ALEXA);
                startFragment(alexaFragment);
                break;
            case R.id.title_back:
                // Uses the manager that holds this fragment, not the child manager kept in
                // mFragmentManager.
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Passes this fragment as the current one to ActivityMain; any other host type makes the cast
     * throw ClassCastException.
     */
    public void startFragment(BaseFragment fragment){
        ((ActivityMain)mActivity).startFragment(this,fragment);
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
    }
}
