/*
 * Builds the whole layout in code. A vertical column padded 16dp holds a title, a message and a
 * horizontal button row, and it becomes the content of a plain Dialog with no window title. The
 * title and message stay hidden until their setters run. Subclasses use mDialog and mContent to
 * add views or change cancelling, and call addButton with their own index.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's prompt dialog: a title, a message and up to two buttons. Every setter returns the
 * dialog so calls chain; a button with a null listener only dismisses.
 */
public class RobotDialog {
    protected final Context mContext;
    protected final Dialog mDialog;
    protected final LinearLayout mContent;
    private final TextView mTitleView;
    private final TextView mMessageView;
    private final LinearLayout mButtons;

    public RobotDialog(Context context) {
        mContext = context;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, for example 16 × 2.0 = 32 px on each side. The cast truncates
        // any fraction.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        mContent.setPadding(pad, pad, pad, pad);
        mTitleView = addText(18);
        mMessageView = addText(15);
        mButtons = new LinearLayout(context);
        mContent.addView(mButtons);
        mDialog.setContentView(mContent);
    }

    /**
     * Appends a hidden text view to the end of the content column. A view added this way after the
     * constructor therefore sits below the button row.
     */
    protected TextView addText(float size) {
        TextView textView = new TextView(mContext);
        textView.setTextSize(size);
        textView.setVisibility(View.GONE);
        mContent.addView(textView);
        return textView;
    }

    /**
     * Only returns the dialog. Subclasses override it to return their own type, so a chain keeps
     * that type.
     */
    public RobotDialog builder() {
        return this;
    }

    public RobotDialog setTitle(String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(View.VISIBLE);
        return this;
    }

    public RobotDialog setMessage(CharSequence message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
        return this;
    }

    public RobotDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public RobotDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener, true);
    }

    /** With dismiss false the dialog stays up after the click (a forced update). */
    public RobotDialog setPositiveButton(String text, View.OnClickListener listener, boolean dismiss) {
        // An index equal to the current child count appends, so a positive button lands to the
        // right of any buttons already in the row.
        addButton(text, listener, dismiss, mButtons.getChildCount());
        return this;
    }

    public RobotDialog setNegativeButton(String text, View.OnClickListener listener) {
        // Index 0 puts the negative button leftmost, in whatever order the setters are called.
        addButton(text, listener, true, 0);
        return this;
    }

    protected void addButton(String text, final View.OnClickListener listener, final boolean dismiss, int index) {
        Button button = new Button(mContext);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before the dismiss, so during the click isShowing is
                // still true.
                if (listener != null) {
                    listener.onClick(v);
                }
                if (dismiss) {
                    mDialog.dismiss();
                }
            }
        });
        // Width 0 with weight 1 splits the row evenly: two buttons get half each.
        mButtons.addView(button, index, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
