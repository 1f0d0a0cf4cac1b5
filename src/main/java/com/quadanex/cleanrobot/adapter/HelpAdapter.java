package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per help topic (or manual language).
 */
public class HelpAdapter extends ArrayAdapter<String> {
    public HelpAdapter(Context context, List<String> rows) {
        super(context, android.R.layout.simple_list_item_1, rows);
    }
}
