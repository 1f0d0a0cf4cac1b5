/*
 * Adds to RobotDialog's layout a spinner at index 0 of the content column and a 15sp text line,
 * which addText appends after the button row. Back and outside touches do not close it.
 */
package com.quadanex.cleanrobot.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;

/**
 * A spinner with a line of text while the robot links; setSuccess shows that it linked.
 */
public class LoadingDialog extends RobotDialog {
    private final ProgressBar mProgressBar;
    private final TextView mTextView;

    public LoadingDialog(Context context) {
        super(context);
        mDialog.setCancelable(false);
        mProgressBar = new ProgressBar(context);
        mContent.addView(mProgressBar, 0);
        mTextView = addText(15);
        mTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public LoadingDialog builder() {
        return this;
    }

    public LoadingDialog setText(String text) {
        mTextView.setText(text);
        return this;
    }

    /**
     * GONE hides the spinner and frees its space. The text becomes the success string, and the
     * dialog stays up until dismissed.
     */
    public void setSuccess() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText(mContext.getString(R.string.set_success));
    }
}
