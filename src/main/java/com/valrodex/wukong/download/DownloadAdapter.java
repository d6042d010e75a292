/*
 * Binds a list of DownloadItem objects to rows and records, for each item, the title, finished,
 * speed and progress views of the row that now shows it. This lets DownloadActivity update one row
 * without rebinding. Edit mode shows checkboxes and collects ticked items in the activity's
 * mDeleteTasks. Outside edit mode, a tap opens a finished file or toggles pause. The context must
 * be a DownloadActivity, since setEdit and the row listeners cast it to reach mDeleteTasks and
 * responseEdit.
 */
package com.valrodex.wukong.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrodex.wukong.R;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.utils.DownloadOpenFile;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DownloadAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Kept as given, not copied.
	 */
	private List<DownloadItem> mDownloadItems;

	/**
	 * Entries are set in getView; each holds the views from the last bind of that item, and a
	 * recycled row's views leave the item it showed before. Hashtable rejects null keys and values.
	 */
	private Map<DownloadItem, TextView> mDownloadTitle;
	private Map<DownloadItem, TextView> mDownloadFinished;
	private Map<DownloadItem, TextView> mDownloadSpeed;
	private Map<DownloadItem, ProgressBar> mDownloadProgress;
	private Map<DownloadItem, Button> mDownloadPause;

	/**
	 * True while rows show checkboxes for multi-select.
	 */
	private boolean edit;

	public boolean isEdit() {
		return edit;
	}

	/**
	 * notifyDataSetChanged rebinds the rows so their checkboxes appear or hide. Every call, even
	 * one with an unchanged value, replaces mDeleteTasks with an empty list and then lets
	 * responseEdit update the activity's bars.
	 */
	public void setEdit(boolean edit) {
		this.edit = edit;
		notifyDataSetChanged();
		
		((DownloadActivity)mContext).mDeleteTasks = new ArrayList<DownloadItem>();
		((DownloadActivity)mContext).responseEdit();
	}

	public DownloadAdapter(Context context, List<DownloadItem> downloadItems) {
		super();

		this.mContext = context;
		this.mDownloadItems = downloadItems;

		mDownloadTitle = new Hashtable<DownloadItem, TextView>();
		mDownloadFinished = new Hashtable<DownloadItem, TextView>();
		mDownloadSpeed = new Hashtable<DownloadItem, TextView>();
		mDownloadProgress = new Hashtable<DownloadItem, ProgressBar>();
		mDownloadPause = new Hashtable<DownloadItem, Button>();
	}

	public Map<DownloadItem, TextView> getDownloadTitle() {
		return mDownloadTitle;
	}

	public Map<DownloadItem, TextView> getDownloadFinished() {
		return mDownloadFinished;
	}

	public Map<DownloadItem, TextView> getDownloadSpeed() {
		return mDownloadSpeed;
	}

	public Map<DownloadItem, ProgressBar> getDownloadProgress() {
		return mDownloadProgress;
	}

	public Map<DownloadItem, Button> getDownloadPause() {
		return mDownloadPause;
	}

	@Override
	public int getCount() {
		return mDownloadItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mDownloadItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an item's id shifts when items before it are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so a non-null convertView still holds the content and listeners of
		// another item; every view below is rebound and both listeners are set again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.download_listview_item, null);
		}

		final LinearLayout content = (LinearLayout) convertView.findViewById(R.id.download_item_content);
		final TextView title = (TextView) convertView.findViewById(R.id.download_item_title);
		final TextView speed = (TextView) convertView.findViewById(R.id.download_item_speed);
		final TextView finished = (TextView) convertView.findViewById(R.id.download_item_finished);
		final ImageView icon = (ImageView) convertView.findViewById(R.id.download_item_icon);
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.download_item_checkbox);
		final ProgressBar progressbar = (ProgressBar) convertView.findViewById(R.id.download_item_progressbar);

		final DownloadItem item = mDownloadItems.get(position);
		final DownloadInfo downloadInfo = item.mDownloadInfo;

		// 正在下载
		title.setText(downloadInfo.getFilename());
		finished.setText(downloadInfo.getFinished());
		speed.setText(downloadInfo.getSpeed());
		progressbar.setProgress(downloadInfo.getProgress());

		// The views of a recycled row may still be mapped under the item that row showed before.
		// Removing them by value first means a later update for that old item finds no view
		// instead of overwriting this row. As a result, each view maps to at most one item.
		mDownloadTitle.values().remove(title);
		mDownloadFinished.values().remove(finished);
		mDownloadSpeed.values().remove(speed);
		mDownloadProgress.values().remove(progressbar);
		mDownloadTitle.put(item, title);
		mDownloadFinished.put(item, finished);
		mDownloadSpeed.put(item, speed);
		mDownloadProgress.put(item, progressbar);

		// In edit mode the checkbox slides in, and the content gets one animation now and the
		// reverse one 200 ms later, the length of the first.
		if (edit) {
			check.setAnimation(CommonUtil.setTranslateAnim(-1f, 0, 0, 0, 300));
			check.setVisibility(View.VISIBLE);
			// A recycled row shows the tick of the item it now holds.
			check.setChecked(((DownloadActivity) mContext).mDeleteTasks.contains(item));
			content.setAnimation(CommonUtil.setTranslateAnim(0, 0.1f, 0, 0, 200));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					content.setAnimation(CommonUtil.setTranslateAnim(0.1f, 0, 0, 0, 200));

				}
			}, 200);
		} else {
			check.setAnimation(CommonUtil.setTranslateAnim(0, -1f, 0, 0, 300));
			check.setVisibility(View.GONE);
			// Unticked so that a row reused after edit mode shows no leftover tick.
			check.setChecked(false);
			content.setAnimation(CommonUtil.setTranslateAnim(0.1f, 0, 0, 0, 300));
		}

		setIcon(icon, item.mDownloadInfo);

		// The position is stored again on each bind, and both listeners read it back from the view
		// they receive.
		convertView.setTag(position);

		// A long press outside edit mode starts it with this item ticked. setEdit(true) empties
		// mDeleteTasks, so the add must come after it or the item would be lost. A long press
		// inside edit mode leaves it.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				int p = Integer.valueOf(v.getTag().toString());
				if (!edit) {
					((CheckBox) v.findViewById(R.id.download_item_checkbox)).setChecked(true);

					setEdit(true);
					((DownloadActivity) mContext).mDeleteTasks.add(mDownloadItems.get(p));
				} else {
					setEdit(false);
				}
				return true;
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int pos = Integer.valueOf(v.getTag().toString());
				DownloadItem current = mDownloadItems.get(pos);

				// The box is toggled and then its new state is read, so mDeleteTasks matches the
				// tick the row shows.
				if (edit) {
					CheckBox checker = (CheckBox) v.findViewById(R.id.download_item_checkbox);
					checker.setChecked(!checker.isChecked());
					
					if (checker.isChecked())
						((DownloadActivity) mContext).mDeleteTasks.add(current);
					else
						((DownloadActivity) mContext).mDeleteTasks.remove(current);

				} else {
					// A finished item is recognised when its speed text equals the
					// download_topbartext_ed string, ignoring case. If opening the file throws, a
					// toast is shown instead.
					if (current.mDownloadInfo.getSpeed()
							.equalsIgnoreCase(mContext.getString(R.string.download_topbartext_ed))) {
						try {
							DownloadOpenFile.openFile(mContext, current.mDownloadInfo.getLocalpath());
						} catch (Exception e) {
							CommonUtil.showToast(mContext, "文件不存在，请重新下载.", 2000);
						}
					} else {
						// The speed text changes at once, so the row shows the new state before
						// the next progress event. The speed map has an entry for this item
						// because this bind stored one.
						if (!current.mDownloadInfo.isPause()) {
							// 暂停
							current.pauseDownload();
							getDownloadSpeed().get(current).setText(
									mContext.getResources().getString(R.string.download_tvtext_pause));
						} else {
							// 继续
							current.resumeDownload();
							getDownloadSpeed().get(current).setText("0 B/S");
						}
					}

				}

			}
		});

		return convertView;
	}

	/**
	 * Picks an icon from the file name suffix; the match is case-sensitive, so ".APK" gets the
	 * generic file icon. An .apk at progress 100 shows the icon from the archive itself. With no
	 * info or no file name, the image is left as it was.
	 */
	private void setIcon(ImageView icon, DownloadInfo downloadInfo) {
		if (downloadInfo != null && downloadInfo.getFilename() != null) {
			if (downloadInfo.getFilename().endsWith(".apk")) {
				if (downloadInfo.getProgress() == 100) {
					icon.setImageDrawable(getApkIcon(downloadInfo.getLocalpath()));
				} else {
					icon.setImageBitmap(FileUtils.readBitmap(mContext, R.drawable.download_icon_apk));
				}
			} else if (downloadInfo.getFilename().endsWith(".mp4")) {
				icon.setImageBitmap(FileUtils.readBitmap(mContext, R.drawable.download_icon_movie));
			} else if (downloadInfo.getFilename().endsWith(".mp3")) {
				icon.setImageBitmap(FileUtils.readBitmap(mContext, R.drawable.download_icon_music));
			} else if (downloadInfo.getFilename().endsWith(".zip") || downloadInfo.getFilename().endsWith(".rar")) {
				icon.setImageBitmap(FileUtils.readBitmap(mContext, R.drawable.download_icon_zip));
			} else if (downloadInfo.getFilename().endsWith(".png") || downloadInfo.getFilename().endsWith(".jpg")) {
				icon.setImageBitmap(FileUtils.readBitmap(mContext, R.drawable.download_icon_picture));
			} else {
				icon.setImageBitmap(FileUtils.readBitmap(mContext, R.drawable.download_icon_file));
			}
		}
	}

	/**
	 * Reads package info from the archive file. Setting sourceDir and publicSourceDir to its path
	 * lets PackageManager load the icon from the archive file itself. Returns null if the file
	 * cannot be parsed, which clears the ImageView.
	 */
	private Drawable getApkIcon(String apkPath) {
		final PackageManager pm = mContext.getPackageManager();
		final PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			final ApplicationInfo appInfo = info.applicationInfo;
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;

			return pm.getApplicationIcon(appInfo);
		}

		return null;
	}

}
