/*
 * Builds the pages of the bottom menu, each a grid whose titles and icons come from nested
 * resource arrays indexed by page number. Item ids come from Constant.SYSMENU_IDS for the same
 * page. A click reads the item's string id from the tag on its icon view, hides the menu, and
 * after 300 ms dispatches that id to a MainActivity action. The context must be a MainActivity.
 */
package com.valrodex.wukong.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrodex.wukong.AboutUsActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class MenuPagesAdapter extends PagerAdapter {

    /**
     * Page views in position order; the resource arrays and Constant.SYSMENU_IDS are indexed by
     * the same positions.
     */
    private List<View> mViewList;
    private Context mContext;
    private MainActivity mActivity;

    public MenuPagesAdapter(Context context, List<View> viewList) {
        this.mViewList = viewList;
        this.mContext = context;
        if (mActivity == null) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(mViewList.get(position));
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public Object instantiateItem(View view, final int position) {

        // Only positions 0 to 2 add their view to the pager, always at child index 0; higher
        // positions are returned without being attached.
        if (position < 3) {
            ((ViewPager) view).addView(mViewList.get(position % 3), 0);
        }

        // 图标显示相关
        // typeArray里面（title和icon）顺序一致
        TypedArray arrTypeTitle = mContext.getResources().obtainTypedArray(R.array.bottommenu_pages_title);
        TypedArray arrTypeIcon = mContext.getResources().obtainTypedArray(R.array.bottommenu_pages_icon);
        // Two-level lookup: for page 1, entry 1 of the top-level title array gives the resource id
        // of that page's string array, which is then loaded. A missing entry yields -1.
        String[] arrTitle = mContext.getResources().getStringArray(arrTypeTitle.getResourceId(position,-1));
        String[] ids = Constant.SYSMENU_IDS[position];
        TypedArray arrPageIcons = mContext.getResources().obtainTypedArray(arrTypeIcon.getResourceId(position,-1));

        // One icon is collected per title, so the title count sets the item count. A page icon
        // array shorter than its titles yields -1 ids.
        List<Integer> arrIcon = new ArrayList<Integer>();
        for (int i = 0; i < arrTitle.length; i++) {
            arrIcon.add(arrPageIcons.getResourceId(i, -1));
        }
        MenuPagesItemAdapter adapter = new MenuPagesItemAdapter(mContext,arrTitle,arrIcon,ids,position);
        GridView gv = (GridView)view.findViewById(R.id.bottom_menu_page_gridview);
        gv.setAdapter(adapter);
        // 点击事件
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView img = (ImageView)view.findViewById(R.id.bottom_menu_icon);
                String clickId = img.getTag().toString();
                clickEvent(clickId);
            }
        });
        // The TypedArrays are recycled only after every read above has finished.
        arrPageIcons.recycle();
        arrTypeTitle.recycle();
        arrTypeIcon.recycle();
        return mViewList.get(position);
    }
    /**
     * Hides the menu first and delays the action by 300 ms. An id that matches no branch only
     * hides the menu.
     */
    public void clickEvent(final String id) {
        // 隐藏底部菜单
        mActivity.unDisplayBottomMenu();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (id.equals("addfav")) {// 添加收藏
                    mActivity.resMenuAddFav();
                } else if (id.equals("favhis")) {// 收藏历史
                    mActivity.resMenuFavHis();
                } else if (id.equals("refresh")) {// 刷新
                    mActivity.resMenuRefresh();
                } else if (id.equals("night-mode")) {// 夜间模式
                    mActivity.resMenuNightMode();
                } else if (id.equals("share")) {// 分享
                    mActivity.resMenuShare();
                } else if (id.equals("fullscreen")) {// 全屏
                    mActivity.resMenuFullscreen();
                } else if (id.equals("new-tab")) {
                    // 新窗口
                    mActivity.resMenuNewTab();
                } else if (id.equals("exit")) {// 退出
                    mActivity.resMenuExit();
                } else if (id.equals("setting")) {
                    // 设置
                    mActivity.resMenuSetting();
                } else if (id.equals("fontsize")) {
                    // 字体大小
                    mActivity.resMenuFontsize();
                } else if (id.equals("nopicture")) {
                    // 无图模式
                    mActivity.resMenuNoPic();
                } else if (id.equals("nomark")) {
                    // 广告拦截
                    mActivity.resMenuNoMark();
                } else if (id.equals("brightness")) {
                    // 亮度调节
                    mActivity.resMenuBrightness();
                } else if (id.equals("turnscreen")) {
                    // 锁定屏幕
                    mActivity.resMenuTurnScreen();
                } else if (id.equals("skin")) {
                    // 皮肤
                    mActivity.resMenuSkin();
                } else if (id.equals("download")) {
                    // 下载
                    mActivity.resMenuDownload();
                } else if (id.equals("find")) {
                    // 查找
                    mActivity.resMenuFind();
                } else if (id.equals("screenshot")) {
                    // 截图
                    mActivity.resMenuScreeshot();
                } else if (id.equals("ercode")) {
                    // 二维码
                    mActivity.resMenuErcode();
                } else if (id.equals("check-update")) {
                    // 检测更新
                    mActivity.resMenuCheckUpdate();
                } else if (id.equals("feedback")) {
                    // 意见反馈
                    mActivity.resMenuFeedback();
                } else if (id.equals("aboutus")) {
                    // 关于我们
                    Intent intent = new Intent(mActivity, AboutUsActivity.class);
                    // The about screen is started here directly rather than through a MainActivity
                    // action.
                    mActivity.startActivity(intent);
                }
            }
        }, 300);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own views, as returned from instantiateItem.
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores what it receives.
        return null;
    }

    @Override
    public void startUpdate(View container) {

    }

}
