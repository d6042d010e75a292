/*
 * A menu for a long press in the page, with four buttons. Their labels, visibility and actions
 * depend on the mode: link, picture or other. prepareUIAndShow fixes the mode and the URLs,
 * rewrites the buttons and shows the dialog. onClick then acts on the button id and the mode,
 * through MainActivity methods, a clipboard copy or a SavePictureTask, and always dismisses. The
 * context must be a MainActivity.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.runnable.SavePictureTask;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;

import java.io.File;

/**
 * 网页长按时弹出的Dialog
 * 
 */
public class DialogCustom extends Dialog implements View.OnClickListener {
	private MainActivity mActivity;
	private View mView;
	private Button mBtnOpenInBackground, mBtnOpenLink, mBtnCopyOrSave, mBtnViewOrFontSize;

	/**
	 * This is the long-press mode, reset by each prepareUIAndShow, which may replace the caller's
	 * value with WVLONGCLICK_OTHER.
	 */
	private int mMark = WVLONGCLICK_LINK;
	private String mPicUrl = "";
	private String mUrl = "";

	public DialogCustom(Context context, int theme) {
		super(context, theme);
		this.mActivity = (MainActivity) context;
		buildComponents();
	}

	private void buildComponents() {
		mView = getLayoutInflater().inflate(R.layout.dialog_longclick_custom, null);
		mBtnOpenInBackground = (Button) mView.findViewById(R.id.custom_dialog_item0);
		mBtnOpenLink = (Button) mView.findViewById(R.id.custom_dialog_item1);
		mBtnCopyOrSave = (Button) mView.findViewById(R.id.custom_dialog_item2);
		mBtnViewOrFontSize = (Button) mView.findViewById(R.id.custom_dialog_item3);

		// dialog监听
		mBtnOpenInBackground.setOnClickListener(this);
		mBtnOpenLink.setOnClickListener(this);
		mBtnCopyOrSave.setOnClickListener(this);
		mBtnViewOrFontSize.setOnClickListener(this);
		setContentView(mView);
		setCanceledOnTouchOutside(true); // 外面可点击取消
	}

	public static final int WVLONGCLICK_LINK = 0,
							WVLONGCLICK_PIC = 1,
							WVLONGCLICK_OTHER = 2;

	/**
	 * DialogCustom准备
	 * @param mark 长按类型
	 * @param url 链接地址
	 * @param picUrl 图片地址
	 */
	public void prepareUIAndShow(int mark, String url, String picUrl) {
		mMark = mark;
		mUrl = url;
		mPicUrl = picUrl;

		// 根据条件调整dialog的ui
		if (CommonUtil.urlIsValid(url)) { // 排除非http：： ...
			mBtnOpenInBackground.setVisibility(View.VISIBLE);
			mBtnOpenLink.setVisibility(View.VISIBLE);
			mBtnCopyOrSave.setVisibility(View.VISIBLE);
			// Any mark other than link gets the picture labels, including an explicit
			// WVLONGCLICK_OTHER with a valid URL.
			if (mark == WVLONGCLICK_LINK) { // 长按链接
				mBtnCopyOrSave.setText(mActivity.getString(R.string.customdialog_itemtext_copylink)); // 复制URL
				mBtnViewOrFontSize.setText(mActivity.getString(R.string.customdialog_itemtext_selectandcopy));
			} else { // 可保存的图片
				mBtnCopyOrSave.setText(mActivity.getString(R.string.customdialog_itemtext_savepic));
				mBtnViewOrFontSize.setText(mActivity.getString(R.string.customdialog_itemtext_scanpic));
			}

			// Item3 is shown only in picture mode; in link mode its select-and-copy label is set
			// but the button stays hidden.
			if (mMark == WVLONGCLICK_PIC) {
				mBtnViewOrFontSize.setVisibility(View.VISIBLE);
			} else {
				mBtnViewOrFontSize.setVisibility(View.GONE);
			}
			
		} else { // 长按一般位置
			// For example, mark WVLONGCLICK_PIC with a URL that fails urlIsValid lands here, so
			// the menu offers select-and-copy and font size and no picture save.
			mMark = WVLONGCLICK_OTHER;
			mBtnOpenInBackground.setVisibility(View.GONE);
			mBtnOpenLink.setVisibility(View.GONE);
			mBtnCopyOrSave.setVisibility(View.VISIBLE);
			mBtnCopyOrSave.setText(mActivity.getString(R.string.customdialog_itemtext_selectandcopy));
			mBtnViewOrFontSize.setText(mActivity.getString(R.string.customdialog_itemtext_fontsize));
			mBtnViewOrFontSize.setVisibility(View.VISIBLE);
		}

		show(); // 最后显示
	}

	/**
	 * dialog里各button的onclick事件响应
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.custom_dialog_item0: // 后台打开
			mActivity.onOpenWebsiteInBackground(mUrl);
			break;
		case R.id.custom_dialog_item1: // 打开链接
			mActivity.onCreateWebview(mUrl);
			break;
		case R.id.custom_dialog_item2:
			// Item2 reads mMark as set by the latest prepareUIAndShow: link mode copies mUrl,
			// picture mode saves mPicUrl, and other mode selects text.
			if (mMark == WVLONGCLICK_LINK) { // 复制
				CommonUtil.clipboardCopy(mActivity, mUrl);
				CommonUtil.showToast(mActivity,
						R.string.toast_msg_content_copy_already, 2000);
			} else if (mMark == WVLONGCLICK_PIC) { // 保存图片，使用AsyncTask
				if (FileUtils.isSDCardMounting()) {
					// The target is a new name from createSavePicName under the BrowserWukong/PATH
					// cache folder. SavePictureTask receives the picture URL and this path and
					// does the download and the write.
					String savePath = FileUtils.getCachePath("BrowserWukong/PATH") +
										File.separator +
										CommonUtil.createSavePicName(null);
					SavePictureTask savePictureTask = new SavePictureTask(mActivity);
					savePictureTask.execute(new String[] { mPicUrl, savePath });
				} else {
					CommonUtil.showToast(mActivity, R.string.toast_sdcark_not_mounting, 2000);
				}
			} else { // mMark == WVLONGCLICK_OTHER，选择并复制
				mActivity.selectAndCopyText();
			}
			break;
		case R.id.custom_dialog_item3:
			if (mMark == WVLONGCLICK_PIC) { // 查看图片
				// This falls back to the page link only when the picture URL is null.
				mActivity.onCreateWebview(mPicUrl != null ? mPicUrl : mUrl);
			} else if (mMark != WVLONGCLICK_LINK) { // 文字设置
				mActivity.dialogFontSize.prepareUIAndShow(false);
			}
			break;
		default:
			break;
		}

		// Every button closes the dialog, including those with no action in the current mode.
		dismiss(); // 退出Dialog
	}
}
