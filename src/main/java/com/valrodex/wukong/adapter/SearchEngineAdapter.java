/*
 * Builds one cell per search engine from a title array and an icon list. A tap on a cell calls
 * DialogEngineSel.setEngineByIndex with that cell's position and this adapter's page number. The
 * position is stored on the cell's tag and the page on the title view's tag, and the listener
 * parses both back from their string forms.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.R;
import com.valrodex.wukong.uihelper.DialogEngineSel;

import java.util.List;

/**
 * 搜索引擎适配器
 */
public class SearchEngineAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private String[] mTitles;
    private List<Integer> mIcons;
    /**
     * Passed through to the dialog on every tap so it can tell which page's grid the position
     * refers to.
     */
    private int mPage;

    private DialogEngineSel mDialog;

    public SearchEngineAdapter(Context context, String[] titles, List<Integer> icons, DialogEngineSel dialog, int page) {
        mContext = context;
        mTitles = titles;
        mIcons = icons;
        mPage = page;
        mInflater = LayoutInflater.from(mContext);
        mDialog = dialog;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = mInflater.inflate(R.layout.search_engine_layout_item, null);
        ImageView iv = (ImageView) convertView.findViewById(R.id.bottom_menu_icon);
        TextView tv = (TextView) convertView.findViewById(R.id.bottom_menu_title);

        iv.setImageResource(mIcons.get(position));
        tv.setText(String.valueOf(mTitles[position]));
        // The page goes on the title view because the cell's own tag already holds the position.
        tv.setTag(mPage);

        convertView.setTag(position);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView t = (TextView) v.findViewById(R.id.bottom_menu_title);
                int page = Integer.valueOf(t.getTag().toString());

                // Example: on an adapter built with page 1, tapping the third cell calls
                // setEngineByIndex(2, 1).
                mDialog.setEngineByIndex(Integer.valueOf(v.getTag().toString()), page);
            }
        });
        return convertView;
    }
}
