package com.valrodex.wukong.display.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrodex.wukong.R;

public class GuideFragmentTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        View viewTranslate = page.findViewById(R.id.iv_guide_pic);

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.

        } else if (position > 1) { // (1,+Infinity]
            // This page is way off-screen to the right.

        } else if (position <= 1) { // [-1,1]
            // The image moves opposite to the swipe at half the page width, giving parallax. For
            // example, position 0.5 and width 1080 gives -270.
            viewTranslate.setTranslationX(-position * pageWidth * 0.5f);
        }

    }
}
