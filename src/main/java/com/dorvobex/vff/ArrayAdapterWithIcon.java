/*
 * Supplies dialog rows: the platform's select_dialog_item layout fills each row's text, and
 * getView adds the drawable at the same index in images to the left of that text, so images needs
 * at least as many entries as items.
 */
package com.dorvobex.vff;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog rows with each text and its icon on the left.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
    private final Integer[] images;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.select_dialog_item, items);
        this.images = images;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
        // The gap is 12 dp in pixels; at density 2.0 it is 24 px.
        textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
