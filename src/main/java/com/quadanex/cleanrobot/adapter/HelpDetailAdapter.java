/*
 * Adapts a list of HelpInfo entries to two-line list rows: ArrayAdapter creates and recycles each
 * row, then getView overwrites both text lines with the entry's question and answer.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadanex.cleanrobot.bean.HelpInfo;

import java.util.List;

/**
 * Help answers: each row shows a question over its answer.
 */
public class HelpDetailAdapter extends ArrayAdapter<HelpInfo> {
    public HelpDetailAdapter(Context context, List<HelpInfo> list) {
        // Passing text1 as the field id lets the base adapter fill it with the item's toString;
        // getView then replaces that text with the question.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        HelpInfo info = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(info.getQuestion());
        ((TextView) view.findViewById(android.R.id.text2)).setText(info.getAnswer());
        return view;
    }
}
