/*
 * A popup shows a grid of search engines for one category. resetEngineByMark reads that category's
 * titles, links and icons from nested array resources and binds them through SearchEngineAdapter.
 * setEngineByIndex saves the chosen index under the category's preference key and sends the
 * engine's icon and link to MainActivity. setEngineByIndex reads the arrays filled by
 * resetEngineByMark, so that must run first. The one-argument constructor leaves the grid, context
 * and activity unset.
 */
package com.valrodex.wukong.uihelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.adapter.SearchEngineAdapter;
import com.valrodex.wukong.controllers.Controller;

import java.util.ArrayList;
import java.util.List;

public class DialogEngineSel extends PopupWindow {
	private View contentView;
	private GridView mGridView;
	private MainActivity mActivity;
	private Context mContext;

	private String[] mTitles;
	private String[] mLinks;
	private List<Integer> mIcons;

	public DialogEngineSel(Context context) {
		super(context);
	}

	/**
	 * The view must contain the engine grid, and the context must be a MainActivity because it is
	 * cast here.
	 */
	public DialogEngineSel(Context context, View view, int width, int height) {
		super(view, width, height);
		this.mContext = context;
		this.contentView = view;
		if(mActivity == null){
			mActivity = (MainActivity) mContext;
		}
		mGridView = (GridView) contentView.findViewById(R.id.mainpage_engine_gridview);
	}

	public void resetEngineByMark(int mark){
		// Each top-level array holds one resource id per category, and mark selects which
		// per-category title, icon and link arrays are loaded.
		TypedArray arrTypeTitle = mContext.getResources().obtainTypedArray(R.array.engine_pages_title);
		TypedArray arrTypeIcon = mContext.getResources().obtainTypedArray(R.array.engine_pages_icon);
		TypedArray arrTypeLink = mContext.getResources().obtainTypedArray(R.array.engine_pages_link);

		mTitles = mContext.getResources().getStringArray(arrTypeTitle.getResourceId(mark, -1));
		mLinks = mContext.getResources().getStringArray(arrTypeLink.getResourceId(mark, -1));

		TypedArray arrPageIcons = mContext.getResources().obtainTypedArray(arrTypeIcon.getResourceId(mark, -1));
		mIcons = new ArrayList<Integer>();
		// The number of icons follows the title count, so each category's icon array needs at
		// least that many entries.
		for(int i = 0; i < mTitles.length; i++) {
			mIcons.add(Integer.valueOf(arrPageIcons.getResourceId(i, -1)));
		}
		SearchEngineAdapter adapter = new SearchEngineAdapter(mContext, mTitles, mIcons, this, mark);
		mGridView.setAdapter(adapter);
		// The typed arrays are recycled only after their values have been copied into the fields.
		arrPageIcons.recycle();
		arrTypeTitle.recycle();
		arrTypeIcon.recycle();
		arrTypeLink.recycle();
	}

	public void setEngineByIndex(int index, int page) {
		// Page 1 to 5 select the news, fiction, shopping, music and video keys; page 0 and any
		// other value keep the webpage key.
		String spfParam = "engine_webpage";
		switch(page) {
			case 1:
				spfParam = "engine_news";
				break;
			case 2:
				spfParam = "engine_fiction";
				break;
			case 3:
				spfParam = "engine_shopping";
				break;
			case 4:
				spfParam = "engine_music";
				break;
			case 5:
				spfParam = "engine_video";
				break;
		}
		Controller.getInstance().getBrowerSPF().saveShareRefInt(spfParam, index);
		// index must fall within the arrays last loaded by resetEngineByMark.
		mActivity.setEngineIconAndLink(mIcons.get(index), mLinks[index]);
	}

}
