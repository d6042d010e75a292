/*
 * Fills a grid of website shortcuts from a BookmarkInfo list, showing each title. A click opens
 * the URL through MainActivity.onTurnUrl, and a long-click calls responseLongClickOpen. Both
 * handlers act only when the record's title and URL are non-blank.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.model.BookmarkInfo;

import java.util.List;

public class MainWebSiteGridViewAdapter extends BaseAdapter {

    private List<BookmarkInfo> mInfos;
    MainActivity mActivity;
    LayoutInflater mInflater;

    /**
     * The context must be a MainActivity, since the click handlers call its methods.
     */
    public MainWebSiteGridViewAdapter(Context context, List<BookmarkInfo> mInfos) {
        if (mActivity == null) {
            mActivity = (MainActivity) context;
        }
        mInflater = LayoutInflater.from(context);
        this.mInfos = mInfos;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        // Inflates a new cell on each call.
        currentView = mInflater.inflate(R.layout.cell_main_website_bottom,
                null);
        TextView tv = (TextView) currentView.findViewById(R.id.leftbottom_title);
        // String.valueOf shows the text "null" for a null title. A null or blank title also
        // disables the cell below.
        tv.setText(String.valueOf(mInfos.get(position).getTitle()));
        if (mInfos.get(position).getTitle() == null ||
                mInfos.get(position).getTitle().trim().length() <= 0) {
            // 标题为空时禁用该项
            currentView.setEnabled(false);
        }
        // The position is stored as the tag, and both handlers parse it back to find the record.
        currentView.setTag(position);
        currentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BookmarkInfo bookmarkInfo = mInfos.get(Integer.valueOf(v
                        .getTag().toString()));
                String title = bookmarkInfo.getTitle();
                String url = bookmarkInfo.getUrl();
                if (title != null && title.trim().length() != 0) {
                    if (url != null && url.trim().length() != 0) {
                        mActivity.onTurnUrl(mInfos.get(Integer.valueOf(v
                                .getTag().toString())).getUrl(), true);

                    }
                }
            }

        });
        currentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // 长按打开对话框
                BookmarkInfo bookmarkInfo = mInfos.get(Integer.valueOf(v
                        .getTag().toString()));
                String title = bookmarkInfo.getTitle();
                String url = bookmarkInfo.getUrl();
                if (title != null && title.trim().length() != 0) {
                    if (url != null && url.trim().length() != 0) {
                        mActivity.responseLongClickOpen(v, bookmarkInfo);
                    }
                }
                // Always consumes the long press, even when nothing opens.
                return true;
            }
        });
        return currentView;
    }
}
