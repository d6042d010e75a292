/*
 * Shows ThemeActivity's skin list in a grid, reading mParent.mInfos directly, so the activity must
 * call notifyDataSetChanged after changing that list. The last entry is an add-skin tile drawn
 * from an asset; the others show thumbnails decoded from FileCache files. choiceIndex marks the
 * current skin, and edit switches the grid into deletion mode. Taps either select a skin, open the
 * custom-skin dialog from the last tile, toggle edit on long press, or delete through removeSkin.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.valrodex.wukong.R;
import com.valrodex.wukong.ThemeActivity;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.FileCache;
import com.valrodex.wukong.utils.FileUtils;

/**
 * 主题皮肤GridView适配器
 */
public class ThemeSkinGVAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mInflater;
    private ThemeActivity mParent;
    private int choiceIndex;                //当前使用的皮肤位置
    private FileCache mFileCache;
    private boolean edit = false;            //是否进入了编辑状态(编辑状态就是删除皮肤)


    public ThemeSkinGVAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // The cast throws ClassCastException unless the context is a ThemeActivity, whose mInfos,
        // dialog and skin methods this adapter uses.
        mParent = (ThemeActivity) mContext;

        // Used only to turn each skin's scan path into a thumbnail file.
        mFileCache = new FileCache(mContext, false);
    }

    /**
     * The grid is redrawn at once, so the check mark moves to the new index.
     */
    public void setChoiceIndex(int choiceIndex) {
        this.choiceIndex = choiceIndex;
        notifyDataSetChanged();
    }

    public int getChoiceIndex() {
        return choiceIndex;
    }


    public boolean isEdit() {
        return edit;
    }

    /**
     * The activity is told first so its UI follows the new state. Entering edit recomputes
     * choiceIndex by matching the stored default skin path case-insensitively, which keeps the
     * current skin's remove button hidden. If nothing matches, the old index is kept. Leaving edit
     * only redraws the grid.
     */
    public void setEdit(boolean edit) {
        this.edit = edit;

        mParent.resetUIByEditState(edit);


        if (edit) {
            /*
                      由于编辑状态的时候，是删除皮肤，所以需要把当前应用的皮肤找出
                   */
            int len = mParent.mInfos.size();
            for (int i = 0; i < len; i++) {
                if (mParent.mInfos.get(i).getSkinshowpath().equalsIgnoreCase(Controller.getInstance()
                        .getSystemSPF().getDefaultSkinLocalPath("system_default_skin_localpath"))) {
                    this.choiceIndex = i;
                    break;
                }
            }

            mParent.scanChoiceSkinByIndex(choiceIndex);

        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mParent.mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mParent.mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        viewHolder holder = null;

        // Unlike the other menu adapters, cells are recycled here, so each branch below must set
        // visibility both ways or a reused cell keeps another position's state.
        if (convertView == null) {
            holder = new viewHolder();
            convertView = mInflater.inflate(R.layout.theme_gridview_item, null);
            holder.imgIcon = (ImageButton) convertView.findViewById(R.id.skin_item_icon);
            holder.imgChoice = (ImageButton) convertView.findViewById(R.id.skin_item_choice);
            holder.imgDo = (ImageButton) convertView.findViewById(R.id.skin_item_dosomething);
            holder.imgRemove = (ImageButton) convertView.findViewById(R.id.skin_item_remove);

            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        /*
           皮肤缩略图
         */
        holder.imgIcon.setImageBitmap(position != mParent.mInfos.size() - 1 ?
                FileUtils.file2Bitmap(mContext, mFileCache.getFile(mParent.mInfos.get(position).getSkinscanpath())) :
                FileUtils.getBitmapFromAsset(mContext, "skin_add.png"));

        /*
           选择框，如果是当前皮肤，则选中
        */
        if (position == choiceIndex) {
            holder.imgChoice.setVisibility(View.VISIBLE);
        } else {
            holder.imgChoice.setVisibility(View.GONE);
        }

        /*
             删除皮肤. edit来控制
                      0: 第一个皮肤不可被删除
                      1: 第二个皮肤不可被删除
                      last: 最后一项不可被删除
                      choiceIndex: 当前皮肤不可被删除
        */
        if (edit) {
            // Example: with six entries and choiceIndex 3 in edit mode, only positions 2 and 4
            // show a remove button.
            if (position == 0 || position == 1 || position == mParent.mInfos.size() - 1 || position == choiceIndex) {
                holder.imgRemove.setVisibility(View.GONE);
            } else {
                holder.imgRemove.setVisibility(View.VISIBLE);
            }

            //-------隐藏最后一个选项-------
            if (position == mParent.mInfos.size() - 1) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.imgRemove.setVisibility(View.GONE);
            convertView.setVisibility(View.VISIBLE);
        }

        /*
            皮肤被点击事件：  开启事件
         */
        holder.imgDo.setTag(position);
        // The position is read from the tag when the click fires because recycled holders are
        // re-tagged on every bind.
        holder.imgDo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = Integer.valueOf(v.getTag().toString());

                /*
                    进入自定义皮肤选择
                 */
                if (pos == mParent.mInfos.size() - 1) {
                    // The add tile opens the custom-skin dialog in any mode, though in edit mode
                    // the tile is hidden.
                    mParent.mChoiceDialog.prepareUIAndShow();
                    return;
                }

                /*
                    非编辑状态，  选择皮肤
                */
                if (!edit) {
                    // Tapping the current skin, or tapping any skin in edit mode, does nothing.
                    if (choiceIndex != pos) {
                        mParent.scanChoiceSkinByIndex(pos);
                    }
                }
            }
        });

        /*
            皮肤被点击事件： 长按，进入编辑状态， 如果>3个皮肤的时候
         */
        holder.imgDo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With three or fewer entries, positions 0, 1 and the add tile are all
                // undeletable, so edit mode would offer nothing to remove.
                if (mParent.mInfos.size() > 3) {
                    setEdit(!edit);
                }
                return true;
            }
        });

        /*
            删除皮肤
         */
        holder.imgRemove.setTag(position);
        holder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = Integer.valueOf(v.getTag().toString());
                // The position is an index into mParent.mInfos; the activity does the actual
                // removal.
                mParent.removeSkin(pos);
            }
        });

        return convertView;
    }

    /**
     * Caches the four buttons of a cell so a recycled view skips findViewById.
     */
    private class viewHolder {
        private ImageButton imgIcon;
        private ImageButton imgChoice;
        private ImageButton imgDo;
        private ImageButton imgRemove;
    }
}
