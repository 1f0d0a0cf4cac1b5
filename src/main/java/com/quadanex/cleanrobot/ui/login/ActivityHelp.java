/*
 * Hosts a HelpFragment set to TYPE_HELP_PDF in the id_content container and lets fragments push
 * further fragments over it. initViews adds the first fragment only when the container is empty.
 * startFragment hides the current fragment, adds the next one and records a back stack entry. Both
 * paths log the error and recreate the activity if commit throws.
 */
package com.quadanex.cleanrobot.ui.login;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.fragment.BaseFragment;
import com.quadanex.cleanrobot.ui.fragment.HelpFragment;

/**
 * 帮助
 */
public class ActivityHelp extends BaseActivity{
    private static final String TAG = "ActivityHelp";

    private FragmentManager mFragmentManager;
    /**
     * Stays null after a recreation, because initViews returns before creating the fragment.
     */
    private HelpFragment mHelpFragment;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_help);
        mFragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager has restored the shown fragments already.
        if (mFragmentManager.findFragmentById(R.id.id_content) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        mHelpFragment = new HelpFragment();
        mHelpFragment.setType(HelpFragment.TYPE_HELP_PDF);
        fragmentTransaction.add(R.id.id_content,mHelpFragment);
        // A failed commit is logged and the activity is recreated, which runs initViews again.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            LogUtils.e(TAG,"commit Fragment Exception",e);
            recreate();
        }

    }

    @Override
    protected void setListeners() {

    }

    @Override
    public void onClick(View v) {

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes the fragment now shown and the one to show next. If either is null, nothing happens.
     */
    public void  startFragment(BaseFragment fromFragment, BaseFragment toFragment){
        LogUtils.i(TAG,"fragmentA : " + fromFragment + ", fragmentB : " + toFragment);
        if(fromFragment == null || toFragment == null) return;
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // fromFragment is hidden rather than removed, so it keeps its state. The back stack entry
        // lets Back remove toFragment and show fromFragment again.
        fragmentTransaction.hide(fromFragment);
        fragmentTransaction.add(R.id.id_content, toFragment);
        fragmentTransaction.addToBackStack(null);
        // On failure the activity is recreated, and the fragment manager restores the fragments
        // shown before this transaction.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            LogUtils.e(TAG,"startFragment Exception",e);
            recreate();
        }
    }
}
