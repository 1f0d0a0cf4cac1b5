package com.weidongjian.meitu.wheelviewdemo.view;

/**
 * Stand-in for the wheel picker's listener (no registry serves this package).
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
