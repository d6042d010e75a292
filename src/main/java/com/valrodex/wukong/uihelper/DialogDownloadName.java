/*
 * A dialog asks for a download file name and then starts the download. It is pinned to the top of
 * the screen and sized to the shorter screen side. prepareUIAndShow stores the link, fills the
 * name field and marks whether the download is an app update. The confirm button calls
 * startDownload, which can also be called directly with its own link and name. startDownload
 * checks the name and the storage, then builds a DownloadInfo under the cache download folder. If
 * a file with that name already exists, it picks a numbered name instead. Finally it registers a
 * DownloadItem with Controller, starts it and closes the dialog.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadItem;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.utils.DownloadUtils;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 	下载对话框，下载对话框中可以完成下载
 */
public class DialogDownloadName extends Dialog implements View.OnClickListener {
	/**
	 * The constructor casts the context to MainActivity, so the dialog can only be built from that
	 * activity.
	 */
	private MainActivity mActivity;

	private EditText mEdtName;
	private Button mBtnCancel;
	private Button mBtnConfirm;

	private View mView;
	/**  当前窗体宽度 */
	private int menuWidth;

	/**
	 * prepareUIAndShow sets this flag; startDownload ORs it with its own isUpdateApp argument.
	 */
	private boolean mIsUpdateAPP = false;///< 是否应用更新的标记
	/**
	 * Holds the link from prepareUIAndShow until the confirm click; startDownload replaces it only
	 * when it is given a non-null link.
	 */
	private String mDownloadLink;///< 下载的链接地址

	public DialogDownloadName(Context context, int theme) {
		super(context, theme);
		this.mActivity = (MainActivity) context;
		buildComponents();
	}

	private void buildComponents() {
		mView = LayoutInflater.from(mActivity).inflate(R.layout.download_custompath, null);
		mEdtName =  (EditText)mView.findViewById(R.id.download_custompath_name);
		mBtnCancel =  (Button)mView.findViewById(R.id.download_custompath_cancel);
		mBtnConfirm =  (Button)mView.findViewById(R.id.download_custompath_confirm);

		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);

		// The dialog width is the smaller window side: 1080x1920 gives 1080, and the rotated
		// 1920x1080 also gives 1080.
		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		menuWidth = displayW;
		if(displayW > displayH)
			menuWidth = displayH;

		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleTopMenu);
		window.setGravity(Gravity.TOP);
		mView.setFocusableInTouchMode(true);
	}

	/**
	 *	显示下载名称输入对话框，并且预先设置好名称框中的文字
	 * @param url 下载链接资源，为null名称时通过此链接获取默认文件名
	 * @param fileName apk自带的带版本号的名字路劲
	 */
	public void prepareUIAndShow(String url, String fileName) {
		mDownloadLink = url;

		// The dialog is shown first; the text, focus and keyboard are set on the visible dialog.
		show();

		// A null fileName means a normal download, named from the link. A non-null name marks an
		// app update.
		if(fileName == null){
			mEdtName.setText(DownloadUtils.getFileName(mDownloadLink));
			mIsUpdateAPP = false;
		}else{
			mEdtName.setText(fileName);
			mIsUpdateAPP = true;
		}

		mEdtName.requestFocus();
		CommonUtil.showSystemKeyBoardByDialog(mActivity, mEdtName);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.download_custompath_cancel:
			CommonUtil.hideSystemKeyBoard(mActivity, mEdtName);
			this.dismiss();
			break;

		case R.id.download_custompath_confirm:
			// Passing nulls makes startDownload use the stored link and the typed name; passing
			// false leaves mIsUpdateAPP alone to decide the update record.
			startDownload(null, null, false);
			break;
		}
	}

	/**
	 * @param downloadLink 下载链接，当为null 的时候会使用根据dialog隐藏前获取的下载url
	 * @param downloadName 下载名称，当为null的时候会使用从输入框中获取的名称
	 * @param isUpdateApp 关于更新的标记，当为true时，保存下载名称作为更新记录。
	 */
	public void startDownload(String downloadLink, String downloadName, boolean isUpdateApp){
		String localpath;

		if(downloadLink != null){
			mDownloadLink = downloadLink;
		}

		if(downloadName == null){
			downloadName = mEdtName.getText().toString();
		}

		// A blank or whitespace-only name shows a hint toast and returns, leaving the dialog open
		// for another try.
		if(downloadName.trim().length() <= 0){
			CommonUtil.showToast(mActivity, mActivity.getString(R.string.download_custom_path_hint),
					2000);
			return;
		}

		// Without mounted external storage a toast is shown and the dialog stays open, keyboard
		// included.
		if (!FileUtils.isSDCardMounting()){
			CommonUtil.showToast(mActivity, mActivity.getString(R.string.toast_sdcark_not_mounting),
					2000);
			return;
		}

		CommonUtil.hideSystemKeyBoard(mActivity, mEdtName);

		localpath = FileUtils.getCachePath("BrowserWukong/DOWNLOAD");
		if(localpath.trim().length() <= 0){
			localpath = FileUtils.getCachePath("BrowserWukong/DOWNLOAD");
		}

		// path holds the link text, localpath is the download folder plus the file name, and the
		// task id comes from DownloadUtils.
		DownloadInfo down = new DownloadInfo();
		down.setPath(mDownloadLink);
		down.setFilename(downloadName);
		down.setLocalpath(localpath + File.separator + down.getFilename());
		down.setTaskid(DownloadUtils.getTaskId());

		// 同名文件已存在时，在扩展名前追加序号
		if(new File(down.getLocalpath()).exists()){
			// The extension is the text after the last dot. For "a.apk", source[0] is "a", so the
			// loop tries "a(0).apk", then "a(1).apk", and so on up to i = 199, stopping at the
			// first name not on disk. "my.file.apk" keeps "my.file" as its base.
			for(int i = 0; i < 200; i++){
				String [] strs = downloadName.split("\\.");
                String arr = "\\."+strs[strs.length -1];
                String [] source = downloadName.split(arr);
				down.setFilename(source[0]+"("+i+")."+strs[strs.length -1]);
				down.setLocalpath(localpath + File.separator + down.getFilename());
				if(!new File(down.getLocalpath()).exists()){
					break;
				}
			}
		}

		// A malformed link only prints the stack trace; the item is still created and started
		// below.
		try {
			down.setUrl(new URL(mDownloadLink));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		// The item is registered with Controller before startDownload, so it is already listed if
		// the start throws.
		DownloadItem curDownloadItem = new DownloadItem(mActivity, down);
		Controller.getInstance().addDownloadEvent(curDownloadItem);
		try {
			curDownloadItem.startDownload();

			// The update name is saved only when startDownload returned without throwing.
			if(mIsUpdateAPP || isUpdateApp){
				Controller.getInstance().getSystemSPF().saveShareRefString("update_local_downloadpath", downloadName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The dialog is dismissed whether or not the start succeeded.
		this.dismiss();
	}
}
