/*
 * Shows setup steps for one voice assistant, chosen by setSelectType before the view is created.
 * initView fills the title, image and step texts for TYPE_ALEXA (three steps, second icon hidden)
 * or TYPE_GOOGLE_HOME (four steps, second icon shown). Any other value leaves the layout defaults.
 * The only action is the back button, which pops the fragment back stack.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.R;

public class AssistantsConfigureFragment extends BaseFragment {
    private static final String TAG = AssistantsConfigureFragment.class.getSimpleName();

    /**
     * Same values as the AssistantsControlFragment constants, whose type is passed here unchanged.
     */
    public static final int TYPE_ALEXA = 0;
    public static final int TYPE_GOOGLE_HOME = 1;

    private TextView mTitleText;
    private ImageView mBackImage;
    private ImageView mConfigureImage;
    private FragmentManager mFragmentManager;
    /**
     * Stays 0, which is TYPE_ALEXA, if setSelectType is never called.
     */
    private int mSelectType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assistants_configure, container, false);
        initView(view);
        setListeners();

        return view;
    }

    /**
     * Views are looked up in the view just inflated, so this runs on every onCreateView and always
     * reflects the current mSelectType.
     */
    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mConfigureImage = view.findViewById(R.id.assistants_configure_image);
        ImageView iconTwo = view.findViewById(R.id.assistants_configure_iv_2);
        TextView textOne = view.findViewById(R.id.assistants_configure_tv_1);
        TextView textTwo = view.findViewById(R.id.assistants_configure_tv_2);
        TextView textThree = view.findViewById(R.id.assistants_configure_tv_3);
        TextView textFour = view.findViewById(R.id.assistants_configure_tv_4);
        TextView updateText = view.findViewById(R.id.assistants_configure_tv_update);

        if(mSelectType == TYPE_ALEXA){
            mTitleText.setText(mContext.getString(R.string.setting_va_configuration_alexa));
            mConfigureImage.setImageResource(R.drawable.ic_va_alexa);
            // Visibility is set in both branches because the fourth step text and the second icon
            // are used only by TYPE_GOOGLE_HOME.
            iconTwo.setVisibility(View.GONE);
            textFour.setVisibility(View.GONE);
            textOne.setText(R.string.setting_va_configuration_alexa_1);
            textTwo.setText(R.string.setting_va_configuration_alexa_2);
            textThree.setText(R.string.setting_va_configuration_alexa_3);
            updateText.setText(R.string.setting_va_configuration_alexa_update_tip);
        }else if(mSelectType == TYPE_GOOGLE_HOME){
            // Title text goes through mContext, which the base fragment must have set before the
            // view is created.
            mTitleText.setText(mContext.getString(R.string.setting_va_configuration_google_home));
            mConfigureImage.setImageResource(R.drawable.ic_va_google_home);
            textFour.setVisibility(View.VISIBLE);
            iconTwo.setVisibility(View.VISIBLE);
            textOne.setText(R.string.setting_va_configuration_google_home_1);
            textTwo.setText(R.string.setting_va_configuration_google_home_2);
            textThree.setText(R.string.setting_va_configuration_google_home_3);
            textFour.setText(R.string.setting_va_configuration_google_home_4);
            updateText.setText(R.string.setting_va_configuration_google_home_update_tip);
        }
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                // Pops the back stack of the manager that holds this fragment, which leaves this
                // screen.
                getFragmentManager().popBackStack();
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
     * Must be called before the view is created; later calls do not change a view already shown.
     */
    public void setSelectType(int type){
        this.mSelectType = type;
    }
}
