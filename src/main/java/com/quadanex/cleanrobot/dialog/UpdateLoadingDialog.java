/*
 * A spinner inserted above the title with a fixed firmware-upgrade message. Cancelling is turned
 * off, so only a dismiss call closes it.
 */
package com.quadanex.cleanrobot.dialog;

import android.content.Context;
import android.widget.ProgressBar;

import com.quadanex.cleanrobot.R;

/**
 * The spinner shown while the robot's firmware upgrades.
 */
public class UpdateLoadingDialog extends RobotDialog {
    public UpdateLoadingDialog(Context context) {
        super(context);
        mDialog.setCancelable(false);
        mContent.addView(new ProgressBar(context), 0);
        setMessage(context.getString(R.string.setting_firmware_upgrade_text));
    }

    @Override
    public UpdateLoadingDialog builder() {
        return this;
    }
}
