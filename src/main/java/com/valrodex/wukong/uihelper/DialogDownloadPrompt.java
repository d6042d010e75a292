/*
 * A prompt offers to resume downloads saved in the database. When Controller holds no download
 * items, prepareUIAndShow loads every stored record with a non-null path. It rebuilds each one as
 * a paused DownloadItem and registers it with Controller. The prompt is shown only if some records
 * are still in progress. When Controller already has items, their list is used and nothing is
 * shown. The confirm button restarts the items whose task state is 0, and either button closes the
 * prompt.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadItem;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.utils.DownloadDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 	下载提示对话框，初始化数据库中正在下载的和已完成的任务
 */
public class DialogDownloadPrompt extends Dialog implements View.OnClickListener {
	private Button mBtnCancel;
	private Button mBtnSubmit;

	private Context mContext;
	private View mView;

	public DialogDownloadPrompt(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		buildComponents();
	}

	private void buildComponents() {
		// The generic confirm layout is reused, with its message and confirm-button text replaced
		// for resuming downloads.
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_addbookmark, null);
		((TextView)mView.findViewById(R.id.confirm_dialog_message)).setText(
				mContext.getString(R.string.download_tvtext_continue_download));
		mBtnCancel = (Button) mView.findViewById(R.id.confirm_dialog_bt_cancel);
		mBtnSubmit = (Button) mView.findViewById(R.id.confirm_dialog_bt_confirm);
		mBtnSubmit.setText(mContext.getString(R.string.download_bttext_continue_download));

		mBtnCancel.setOnClickListener(this);
		mBtnSubmit.setOnClickListener(this);

		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		int menuWidth = displayW;
		if(displayW > displayH) { menuWidth = displayH; }

		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleTopMenu);
		window.setGravity(Gravity.TOP);
		mView.setFocusableInTouchMode(true);
	}

	/**
	 * Holds the items the confirm button may restart; it is either built from the database below
	 * or replaced by Controller's own list.
	 */
	List<DownloadItem> downloadTasks = new ArrayList<DownloadItem>();

	public void prepareUIAndShow() {
		// The database is read only when Controller has no items, so records already loaded are
		// not added a second time.
		if(Controller.getInstance().getDownloadList().size() <=0){
			List<DownloadInfo> downloadings = new DownloadDao(mContext).queryList(DownloadDao.DOWNLOAD_MARK_ING);

			if(downloadings.size() > 0){
				// The prompt shows only for in-progress records, but the loop below still restores
				// every record even when nothing is shown.
				show();
			}

			List<DownloadInfo> downloads = new DownloadDao(mContext).queryList(DownloadDao.DOWNLOAD_MARK_ALL);
			for(DownloadInfo info:downloads){
				// A record with a null path is skipped; the later records are still restored.
				if (info.getPath() != null) {
					// The speed field doubles as a status label: progress 100 gets the finished
					// text and anything else gets the paused text. Every restored item starts
					// paused.
					if(info.getProgress() == 100){
						info.setSpeed(mContext.getResources().getString(R.string.download_topbartext_ed));
					} else {
						info.setSpeed(mContext.getResources().getString(R.string.download_tvtext_pause));
					}
					info.setPause(true);
					DownloadItem item = new DownloadItem(mContext, info);
					Controller.getInstance().addDownloadEvent(item);
					downloadTasks.add(item);

					Log.e("下载列表", "文件本地路径：" + info.getLocalpath());
				} else {
					continue;
				}
			}
		}else{
			// This branch reuses Controller's list and does not show the prompt.
			downloadTasks = Controller.getInstance().getDownloadList();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.confirm_dialog_bt_confirm:
				continueDownload();
				break;
		}
		// Runs for the cancel button as well as after a resume, so any click closes the prompt.
		this.dismiss();
	}

	private void continueDownload() {
		try {
			for(DownloadItem item : downloadTasks) {
				// Only items with task state 0 are resumed. An exception from one item ends the
				// loop, so the items after it are not started.
				if (item.mDownloadInfo.getTaskstate() == 0){
					item.mDownloadInfo.setPause(false);
					item.startDownload();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
