/*
 * Shows download rows with file name, URL, progress and one action button whose meaning follows
 * the item's state. For each item it keeps maps to the views currently showing it. Other code can
 * read these maps through the getters to update progress in place without rebinding the list.
 * getView keeps the maps in step with row recycling.
 */
package com.valrodex.model.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrodex.model.item.DownloadItem;
import com.valrodex.utils.DownloadOpenFile;
import com.valrodex.utils.IOUtils;
import com.valrodex.utils.ToastUtil;
import com.valrodex.wukong.R;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** 下载列表 */
public class DownloadListAdapter extends BaseAdapter {
	private Context mContext;
	// list of downloads
	private List<DownloadItem> mDownloads;
	// views of each download, for progress updates
	private Map<DownloadItem, TextView> mProgressMap;
	private Map<DownloadItem, ProgressBar> mBarMap;
	private Map<DownloadItem, Button> mButtonMap;

	public DownloadListAdapter(Context context, List<DownloadItem> downloads) {
		this.mContext = context;
		this.mDownloads = downloads;
		mProgressMap = new Hashtable<DownloadItem, TextView>();
		mBarMap = new Hashtable<DownloadItem, ProgressBar>();
		mButtonMap = new Hashtable<DownloadItem, Button>();
	}

	/**
	 * Each getter returns the adapter's own map, not a copy, so callers see every later change
	 * made by getView.
	 */
	public Map<DownloadItem, TextView> getProgressMap() {
		return mProgressMap;
	}

	public Map<DownloadItem, ProgressBar> getBarMap() {
		return mBarMap;
	}

	public Map<DownloadItem, Button> getButtonMap() {
		return mButtonMap;
	}

	@Override
	public int getCount() {
		return mDownloads.size();
	}

	@Override
	public Object getItem(int position) {
		return mDownloads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Recycled rows are reused, but their child views are looked up again on every bind
		// because no holder is kept.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.download_row, null);
		}
		final DownloadItem downloadItem = mDownloads.get(position);
		TextView fileName = (TextView) row
				.findViewById(R.id.DownloadRow_FileName);
		TextView fileUrl = (TextView) row.findViewById(R.id.DownloadRow_Url);
		final TextView progressText = (TextView) row
				.findViewById(R.id.DownloadRow_Downloaded_Size);
		final ProgressBar progressBar = (ProgressBar) row
				.findViewById(R.id.DownloadRow_ProgressBar);
		final Button stopButton = (Button) row
				.findViewById(R.id.DownloadRow_StopBtn);

		fileName.setText(downloadItem.getFileName());
		fileUrl.setText(downloadItem.getUrl());

		progressBar.setIndeterminate(false);
		// Progress is treated as a percentage out of 100. The aborted check comes first, so an
		// item that is both aborted and finished shows as stopped.
		progressBar.setMax(100);
		if (downloadItem.isAborted()) {
			stopButton.setText(R.string.Download_ReDownload);
			progressBar.setVisibility(View.GONE);
			progressText.setText(R.string.Download_Stopped);
		} else if (downloadItem.isFinished()) {
			stopButton.setText(R.string.Commons_Open);
			progressBar.setVisibility(View.GONE);
			progressText.setText(R.string.Download_Finished);
		} else {
			stopButton.setText(R.string.Commons_Stop);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(downloadItem.getProgress());
			progressText.setText(downloadItem.getProgress() + "%");
		}

		// 停止或暂停按钮监听事件
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final DownloadItem item = downloadItem;
				if (item.isAborted()) {
					// The row is switched to its running look before reDownload is called.
					stopButton.setText(R.string.Commons_Stop);
					progressText.setText("0%");
					progressBar.setVisibility(View.VISIBLE);
					item.reDownload(item.getUrl());
					ToastUtil.showToast(mContext,
							mContext.getString(R.string.Download_ReStart), 2500);
				} else if (item.isFinished()) {
					// The file is expected in the download folder under the item's file name; the
					// intent built for that path is started straight away.
					String filePath = new File(
							IOUtils.getDownloadFolder(mContext),
							item.getFileName()).getAbsolutePath();
					Intent intent = DownloadOpenFile.openFile(filePath);
					mContext.startActivity(intent);
				} else {
					item.abortDownload();
					// Only the bar is hidden here; the button text and status line change only
					// when the row is bound again.
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		// Point the maps at the views now showing this item, replacing any earlier entry and
		// dropping the entries of the item a recycled row showed before.
		mProgressMap.values().remove(progressText);
		// Collection.values().remove deletes at most one matching entry. This is enough here
		// because each view is removed before it is put again, so it sits under at most one item.
		mBarMap.values().remove(progressBar);
		mButtonMap.values().remove(stopButton);
		mProgressMap.put(downloadItem, progressText);
		mBarMap.put(downloadItem, progressBar);
		mButtonMap.put(downloadItem, stopButton);
		return row;
	}
}
