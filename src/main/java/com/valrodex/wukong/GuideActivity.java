/*
 * Shows a swipeable onboarding pager with one GuideFragment for each entry in IMAGES, animated by
 * GuideFragmentTransformer. A row of radio buttons in the layout serves as page indicators: they
 * are checked as pages are selected and hidden on the last page. Back presses are ignored while
 * the guide is shown.
 */
package com.valrodex.wukong;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.valrodex.wukong.display.fragment.GuideFragment;
import com.valrodex.wukong.display.fragment.GuideFragmentTransformer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private final String TAG = GuideActivity.class.getSimpleName();
    /**
     * Its length sets both the number of fragments and the number of indicator buttons read, so
     * layout_point_contain needs at least that many children.
     */
    public static final int[] IMAGES = { R.drawable.guide_page_0, R.drawable.guide_page_1, R.drawable.guide_page_2 };

    private ViewPager mViewPager;
    private List<GuideFragment> mArrFragment = new ArrayList<>();

    private LinearLayout mPointLayout;
    private RadioButton[] mPoints;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        int len = IMAGES.length;
        // Fragments are created once, up front; the adapter returns them by index.
        for (int i = 0; i < len; i++) {
            GuideFragment fragment = GuideFragment.newInstance(i);
            mArrFragment.add(fragment);
        }

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Zero animation ids remove the exit transition.
        overridePendingTransition(0, 0);
    }

    private void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.vp_guide);
        mViewPager.setPageTransformer(true, new GuideFragmentTransformer());
        ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        mPointLayout = (LinearLayout) findViewById(R.id.layout_point_contain);
        mPoints = new RadioButton[IMAGES.length];
        int len = IMAGES.length;
        for (int i = 0; i < len; i++) {
            // The indicators are the first IMAGES.length children of the container. A child that
            // is not a RadioButton throws ClassCastException.
            mPoints[i] = (RadioButton) mPointLayout.getChildAt(i);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
        // With three images, pages 0 and 1 show the indicators and page 2 hides them; INVISIBLE
        // keeps the space they take up.
        mPoints[position].setChecked(true);
        mPointLayout.setVisibility(position == IMAGES.length - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same pre-built instance for a position every time.
            return mArrFragment.get(position);
        }

        @Override
        public int getCount() {
            return mArrFragment.size();
        }

    }

    /**
     * The empty body, with no super call, swallows the back key on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
}
