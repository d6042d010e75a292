/*
 * Builds the cells of one page of a paged bottom menu grid from parallel arrays of titles, icon
 * resources and id strings, where mPage decides which positions get live state from the Controller
 * singleton. The current web view's isShow() gates page 0 positions 0 and 2 and page 2 position 0,
 * both in isEnabled and in the drawn enabled state. Night, picture and record modes swap the icon
 * and title at page 0 position 3 and page 1 positions 2 and 3. A stored fullscreen preference
 * drives page 0 position 5.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;

import java.util.List;

public class MenuPagesItemAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private MainActivity mActivity;

    /**
     * Parallel per-position data. getCount uses only mTitle's length, so mIcon and mIds need at
     * least as many entries or getView throws IndexOutOfBounds.
     */
    private String[] mTitle;
    private List<Integer> mIcon;
    private String[] mIds;

    /**
     * Page index 0, 1 or 2 selects the position-specific overrides below; any other value yields
     * plain cells that are always enabled.
     */
    private int mPage;

    public MenuPagesItemAdapter(Context context, String[] title, List<Integer> icon, String[] ids, int page) {
        // The cast throws ClassCastException unless the context is a MainActivity; the activity is
        // used only for the fullscreen title strings.
        mActivity = (MainActivity) context;
        mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mTitle = title;
        this.mIcon = icon;
        this.mIds = ids;
        this.mPage = page;
    }

    @Override
    public int getCount() {
        return mTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitle[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The adapter view consults this for click eligibility, so it must match the enabled state
     * drawn in getView. Example: on page 0, position 2 returns false while the current web view is
     * not shown, so taps on it are ignored.
     */
    @Override
    public boolean isEnabled(int position) {
        if (mPage == 0) {
            if (position == 0 || position == 2) {
                return Controller.getInstance().getCurrentWebView().isShow();
            }
        }
        if (mPage == 2) {
            if (position == 0) {
                return Controller.getInstance().getCurrentWebView().isShow();
            }
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is ignored, so no override below
        // has to undo state left by another position.
        convertView = mInflater.inflate(R.layout.bottom_menu_page_item,
                null);
        ImageView iv = (ImageView) convertView
                .findViewById(R.id.bottom_menu_icon);
        TextView tv = (TextView) convertView
                .findViewById(R.id.bottom_menu_title);

        iv.setImageResource(mIcon.get(position));
        tv.setText(String.valueOf(mTitle[position]));
        // The id travels on the icon's tag, not the cell's, so code reading it must look up the
        // icon view.
        iv.setTag(mIds[position]);

        if (mPage == 0) {
            if (position == 0 || position == 2) {
                boolean enable = Controller.getInstance().getCurrentWebView().isShow();
                // The enabled flag is set on the cell and both children so each child can draw its
                // own disabled state, not just the container.
                convertView.setEnabled(enable);
                convertView.findViewById(R.id.bottom_menu_icon).setEnabled(enable);
                convertView.findViewById(R.id.bottom_menu_title).setEnabled(enable);
            }
        }

        if (mPage == 0) {
            if (position == 3) {
                // The icon and title describe the opposite mode: with night mode on, the day-mode
                // icon and the menutitle_nightmode string are shown.
                if (Controller.getInstance().getModeNight()) {
                    iv.setImageResource(R.drawable.sel_menu_daymode);
                    tv.setText(mContext.getResources().getString(
                            R.string.menutitle_nightmode));
                } else {
                    iv.setImageResource(R.drawable.sel_menu_nightmode);
                    tv.setText(mContext.getResources().getString(
                            R.string.menutitle_nightmode_1));
                }
            }
        }
        if (mPage == 1) {
            if (position == 2) {
                // Same toggle pattern as night mode: while picture mode is on, the disable
                // drawable and the _1 title are used.
                if (Controller.getInstance().getModePicture()) {
                    iv.setImageResource(R.drawable.sel_menu_pic_disable);
                    tv.setText(mContext.getResources().getString(
                            R.string.menutitle_modepic_1));
                } else {
                    iv.setImageResource(R.drawable.sel_menu_pic_enable);
                    tv.setText(mContext.getResources().getString(
                            R.string.menutitle_modepic));
                }
            }
        }
        if (mPage == 1) {
            if (position == 3) {
                // Record mode follows the same pattern: the disable drawable and the _1 title
                // while recording mode is on.
                if (Controller.getInstance().getModeRecord()) {
                    iv.setImageResource(R.drawable.sel_menu_record_disable);
                    tv.setText(mContext.getResources().getString(
                            R.string.menutitle_record_1));
                } else {
                    iv.setImageResource(R.drawable.sel_menu_record_enable);
                    tv.setText(mContext.getResources().getString(
                            R.string.menutitle_record));
                }
            }
        }

        if (mPage == 2) {
            if (position == 0) {
                boolean enable = Controller.getInstance().getCurrentWebView().isShow();
                convertView.setEnabled(enable);
                convertView.findViewById(R.id.bottom_menu_icon).setEnabled(enable);
                convertView.findViewById(R.id.bottom_menu_title).setEnabled(enable);
            }
        }

        if (mPage == 0) {
            if (position == 5) {
                // The preference is read fresh each time the cell is built. Only the icon is
                // disabled while fullscreen is on, and isEnabled returns true here, so the cell
                // stays clickable and its title switches to the _1 string.
                boolean fullscreen = Controller.getInstance().getSystemSPF()
                        .getShareRefBoolean("app_fullscreen");
                Log.e("ddd", "full: " + fullscreen);
                convertView.findViewById(R.id.bottom_menu_icon)
                        .setEnabled(!fullscreen);
                TextView t = (TextView) convertView
                        .findViewById(R.id.bottom_menu_title);
                t.setText(fullscreen ? mActivity.getString(R.string.menutitle_fullscreen_1) : mActivity.getString(R.string.menutitle_fullscreen));
            }
        }

        return convertView;
    }
}
