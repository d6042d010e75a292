/*
 * Shows the download list held by Controller and lets the user pause, delete, clear or restart
 * tasks. Download events come in through onDownloadEvent and become Handler messages. On the main
 * thread, these messages update the row views that DownloadAdapter stored for each item, without
 * rebinding the whole list. Edit mode belongs to the adapter: its setEdit empties mDeleteTasks and
 * calls back responseEdit to swap the top-bar buttons and the view switcher. Delete, clear and
 * redownload change the controller list, the stored records through DownloadDao and the local
 * files, then rebuild the adapter through resumeDownloadList.
 */
package com.valrodex.wukong.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrodex.wukong.BaseActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.event.IDownloadEventsListener;
import com.valrodex.wukong.download.utils.DownloadDao;
import com.valrodex.wukong.download.utils.DownloadEventController;
import com.valrodex.wukong.utils.CommonUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载列表管理界面
 * 
 */
@SuppressLint("HandlerLeak")
public class DownloadActivity extends BaseActivity implements IDownloadEventsListener, View.OnClickListener {

	private ImageView mWallPaper;
	private ViewSwitcher mViewSwitcher;
	private ListView mListView;
	private Button mBtnClear;
	private Button mBtnDelete;
	private Button mBtnReDownload;
	private Button mBtnBack;
	private Button mBtnEdtFinished;
	private DeleteWarnDialog mDeleteWarnDialog;

	/**
	 * Used to drop stored records by task id; it is created before the posted RESETLIST message is
	 * handled.
	 */
	private DownloadDao mDownloadDao = null;
	private DownloadAdapter mAdapter;
	/**
	 * True when the confirm dialog was opened by the clear button and false for delete.
	 * deleteOrClearTasks and prepareUIAndShow read it to choose between the whole list and only
	 * the ticked items.
	 */
	private boolean isClear = false;

	/**
	 * Message codes that onDownloadEvent posts and mDownloadHandler switches on.
	 */
	private static final int HANDLE_DOWNLOAD_PROGRESS = 1;
	private static final int HANDLE_DOWNLOAD_PAUSE = 2;
	private static final int HANDLE_DOWNLOAD_FINISHED = 3;
	private static final int HANDLE_DOWNLOAD_RESETLIST = 0;

	/**
	 * Items ticked in edit mode. The adapter's setEdit replaces this list with an empty one on
	 * every mode change, so a selection lasts only one edit session.
	 */
	public List<DownloadItem> mDeleteTasks = new ArrayList<DownloadItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_layout);
		buildComponent();

		// The adapter is built only when the posted RESETLIST message is handled on the main
		// looper, after onCreate returns.
		DownloadEventController.getInstance().addDownloadListener(this);
		mDownloadHandler.sendEmptyMessage(HANDLE_DOWNLOAD_RESETLIST);
		mDownloadDao = new DownloadDao(this);
	}

	private void buildComponent() {
		mListView = (ListView) findViewById(R.id.downloading_listview);

		TextView tvTitle = (TextView) findViewById(R.id.common_topbar_title);
		tvTitle.setText(getString(R.string.download_topbar_title));

		mBtnBack = (Button) findViewById(R.id.common_topbar_cancel);
		mBtnEdtFinished = (Button) findViewById(R.id.common_topbar_confirm);
		// Shown here, but hidden again once resumeDownloadList calls setEdit(false), which runs
		// responseEdit.
		mBtnEdtFinished.setVisibility(View.VISIBLE);

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.download_viewswitcher);
		mBtnClear = (Button) findViewById(R.id.download_btn_clear);
		mBtnDelete = (Button) findViewById(R.id.download_btn_delete);
		mBtnReDownload = (Button) findViewById(R.id.download_btn_redownload);

		mBtnBack.setOnClickListener(this);
		mBtnEdtFinished.setOnClickListener(this);
		mBtnClear.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
		mBtnReDownload.setOnClickListener(this);

		// 设置背景
		mWallPaper = (ImageView) findViewById(R.id.mWallPaper);
		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());

		// 设置对话框
		mDeleteWarnDialog = new DeleteWarnDialog(this, R.style.StyleCommonDialogTheme);
	}

	/**
	 * Called by DownloadAdapter.setEdit after the mode changes. In edit mode the confirm button
	 * slides in and back slides out, and the reverse otherwise. The view switcher shows child 1 in
	 * edit mode and child 0 outside it.
	 */
	public void responseEdit() {

		if (mAdapter.isEdit()) {
			mBtnEdtFinished.setAnimation(CommonUtil.setTranslateAnim(1f, 0, 0, 0, 300));
			mBtnEdtFinished.setVisibility(View.VISIBLE);
			mBtnBack.setAnimation(CommonUtil.setTranslateAnim(0, -1f, 0, 0, 300));
			mBtnBack.setVisibility(View.INVISIBLE);
		} else {
			mBtnEdtFinished.setAnimation(CommonUtil.setTranslateAnim(0, 1f, 0, 0, 300));
			mBtnEdtFinished.setVisibility(View.INVISIBLE);
			mBtnBack.setAnimation(CommonUtil.setTranslateAnim(-1f, 0, 0, 0, 300));
			mBtnBack.setVisibility(View.VISIBLE);
		}

		mViewSwitcher.setDisplayedChild(mAdapter.isEdit() ? 1 : 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.common_topbar_cancel:
			// 退出
			finish();
			break;
		case R.id.common_topbar_confirm:
			// 编辑完成
			mAdapter.setEdit(false);
			break;
		case R.id.download_btn_clear:
			// 清空
			isClear = true;
			// Clearing needs no selection, only a non-empty list; with no downloads the dialog
			// does not open.
			if (Controller.getInstance().getDownloadList().size() > 0)
				mDeleteWarnDialog.prepareUIAndShow();
			break;
		case R.id.download_btn_redownload:
			// 重下
			redownloadTasks();
			break;
		case R.id.download_btn_delete:
			// 删除
			isClear = false;
			// Deleting acts only on ticked items, so an empty selection opens nothing.
			if(mDeleteTasks.size() > 0)
				mDeleteWarnDialog.prepareUIAndShow();
			break;
		// BE CAREFUL here... dialog

		case R.id.dialog_deletewarn_task:
			// 仅删除任务
			deleteOrClearTasks(false);
			break;
		case R.id.dialog_deletewarn_taskandfile:
			// 同时删除任务和文件
			deleteOrClearTasks(true);
			break;
		case R.id.dialog_deletewarn_cancel:
			// 取消按钮
			mDeleteWarnDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Works on a copy of the chosen list. When clearing, the source is the list returned by
	 * getDownloadList, and the loop removes from that list, so iterating it directly would throw
	 * ConcurrentModificationException. For each item, the download is removed, the record is
	 * dropped by task id, the file is deleted only when deleteFile is true, and the item leaves
	 * the list.
	 */
	private void deleteOrClearTasks(boolean deleteFile) {
		List<DownloadItem> deleteTasks = new ArrayList<DownloadItem>();
		deleteTasks.addAll(isClear ? Controller.getInstance().getDownloadList() : mDeleteTasks);

		for (DownloadItem downloadItem : deleteTasks) {
			downloadItem.removeDownload();
			mDownloadDao.removeById(downloadItem.mDownloadInfo.getTaskid());

			if (deleteFile) {
				File file = new File(downloadItem.mDownloadInfo.getLocalpath());
				if (file != null)
					file.delete();
			}
			Controller.getInstance().getDownloadList().remove(downloadItem);
		}

		// Rebuilding the adapter also calls setEdit(false), which leaves edit mode and empties
		// mDeleteTasks.
		resumeDownloadList();
		mDeleteWarnDialog.dismiss();
	}

	/**
	 * Restarts each ticked item from zero. The old task, record and file are removed. A new
	 * DownloadItem is made with the same path, file name, local path and task id but filedone 0,
	 * registered with the controller, and started. Errors from building the URL or from starting
	 * are only printed, so the loop goes on to the next item.
	 */
	private void redownloadTasks() {
		List<DownloadItem> deleteTasks = new ArrayList<DownloadItem>();
		deleteTasks.addAll(mDeleteTasks);

		for (DownloadItem downloadItem : deleteTasks) {
			downloadItem.removeDownload();
			mDownloadDao.removeById(downloadItem.mDownloadInfo.getTaskid());
			
			File file = new File(downloadItem.mDownloadInfo.getLocalpath());
			// The old file goes now, before the new download reuses the same path.
			file.delete();
			
			Controller.getInstance().getDownloadList().remove(downloadItem);
			
			DownloadInfo downloadInfo = new DownloadInfo();
			downloadInfo.setFiledone(0L);
			downloadInfo.setPath(downloadItem.mDownloadInfo.getPath());
			downloadInfo.setFilename(downloadItem.mDownloadInfo.getFilename());
			downloadInfo.setLocalpath(downloadItem.mDownloadInfo.getLocalpath());
			downloadInfo.setTaskid(downloadItem.mDownloadInfo.getTaskid());
			// If the path is not a valid URL, setUrl is skipped, and the item is still registered
			// and started.
			try {
				downloadInfo.setUrl(new URL(downloadInfo.getPath()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			DownloadItem newDownloadItem = new DownloadItem(this, downloadInfo);
			Controller.getInstance().addDownloadEvent(newDownloadItem);
			try {
				newDownloadItem.startDownload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		resumeDownloadList();
		mDeleteWarnDialog.dismiss();
	}

	/**
	 * Builds a new adapter over the list that getDownloadList returns, so the view maps of the
	 * previous adapter are dropped. setEdit(false) then empties the selection and resets the top
	 * bar through responseEdit.
	 */
	private void resumeDownloadList() {
		List<DownloadItem> downloadItems = Controller.getInstance().getDownloadList();
		mAdapter = new DownloadAdapter(this, downloadItems);

		mListView.setAdapter(mAdapter);
		mAdapter.setEdit(false);
	}

	/**
	 * Progress and finish events are forwarded with the DownloadItem as obj, so the view updates
	 * run in handleMessage on the main looper. RESETLIST rebuilds the list directly within this
	 * call. Pause, resume and remove change nothing on screen here.
	 */
	@Override
	public void onDownloadEvent(String action, Object object) {

		Message msg = Message.obtain();

		if (action.equals(DownloadItem.DOWNLOAD_PROGRESS)) {
			// 更新UI
			msg.what = HANDLE_DOWNLOAD_PROGRESS;
			msg.obj = object;
			mDownloadHandler.sendMessage(msg);

		} else if (action.equals(DownloadItem.DOWNLOAD_PAUSE) || action.equals(DownloadItem.DOWNLOAD_RESUME)) {
			// 同时暂停或者继续
			// NOTHING
		} else if (action.equals(DownloadItem.DOWNLOAD_FINISHED)) {
			msg.what = HANDLE_DOWNLOAD_FINISHED;
			msg.obj = object;
			mDownloadHandler.sendMessage(msg);
		} else if (action.equals(DownloadItem.DOWNLOAD_RESETLIST)) {
			resumeDownloadList();
		} else if (action.equals(DownloadItem.DOWNLOAD_REMOVE)) {
			// NOTHING
		}

	}

	/**
	 * Created while the activity is constructed, so it is tied to the looper of the thread that
	 * builds the activity, and every case below runs on that thread.
	 */
	private Handler mDownloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_DOWNLOAD_PROGRESS:
				DownloadItem item = (DownloadItem) msg.obj;
				DownloadInfo downloadInfo = item.mDownloadInfo;

				// Lookups use the DownloadItem instance that getView stored as the key.
				TextView tvTitle = mAdapter.getDownloadTitle().get(item);
				TextView tvFinished = mAdapter.getDownloadFinished().get(item);
				TextView tvSpeed = mAdapter.getDownloadSpeed().get(item);
				ProgressBar progressBar = mAdapter.getDownloadProgress().get(item);

				// Views exist only for items that a row still shows; for any other item the
				// lookups return null and the update is skipped.
				if (downloadInfo != null && tvTitle != null) {
					tvTitle.setText(downloadInfo.getFilename());
					tvFinished.setText(downloadInfo.getFinished());
					tvSpeed.setText(downloadInfo.getSpeed());
					progressBar.setProgress(downloadInfo.getProgress());
				}

				break;

			case HANDLE_DOWNLOAD_FINISHED:
				DownloadItem finishedItem = (DownloadItem) msg.obj;
				DownloadInfo finishedInfo = finishedItem.mDownloadInfo;

				TextView tvFinishedTitle = mAdapter.getDownloadTitle().get(finishedItem);
				TextView tvFinishedDone = mAdapter.getDownloadFinished().get(finishedItem);
				TextView tvFinishedSpeed = mAdapter.getDownloadSpeed().get(finishedItem);
				ProgressBar finishedProgressBar = mAdapter.getDownloadProgress().get(finishedItem);

				if (finishedInfo != null && tvFinishedTitle != null) {
					tvFinishedTitle.setText(finishedInfo.getFilename());
					tvFinishedDone.setText(finishedInfo.getFinished());
					tvFinishedSpeed.setText(finishedInfo.getSpeed());
					finishedProgressBar.setProgress(finishedInfo.getProgress());
				}
				
				// Rebinding the rows after a finish lets getView redraw them; for example, a
				// finished .apk now at progress 100 gets the icon read from its own archive.
				mAdapter.notifyDataSetChanged();
				break;

			case HANDLE_DOWNLOAD_RESETLIST:
				resumeDownloadList();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Confirm dialog shared by delete and clear. Its three buttons use the activity as listener,
	 * so their clicks reach the dialog_deletewarn cases of onClick.
	 */
	private class DeleteWarnDialog extends Dialog {

		private View mView;
		private Button mBtnTask;
		private Button mBtnTaskFile;
		private Button mBtnCancel;

		public DeleteWarnDialog(Context context, int theme) {
			super(context, theme);
			buildComponents();
		}

		private void buildComponents() {

			mView = getLayoutInflater().inflate(R.layout.download_delete_confirm, null);

			mBtnTask = (Button) mView.findViewById(R.id.dialog_deletewarn_task);
			mBtnTaskFile = (Button) mView.findViewById(R.id.dialog_deletewarn_taskandfile);
			mBtnCancel = (Button) mView.findViewById(R.id.dialog_deletewarn_cancel);

			mBtnTask.setOnClickListener(DownloadActivity.this);
			mBtnTaskFile.setOnClickListener(DownloadActivity.this);
			mBtnCancel.setOnClickListener(DownloadActivity.this);

			/** 设置宽度为屏幕的短边 **/
			int w = Controller.getInstance().getWindowW();
			int h = Controller.getInstance().getWindowH();
			// For example, a 1080 x 1920 window gives 1080, so the dialog has the same width in
			// either orientation.
			int minSide = w < h ? w : h;
			setContentView(mView, new LinearLayout.LayoutParams(minSide, LinearLayout.LayoutParams.WRAP_CONTENT));

			/** 动画 **/
			Window dialogWindow = getWindow();
			dialogWindow.setWindowAnimations(R.style.StyleTopMenu);
			dialogWindow.setGravity(Gravity.TOP);
			mView.setFocusableInTouchMode(true);
			setCanceledOnTouchOutside(true);
		}

		/**
		 * Relabels the two action buttons from isClear before showing, because one dialog instance
		 * serves both delete and clear.
		 */
		public void prepareUIAndShow() {
			if (isClear) {
				mBtnTask.setText(getString(R.string.download_clear_task));
				mBtnTaskFile.setText(getString(R.string.download_clear_taskandfile));
			} else {
				mBtnTask.setText(getString(R.string.download_delete_task));
				mBtnTaskFile.setText(getString(R.string.download_delete_taskandfile));
			}
			show();
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the controller from delivering events to this activity once it is
		// destroyed.
		DownloadEventController.getInstance().removeDownloadListener(this);
		super.onDestroy();
	}

	/**
	 * In edit mode, Back only leaves edit mode and consumes the key. Outside edit mode, the
	 * default handling runs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bActioned = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mAdapter.isEdit()) {
				mAdapter.setEdit(false);
				bActioned = true;
			}
			break;
		default:
			break;
		}

		return (bActioned ? true : super.onKeyDown(keyCode, event));
	}
}
