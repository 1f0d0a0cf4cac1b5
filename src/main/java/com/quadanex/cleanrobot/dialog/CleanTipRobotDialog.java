package com.quadanex.cleanrobot.dialog;

import android.content.Context;

/**
 * The prompt dialog for clean tips whose message carries image spans.
 */
public class CleanTipRobotDialog extends RobotDialog {
    public CleanTipRobotDialog(Context context) {
        super(context);
    }

    @Override
    public CleanTipRobotDialog builder() {
        return this;
    }
}
