/*
 * Adapter that shows one swatch for each entry of an int array of colour resource ids, resolving
 * each id to a colour when its row is bound.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrodex.wukong.R;

/**
 * One colour swatch per pen colour resource, in the order given.
 */
public class GraffitiPenColorAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private int[] mColors;

    public GraffitiPenColorAdapter(Context context, int[] colors) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mColors = colors;
    }

    @Override
    public int getCount() {
        return mColors.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed resource id, not the resolved colour value.
        return mColors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.graffiti_pencolor_item, parent, false);
        }
        // The array holds resource ids, so a raw ARGB value placed in it would fail the resource
        // lookup with Resources.NotFoundException.
        convertView.findViewById(R.id.graffiti_pencolor_item_color)
                .setBackgroundColor(mContext.getResources().getColor(mColors[position]));
        return convertView;
    }
}
