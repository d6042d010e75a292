/*
 * Grid adapter over a list of BookmarkInfo rows. getView binds icon and title, then sets tap,
 * long-press and delete handlers that read the edit flag from the Controller singleton, so edit
 * mode is shared state rather than adapter state. Deletion goes through HelpHomepageApp, and
 * entering edit mode also calls MainActivity.responseRightPageEdit.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.AddAppsActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.uihelper.HelpHomepageApp;
import com.valrodex.wukong.utils.ImageLoader;

import java.util.List;

/**
 * Home apps grid: the recommended sites, the user's home tabs and a last "add" cell (url null).
 * A tap opens the site or, on the add cell, AddAppsActivity. A long press enters edit mode, in
 * which the user's home tabs show a delete badge. The context must be a MainActivity.
 */
public class AppGridViewAdapter extends BaseAdapter {

    private MainActivity mActivity;
    private HelpHomepageApp mHelpHomepageApp;
    private LayoutInflater mInflater;
    private List<BookmarkInfo> mInfos;
    private ImageLoader mImageLoader;

    public AppGridViewAdapter(Context context, HelpHomepageApp helpHomepageApp, List<BookmarkInfo> infos) {
        this.mActivity = (MainActivity) context;
        this.mHelpHomepageApp = helpHomepageApp;
        this.mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so changes the caller makes show after
        // notifyDataSetChanged.
        this.mInfos = infos;
        this.mImageLoader = new ImageLoader(context, R.drawable.default_iconsite);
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
        // Recycled cells are reused whole, so every field and listener below is reset on each
        // bind; a reused cell never keeps another row's handlers.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.appgrid_item, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.appgrid_item_icon);
        TextView title = (TextView) convertView.findViewById(R.id.appgrid_item_title);
        ImageView delete = (ImageView) convertView.findViewById(R.id.appgrid_item_delete);

        final BookmarkInfo info = mInfos.get(position);
        final boolean edit = Controller.getInstance().isEditAppSite();
        title.setText(info.getTitle());
        // A row with no url or no originalUrl uses its bundled icon resource. The add cell has a
        // null url and so always takes this branch.
        if (info.getUrl() == null || info.getOriginalUrl() == null) {
            icon.setImageResource(info.getLocalicon());
        } else {
            mImageLoader.DisplayImage(info.getOriginalUrl(), icon);
        }
        // Recommended sites come first and the add cell last; only the rows between are the user's.
        boolean userRow = position >= Controller.getInstance().getHomepageAppSite().size()
                && position < getCount() - 1;
        // Example: 8 recommended sites, 3 user tabs and the add cell give 12 rows; positions 8 to
        // 10 show the badge in edit mode, while 0 to 7 and 11 never do. The badge follows the edit
        // flag as it was at bind time, so it changes only when the rows are bound again.
        delete.setVisibility(edit && userRow ? View.VISIBLE : View.GONE);

        final int pos = position;
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos is this row's index in the whole list, recommended sites included.
                mHelpHomepageApp.removeItem(pos);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at tap time rather than taken from edit, so a tap made after
                // entering edit mode is ignored even if the cell was bound earlier.
                if (Controller.getInstance().isEditAppSite()) {
                    return;
                }
                // A null url marks the add cell.
                if (info.getUrl() == null) {
                    mActivity.startActivity(new Intent(mActivity, AddAppsActivity.class));
                } else {
                    mActivity.onTurnUrl(info.getUrl(), true);
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the first long press enters edit mode; later ones are consumed without
                // effect. Returning true keeps the long press from also firing the click.
                if (!Controller.getInstance().isEditAppSite()) {
                    Controller.getInstance().setEditAppSite(true);
                    mActivity.responseRightPageEdit();
                }
                return true;
            }
        });
        return convertView;
    }
}
