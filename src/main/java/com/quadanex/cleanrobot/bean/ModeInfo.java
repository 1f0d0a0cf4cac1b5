/*
 * Plain mutable holder read by ModeAdapter: the enable flag picks which of the two drawable ids
 * the cell shows, and textResId is the label's string resource.
 */
package com.quadanex.cleanrobot.bean;

/**
 * One cell of the clean/power mode grids: its label, its two icons and whether it is on.
 */
public class ModeInfo {
    private int textResId;
    private int enableImageResId;
    private int disableImageResId;
    /**
     * Defaults to false, so a new cell shows its disabled icon until setEnable(true) is called.
     */
    private boolean enable;

    public int getTextResId() {
        return textResId;
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    public int getEnableImageResId() {
        return enableImageResId;
    }

    public void setEnableImageResId(int enableImageResId) {
        this.enableImageResId = enableImageResId;
    }

    public int getDisableImageResId() {
        return disableImageResId;
    }

    public void setDisableImageResId(int disableImageResId) {
        this.disableImageResId = disableImageResId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
