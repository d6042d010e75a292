/*
 * Shows open browser tabs as a swipe-to-dismiss list whose rows read the Controller's web view
 * list and screenshot list by position. Tapping a row makes that web view current and closes the
 * tab list. Swiping a row or tapping its remove icon calls removeTabByPosition, which removes the
 * entry from both lists and adjusts the current index. The context must be a MainActivity.
 */
package com.valrodex.wukong.uihelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.components.SwipeDismissListView;
import com.valrodex.wukong.controllers.Controller;

import java.util.List;

public class HelpMoreTabs {

	private MainActivity mActivity;

	private SwipeDismissListView mListView;
	private ListViewAdapter mAdapter;

	public HelpMoreTabs(Context context, int width, int height) {
		mActivity = (MainActivity) context;
		buildComponents();
	}

	private void buildComponents() {
		mListView = new SwipeDismissListView(mActivity);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		mListView.setLayoutParams(lp);
		// A cache hint of 0 makes scrolling draw with a transparent background, and the empty
		// BitmapDrawable selector draws no press highlight.
		mListView.setCacheColorHint(0);
		mListView.setSelector(new BitmapDrawable());

		mAdapter = new ListViewAdapter();
		mListView.setAdapter(mAdapter);

		// The Controller keeps this list view so other code can reach it.
		Controller.getInstance().setScanListView(mListView);
		AdapterView.OnItemClickListener itemClickEvent = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row position is used directly as the index into the web view list.
				Controller.getInstance()
						.setCurrentWebView(
								Controller.getInstance().getWebViews().get(position));
				Controller.getInstance().setCurrentWVIndex(position);

				mActivity.onSelectedTab();
				mActivity.responseScanTabs(false, true);
			}
		};
		mListView.setOnItemClickListener(itemClickEvent);
		mListView
				.setOnDismissCallback(new SwipeDismissListView.OnDismissCallback() {

					@Override
					public void onDismiss(int dismissPosition) {
						removeTabByPosition(dismissPosition);
					}
				});
	}

	/* 关闭 */
	public void removeTabByPosition(int dismissPosition) {
		// 关掉删除
		List<CustomWebView> webViews = Controller.getInstance().getWebViews();
		int currentPosition = Controller.getInstance().getCurrentWVIndex();

		// 去掉截图
		Controller.getInstance().getTakeScreens().remove(dismissPosition);
		// 判断移除的是否为选中的
		if (dismissPosition < currentPosition) {
			webViews.remove(dismissPosition);
			Controller.getInstance().setCurrentWVIndex(currentPosition - 1);
		} else if (dismissPosition > currentPosition) {
			webViews.remove(dismissPosition);
		} else if (dismissPosition == currentPosition) {
			webViews.remove(currentPosition);
			// When the last tab closes, a new web view is created, the screenshots are prepared
			// again and the tab list is dismissed.
			if (webViews.size() == 0) {
				mActivity.onCreateWebview(null);
				mActivity.prepareScreenShots();
				mActivity.responseScanTabs(false, true);
			} else {
				// The same index now points at the next tab. If the removed tab was last, the
				// index steps back; for example, with 3 tabs and current 2 removed, the index
				// becomes 1.
				if (dismissPosition == webViews.size()) { // 如果是最后一个
					dismissPosition--;
				}
				Controller.getInstance().setCurrentWVIndex(dismissPosition);
				Controller.getInstance().setCurrentWebView(
						webViews.get(dismissPosition));
				mActivity.onSelectedTab();
			}
		}

		mAdapter.notifyDataSetChanged();

	}

	/* 重绘列表 */
	public void reloadList() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 标签列表适配器
	 */
	private class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The row count is the number of web views; getItem and getItemId are not used to look
			// up rows.
			return Controller.getInstance().getWebViews().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			// A recycled row reuses its holder, so the lookups run only once per inflated row.
			viewHolder holder;
			if (cv == null) {
				holder = new viewHolder();
				cv = mActivity.getLayoutInflater().inflate(
						R.layout.scantabs_lv_item, null);
				holder.bg = (LinearLayout) cv
						.findViewById(R.id.scantabs_lv_item_bg);
				holder.icon = (ImageView) cv
						.findViewById(R.id.scantabs_lv_item_icon);
				holder.iconbg = (ImageView) cv
						.findViewById(R.id.scantabs_lv_item_iconbg);
				holder.title = (TextView) cv
						.findViewById(R.id.scantabs_lv_item_title);
				holder.remove = (ImageView) cv
						.findViewById(R.id.scantabs_lv_item_remove);
				cv.setTag(holder);
			} else {
				holder = (viewHolder) cv.getTag();
			}

			CustomWebView webView = Controller.getInstance().getWebViews()
					.get(position);

			// Shows the page title when the web view reports isShow, and a default label
			// otherwise.
			holder.title
					.setText(webView.isShow()
							? webView.getTitle()
							: mActivity
									.getString(R.string.scantab_item_defaulttext));
			Bitmap bitmap = Controller.getInstance().getTakeScreens()
					.get(position);
			holder.icon.setImageBitmap(bitmap);
			// The position is stored as the tag, and the listener is set again on every bind, so a
			// recycled row removes its current position.
			holder.remove.setTag(position);
			holder.remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removeTabByPosition(Integer.valueOf(view.getTag()
							.toString()));
				}
			});
			
			holder.iconbg.setImageBitmap(Controller.getInstance().getDefaultskin());
			return cv;
		}

		private class viewHolder {
			private LinearLayout bg;
			private ImageView icon;
			private ImageView iconbg;
			private TextView title;
			private ImageView remove;
		}
	}
}
