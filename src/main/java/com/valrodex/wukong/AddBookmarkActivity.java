/*
 * Saves a page, given by the intent extras title and link, either as a bookmark or as a home-tab
 * entry chosen by two radio buttons. On open it looks the URL up through BookmarksDao and checks
 * the home-tab option when a record exists. Confirming validates the fields, then either inserts a
 * new record and closes, or adjusts the existing record by its type and hands it to
 * DialogAddBookmark. responseConfirm only finishes the activity.
 */
package com.valrodex.wukong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.BookmarkInfo;
import com.valrodex.wukong.provider.BookmarksDao;
import com.valrodex.wukong.provider.WuKongBrowserContentProvider;
import com.valrodex.wukong.uihelper.DialogAddBookmark;
import com.valrodex.wukong.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 添加收藏页
 * 
 * 
 */
public class AddBookmarkActivity extends BaseActivity implements
		View.OnClickListener {

	private final String TAG = "AddBookmarkActivity";

	private ImageView mIvSkin;
	private EditText mEdtTitle, mEdtLink;
	private RadioButton mRBtnBookmark, mRBtnHomeTab;

	private DialogAddBookmark mConfirmDialog;

	private Button mBtnCancel, mBtnConfirm;

	private BookmarksDao mBookmarksDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_addbookmark);

		buildComponents();
	}

	private void buildComponents() {
		// The DAO is created before the dialog, which receives the same instance.
		mBookmarksDao = new BookmarksDao(this);
		mConfirmDialog = new DialogAddBookmark(this,
				R.style.StyleCommonDialogTheme, mBookmarksDao);

		mIvSkin = (ImageView) findViewById(R.id.mWallPaper);

		mBtnCancel = (Button) findViewById(R.id.addbookmark_bt_cancel);
		mBtnConfirm = (Button) findViewById(R.id.addbookmark_bt_confirm);

		mRBtnBookmark = (RadioButton) findViewById(R.id.addbookmark_bt_bookmark);
		mRBtnHomeTab = (RadioButton) findViewById(R.id.addbookmark_bt_hometab);

		mBtnCancel.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
		mRBtnBookmark.setOnClickListener(this);
		mRBtnHomeTab.setOnClickListener(this);

		mEdtTitle = (EditText) findViewById(R.id.addbookmark_edt_title);
		mEdtLink = (EditText) findViewById(R.id.addbookmark_edt_link);

		// A missing extra gives null, which setText shows as empty text.
		mEdtTitle.setText(getIntent().getStringExtra("title"));
		mEdtLink.setText(getIntent().getStringExtra("link"));

		// Pre-check built from the incoming values; isExistByUrl returns a record id or -1.
		BookmarkInfo info = new BookmarkInfo(mEdtTitle.getText().toString(),
				mEdtLink.getText().toString(), 1);

		// Any existing record checks the home-tab radio, whatever its type.
		if (mBookmarksDao.isExistByUrl(info, true) > -1L) {
			mRBtnHomeTab.setChecked(true);
		}

		initOtherByTheme();
	}

	private void initOtherByTheme() {
		mIvSkin.setImageBitmap(Controller.getInstance().getDefaultskin());
	}

	@Override
	public void onClick(View v) {
		// Radio taps also reach this method but fall through the switch; only cancel and confirm
		// act.
		switch (v.getId()) {
		case R.id.addbookmark_bt_cancel:
			CommonUtil.hideSystemKeyBoard(this, mEdtTitle);
			finish();
			break;
		case R.id.addbookmark_bt_confirm:
			submit();
			break;
		}
	}

	/**
	 * 确认逻辑处理
	 */
	private void submit() {
		String title = mEdtTitle.getText().toString();
		String link = mEdtLink.getText().toString();

		// Same scheme prefixing and check order as the add-apps screen: title, then empty link,
		// then URL validity.
		if (!link.trim().equals("") && !(link.startsWith("http://") || link.startsWith("https://"))) {
			link = "http://" + link;
		}
		if (title.trim().equals("")) {
			CommonUtil.showToast(this, R.string.addbookmark_dialog_none_title,
					2000);
			mEdtTitle.requestFocus();
		} else if (link.trim().equals("")) {
			CommonUtil.showToast(this, R.string.addbookmark_dialog_none_link,
					2000);
			mEdtLink.requestFocus();
		} else if (!CommonUtil.urlIsValid(link)) {
			CommonUtil.showToast(this, R.string.addbookmark_dialog_bad_website,
					2000);
			mEdtLink.requestFocus();
		} else {
			BookmarkInfo info = new BookmarkInfo();
			info.setTitle(title);
			if (info.getExtratitle() == null || info.getExtratitle().equals("")) {
				info.setExtratitle(title);
			} else {
				info.setExtratitle(info.getExtratitle());
			}
			info.setUrl(link);
			// The flag is 1 when the bookmark radio is checked, else 0; the home-tab path passes
			// TYPE_HOMETAB to insertRecord separately.
			info.setBookmark(mRBtnBookmark.isChecked() ? 1 : 0);
			info.setCreate(CommonUtil.getTimestampNow(0L));
			info.setDate(CommonUtil.getTimestampNow(0L));

			BookmarkInfo existInfo = null;
			// The lookup uses the prefixed link, not the raw text from the field.
			long existId = mBookmarksDao.isExistByUrl(info, true);

			if (existId > -1L) {
				// existInfo stays null when no record exists, and that decides between insert and
				// dialog below.
				existInfo = mBookmarksDao.selectByRecordId(existId);
			}

			if (mRBtnBookmark.isChecked()) {
				if (existInfo == null) {
					mBookmarksDao.insertBookmark(info, true);
					CommonUtil.showToast(this,
							R.string.addbookmark_dialog_success_bookmark, 2000);
					CommonUtil.hideSystemKeyBoard(this, mEdtTitle);
					finish();
				} else {
					// Type 1 gets both titles replaced; type 2 gets the extra title and becomes
					// TYPE_COMMON; type 3 gets only the extra title; any other value is left
					// unchanged. Nothing is saved here, because the record goes to the dialog.
					switch (existInfo.getBookmark()) {
					case 1:
						existInfo.setTitle(title);
						existInfo.setExtratitle(title);
						break;
					case 2:
						existInfo.setExtratitle(title);
						existInfo.setBookmark(WuKongBrowserContentProvider.TYPE_COMMON);
						break;
					case 3:
						existInfo.setExtratitle(title);
						break;
					}
					mConfirmDialog.showAddBookmarkDialog(getResources()
							.getString(R.string.addbookmark_dialog_exist_bookmark),
							existInfo);
				}
			} else {
				if (existInfo == null) {
					// New home-tab entries go through insertRecord with TYPE_HOMETAB rather than
					// insertBookmark.
					mBookmarksDao.insertRecord(info, true, WuKongBrowserContentProvider.TYPE_HOMETAB);
					CommonUtil.showToast(this,
							R.string.addbookmark_dialog_success_hometab, 2000);

					CommonUtil.hideSystemKeyBoard(this, mEdtTitle);
					finish();
				} else {
					// On the home-tab path an existing record gets both titles replaced, whatever
					// its type, before the dialog is shown.
					existInfo.setTitle(title);
					existInfo.setExtratitle(title);

					mConfirmDialog.showAddBookmarkDialog(getResources()
							.getString(
									R.string.addbookmark_dialog_exist_hometab),
							existInfo);
				}
			}
		}
	}

	public void responseConfirm() {
		finish();
	}

	/**
	 * 页面统计
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
