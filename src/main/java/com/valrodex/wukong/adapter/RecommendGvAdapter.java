/*
 * Shows recommended site icons in a grid, one cell per BookmarkInfo, with each image fetched
 * through an ImageLoader that is given a default drawable. A tap opens the entry's url through
 * MainActivity.onTurnUrl, and a long press passes the entry to responseLongClickOpen. Both
 * handlers find the entry from the position stored on the image's tag and ignore entries whose
 * title or url is null or blank.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐图标适配器
 */
public class RecommendGvAdapter extends BaseAdapter {
    private MainActivity mActivity;
    LayoutInflater mInflater;
    /**
     * The empty list is replaced in the constructor; the caller's list is kept by reference, so
     * edits to it appear after notifyDataSetChanged.
     */
    private List<BookmarkInfo> mInfos = new ArrayList<BookmarkInfo>();
    private ImageLoader mImageLoader;

    public RecommendGvAdapter(Context context, List<BookmarkInfo> infos) {
        if (mActivity == null) {
            // The cast throws ClassCastException unless the context is a MainActivity.
            mActivity = (MainActivity) context;
        }
        mInflater = LayoutInflater.from(context);
        this.mInfos = infos;
        mImageLoader = new ImageLoader(context, R.drawable.wed_logo_bg);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call, so the tag and listeners set below always belong
        // to this position.
        convertView = mInflater.inflate(R.layout.cell_main_website_top, null);
        ImageView img = (ImageView) convertView.findViewById(R.id.lefttop_img);
        mImageLoader.DisplayImage(mInfos.get(position).getOriginalUrl(), img);
        // The position on the tag lets the listeners look up the current BookmarkInfo when the
        // event fires instead of capturing it at bind time.
        img.setTag(position);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkInfo childItem = mInfos.get(Integer.valueOf(v.getTag().toString()));
                String title = childItem.getTitle();
                String url = childItem.getUrl();

                // Entries with a null or whitespace-only title or url do nothing on tap.
                if (title == null || title.trim().length() == 0 || url == null || url.trim().length() == 0) {
                    return;
                }
                mActivity.onTurnUrl(mInfos.get(Integer.valueOf(v.getTag().toString())).getUrl(), true);
            }
        });

        img.setOnLongClickListener(new View.OnLongClickListener() {

            // long click open
            @Override
            public boolean onLongClick(View v) {
                BookmarkInfo childItem = mInfos.get(Integer.valueOf(v.getTag().toString()));
                String title = childItem.getTitle();
                String url = childItem.getUrl();
                if (title == null || title.trim().length() == 0 || url == null || url.trim().length() == 0) {
                    // Returning true even for a skipped entry consumes the long press, so no
                    // ordinary click fires after it.
                    return true;
                }
                mActivity.responseLongClickOpen(v, childItem);
                return true;
            }
        });

        return convertView;
    }
}
