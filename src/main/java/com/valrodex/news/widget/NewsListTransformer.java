/*
 * Scales and shifts the content view inside each ViewPager page as it scrolls. Pages fully off
 * screen sit at 85% size, and pages within one page width of centre grow linearly to full size at
 * position 0 while sliding half a page against the scroll.
 */
package com.valrodex.news.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrodex.wukong.R;

/**
 * ViewPager的PageTransformer
 * 
 * NewsList页面中动画
 * 
 * 
 */
public class NewsListTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;

	public void transformPage(View page, float position) {
		int pageWidth = page.getWidth();

		// Only the child with id transformer_content is scaled and moved; the page view itself is
		// left as is.
		final View viewTranslate = page
				.findViewById(R.id.transformer_content);

		if (position < -1) { // [-Infinity,-1)

			viewTranslate.setScaleX(MIN_SCALE);
			viewTranslate.setScaleY(MIN_SCALE);

		} else if (position <= 1) { // [-1,1]

			if (position < 0) // [-1,0)
			{
				// Both branches equal 1 - 0.15 * |position|, so at position -0.5 the factor is 1 -
				// 0.075 = 0.925.
				float scaleFactor = 1 + (1 - MIN_SCALE) * position;
				viewTranslate.setScaleX(scaleFactor);
				viewTranslate.setScaleY(scaleFactor);
			} else // [0,1]
			{
				float scaleFactor = 1 - (1 - MIN_SCALE) * position;
				viewTranslate.setScaleX(scaleFactor);
				viewTranslate.setScaleY(scaleFactor);
			}
			viewTranslate.setTranslationX(-position * 0.5f * pageWidth);

		} else { // (1,+Infinity]

			viewTranslate.setScaleX(MIN_SCALE);
			viewTranslate.setScaleY(MIN_SCALE);

		}
	}

}
