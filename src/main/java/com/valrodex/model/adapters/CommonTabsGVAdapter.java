/*
 * Feeds a grid of bookmark tiles and can play a one-time "card" entrance animation. notify swaps
 * in a new list and works out the row count and the per-row angle from the column count. getView
 * then tilts each tile by its row and by its place within the row, and the tiles rotate back to
 * flat. An edit mode, switched by updateDelState, shows delete badges on the tiles that are
 * allowed to be deleted. Deleting a tile asks MainActivity to rebuild the grid.
 */
package com.valrodex.model.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrodex.model.item.BookmarkItem;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.R;
import com.valrodex.wukong.activity.MainActivity;

import java.util.List;

/** 网格列表 */
public class CommonTabsGVAdapter extends BaseAdapter {

	private MainActivity mActivity;
	/** 数据源 */
	private List<BookmarkItem> tabsList;
	private LayoutInflater mInflater;
	/** Item布局文件 */
	private int resId;
	/** 删除状态 */
	private boolean delState = false;
	/** 初次装载 */
	private boolean firstBuild = true;
	/** 卡片效果 */
	private int row, rorate, column;
	/** 每个Item的中心值 */
	private float mCenterX;

	// 构造方法
	public CommonTabsGVAdapter(Context context, int resId,
			List<BookmarkItem> tabsList) {
		// The context must be a MainActivity, or this cast throws; it is needed for deleting
		// records and rebuilding the grid.
		this.mActivity = (MainActivity) context;
		this.tabsList = tabsList;
		this.resId = resId;
		mInflater = LayoutInflater.from(context);
		// The pivot is half the tile width in pixels; it is passed to both centre arguments of the
		// rotation.
		this.mCenterX = context.getResources().getDimension(
				R.dimen.gridview_item_width) / 2;
	}

	/** 产生卡片效果 */
	public void setFirstBuild(boolean firstBuild) {
		this.firstBuild = firstBuild;
	}

	/** 更新数据 */
	public void notify(List<BookmarkItem> list, int col) {
		this.tabsList = list;
		this.notifyDataSetChanged();
		// column, row and rorate are set only after notifyDataSetChanged. The division needs col >
		// 0 and a non-empty list, since an empty list leaves row at 0.
		this.column = col;
		this.row = getCount() / col;
		// row is count / col rounded up, and rorate spreads 90 degrees over the rows. For example,
		// 14 items in 4 columns give 3 + 1 = 4 rows and rorate 90 / 4 = 22.
		if (getCount() % col > 0) {
			this.row += 1;
		}
		this.rorate = 90 / row;
	}

	// 卡片效果: Rotation
	private void applyRotation(View view, float start, float end,
			boolean flag_x, int count) {
		AnimationSet animSet = new AnimationSet(true);
		// 旋转
		Rotate3dAnimation rotation = new Rotate3dAnimation(flag_x, start, end,
				mCenterX, mCenterX, 0.0f, false);
		rotation.setDuration(1000);
		rotation.setFillAfter(true);
		// count is the row index, so each row starts 50 ms after the one above it, and its fade
		// starts 110 ms after. For row 2 that is 100 ms and 220 ms.
		rotation.setStartOffset(count * 50);// 依次出现

		Animation animationAlpha = new AlphaAnimation(0, 1);
		animationAlpha.setDuration(450);
		animationAlpha.setStartOffset(count * 110);// 依次出现

		animSet.addAnimation(rotation);
		animSet.addAnimation(animationAlpha);

		// 开始动画
		view.startAnimation(animSet);
	}

	@Override
	public int getCount() {
		return tabsList.size();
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
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(resId, null);
			holder.icon = (ImageView) view
					.findViewById(R.id.firstpage_gv_item_iv);
			holder.title = (TextView) view
					.findViewById(R.id.firstpage_gv_item_tv);
			holder.delete = (ImageView) view
					.findViewById(R.id.firstpage_gv_item_delete);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.title.setText(tabsList.get(position).getTitle());
		holder.icon.setImageLevel(tabsList.get(position).getLocalFavicon());
		holder.icon.setTag(tabsList.get(position));

		// 首页默认为不能删除，编辑状态下，其余可以删除
		if (position > 12 && position != getCount() - 1 && delState) {
			holder.delete.setVisibility(View.VISIBLE);
			holder.delete.setTag(Long.valueOf(tabsList.get(position).getId()));
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookmarksProviderWrapper.deleteRecord(mActivity, -1, Long
							.valueOf(v.getTag().toString()).longValue());
					mActivity.buildCommonTabsList();
					// 如果只有14个，则退出编辑状态
					if (getCount() == 14) {
						delState = false;
					}
				}
			});
		} else {
			holder.delete.setVisibility(View.GONE);
		}

		// 卡片效果
		if (firstBuild) {
			// 每行4个 && 角度90
			if (column == 4) {
				// Only one position in the loop matches. The two outer tiles tilt about one axis
				// with opposite signs, and the middle tiles use the other axis. For rorate 22 and
				// row 2, tile 8 starts at 44 and tile 11 starts at -44.
				for (int i = 0; i < row; i++) {
					if (position == i * 4 + 0) {
						applyRotation(view, rorate * i, 0, true, i);
					} else if (position == i * 4 + 1) {
						applyRotation(view, rorate * i, 0, false, i);
					} else if (position == i * 4 + 2) {
						applyRotation(view, rorate * i, 0, false, i);
					} else if (position == i * 4 + 3) {
						applyRotation(view, -rorate * i, 0, true, i);
					}
				}
			}
			// 每行5个 && 角度90
			else if (column == 5) {
				for (int i = 0; i < row; i++) {
					// Integer division sets how much smaller the angle is toward the edges. For
					// rorate 30 and row 2, rorate_h is 20, so tiles 10 to 14 start at 20, 40, 60,
					// -40 and -20.
					int rorate_h = rorate * i / 3;
					if (position == i * 5 + 0) {
						applyRotation(view, rorate * i - rorate_h * 2, 0, true,
								i);
					} else if (position == i * 5 + 1) {
						applyRotation(view, rorate * i - rorate_h, 0, true, i);
					} else if (position == i * 5 + 2) {
						applyRotation(view, rorate * i, 0, false, i);
					} else if (position == i * 5 + 3) {
						applyRotation(view, -(rorate * i - rorate_h), 0, true,
								i);
					} else if (position == i * 5 + 4) {
						applyRotation(view, -(rorate * i - rorate_h * 2), 0,
								true, i);
					}
				}
			}
			// 每行6个 && 角度90
			else if (column == 6) {
				for (int i = 0; i < row; i++) {
					// The same edge reduction with a divisor of 5; the two middle tiles both take
					// the full row angle.
					int rorate_h = rorate * i / 5;
					if (position == i * 6 + 0) {
						applyRotation(view, rorate * i - rorate_h * 2, 0, true,
								i);
					} else if (position == i * 6 + 1) {
						applyRotation(view, rorate * i - rorate_h, 0, true, i);
					} else if (position == i * 6 + 2) {
						applyRotation(view, rorate * i, 0, false, i);
					} else if (position == i * 6 + 3) {
						applyRotation(view, rorate * i, 0, false, i);
					} else if (position == i * 6 + 4) {
						applyRotation(view, -(rorate * i - rorate_h), 0, true, i);
					} else if (position == i * 6 + 5) {
						applyRotation(view, -(rorate * i - rorate_h * 2), 0,
								true, i);
					}
				}
			}
		}
		return view;
	}

	/** 更新删除状态 */
	public void updateDelState(boolean flag) {
		this.delState = flag;
		// The refresh re-runs getView so the badges appear or disappear.
		notifyDataSetChanged();
	}

	/** 获取删除状态 */
	public boolean getDelState() {
		return delState;
	}

	// 缓存Item布局控件
	class ViewHolder {
		ImageView icon;
		TextView title;
		ImageView delete;
	}

}
