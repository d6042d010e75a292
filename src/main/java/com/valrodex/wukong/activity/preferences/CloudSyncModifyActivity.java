/*
 * Lets a signed-in user edit the nickname, account name, optional password and avatar, then posts
 * the changes to the sync server. onCreate prefills the fields from the "wukong_common_spf"
 * preferences and loads any stored avatar URL on a worker thread. The avatar menu leads to the
 * camera or the gallery, then to a square crop, and the cropped bitmap is saved to an
 * external-storage file kept in avatarFile. Submitting validates the form, builds a signed form
 * body, shows a progress dialog and posts from a worker thread. A main-thread handler parses the
 * JSON reply, writes the returned profile back to the preferences and finishes with RESULT_OK.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 修改资料
 * 
 */
public class CloudSyncModifyActivity extends Activity implements View.OnClickListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "CloudSyncModifyActivity";

	/* 请求识别码 */
	private static final int RESULT_PHOTO = 0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: camera and album
	 * results both lead to the crop step, and the crop result is saved as the avatar file.
	 */
	private static final int RESULT_ALBUM = 1;
	private static final int RESULT_CLIP = 2;

	private SharedPreferences spf; // SharedPreferences
	private InputMethodManager imm;
	/**
	 * Side length in pixels of the crop output and of the saved avatar bitmap.
	 */
	private int avatarWidth;
	private String oldPassword,mOldAccount; // 用来存储旧密码
	private Button backBtn, rightBtn;
	// 头像
	private ImageView changeAvatarBtn;
	private ImageView changeAvatarImg;
	private EditText nickNameEdt;
	private EditText AccountEdt;
	private EditText originPwdEdt;
	private EditText newPwdEdt;
	private EditText newPwdAgainEdt;
	// 提交
	private Button modifyBtn;
	private ProgressDialog mProgressDialog;
	/**
	 * Null means no new avatar, so the plain post is used. It is set by a crop result and reset by
	 * the default-avatar choice.
	 */
	private File avatarFile = null; // 头像文件
	/**
	 * Read from preferences in pageDisplay; the value 1 triggers the reset-password warning.
	 */
	private int auto_create=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudsync_layout_modify);

		buildComponents();
		pageDisplay();
		initBottomMenu();
	}

	/**
	 * build component
	 */
	private void buildComponents() {
		// getDimension gives pixels as a float, and the cast happens before doubling, so 40.5px
		// becomes 40 and then 80.
		avatarWidth = (int) this.getResources().getDimension(
				R.dimen.avatar_width) * 2;
		spf = getSharedPreferences("wukong_common_spf",
				Context.MODE_PRIVATE);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 顶部操作栏
		TextView topTitle = (TextView) findViewById(R.id.cloudsync_topbar_title);
		topTitle.setText(getString(R.string.CloudSync_Account_Modify));
		backBtn = (Button) findViewById(R.id.cloudsync_topbar_leftbtn);
		rightBtn = (Button) findViewById(R.id.cloudsync_topbar_rightbtn);
		rightBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);

		// 输入信息
		changeAvatarImg = (ImageView) findViewById(R.id.cloudsync_modify_avatar); // 显示头像
		changeAvatarBtn = (ImageView) findViewById(R.id.cloudsync_modify_avatar_click);
		nickNameEdt = (EditText) findViewById(R.id.cloudsync_modify_nickname);
		AccountEdt = (EditText) findViewById(R.id.cloudsync_modify_username);
		originPwdEdt = (EditText) findViewById(R.id.cloudsync_modify_oldpassword);
		newPwdEdt = (EditText) findViewById(R.id.cloudsync_modify_newpassword);
		newPwdAgainEdt = (EditText) findViewById(R.id.cloudsync_modify_newpassword_again);

		// 提交按钮
		modifyBtn = (Button) findViewById(R.id.cloudsync_modify_submit_btn);

		// 設定事件監聽
		changeAvatarBtn.setOnClickListener(this);
		modifyBtn.setOnClickListener(this);
	}

	private void pageDisplay() {
		String avatar = spf.getString("avatar", "");
		String username = spf.getString("username", "");
		String nickname = spf.getString("nickname", "");
		auto_create=spf.getInt("auto_create", 0);
		// A stored auto_create of 1 shows a warning dialog asking the user to replace the default
		// password, and keeps the current username in mOldAccount.
		if(auto_create==1){
			mOldAccount=username;
			CommonUtil.showWarnDialog(CloudSyncModifyActivity.this, R.string.CloudSync_Toast_Sync_Please_ResetPwd, R.string.CloudSync_Toast_Sync_Please_DefaultPwd);
		}
		nickNameEdt.setText(nickname);
		AccountEdt.setText(username);
		// The avatar is downloaded only when a URL is stored; otherwise the layout's own image
		// stays.
		if(!avatar.equals("")){
			// The constructor starts its own thread, so creating the object is enough.
			new loadAvatar(avatar);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cloudsync_topbar_leftbtn: // 取消按鈕
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.cloudsync_modify_avatar_click:
			// The dialog is built in initBottomMenu during onCreate, and its four buttons route
			// back into this same onClick.
			bottomMenu.show();
			break;
		case R.id.cloudsync_modify_selectpic_photo: // 拍照
			// The camera writes the full photo to wukong_avatar.jpg on external storage, and
			// onActivityResult reads that same path back.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 指定調用相機拍照後照片的儲存路徑
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "wukong_avatar.jpg")));
			startActivityForResult(intent, RESULT_PHOTO);
			bottomMenu.dismiss();
			break;
		case R.id.cloudsync_modify_selectpic_album: // 打開相冊
			Intent albumIntent = new Intent(
					Intent.ACTION_PICK, null);
			albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(albumIntent, RESULT_ALBUM);
			bottomMenu.dismiss();
			break;
		case R.id.cloudsync_modify_selectpic_default: // 使用默認頭像
			// Discards any cropped file so the submission carries no avatar, and restores the
			// stored avatar or the built-in default.
			avatarFile = null;
			if (spf.getString("avatar", "").equals("")) {
				changeAvatarImg.setImageResource(R.drawable.default_avatar);
			} else {
				new loadAvatar(spf.getString("avatar", ""));
			}
			bottomMenu.dismiss();
			break;
		case R.id.cloudsync_modify_selectpic_cancel: // 關閉彈出框
			bottomMenu.dismiss();
			break;
		case R.id.cloudsync_modify_submit_btn: // 提交修改
			submitModify();
			break;
		}
	}

	/**
	 * 提交修改資料
	 */
	private void submitModify() {
		String nickname = nickNameEdt.getText().toString();
		String username = AccountEdt.getText().toString();
		String oldpwd = originPwdEdt.getText().toString();
		String newpwd = newPwdEdt.getText().toString();
		String newpwdAgain = newPwdAgainEdt.getText().toString();
		// Checks run in order: nickname, account, then the password group. The first failing field
		// gets a toast and focus, and nothing is sent.
		if (nickname.trim().equals("")) {
			CommonUtil.showToast(this,
					getString(R.string.CloudSync_Nickname_Input),
					2500);
			nickNameEdt.requestFocus();
		} else if (username.trim().equals("")) {
			CommonUtil.showToast(this,
					getString(R.string.CloudSync_Account_Input),
					2500);
			AccountEdt.requestFocus();
		} else {
			boolean isChangePwd = false;
			// Changing the password is optional. If any of the three fields is non-blank, all
			// three are required and the new ones must match exactly, untrimmed, so "abc " against
			// "abc" is rejected.
			if (!oldpwd.trim().equals("") || !newpwd.trim().equals("")
					|| !newpwdAgain.trim().equals("")) {
				isChangePwd = true;
				if (oldpwd.trim().equals("")) {
					CommonUtil.showToast(this, getString(R.string.CloudSync_Modify_Oldpwd_Input),2500);
					originPwdEdt.requestFocus();
					return;
				} else if (newpwd.trim().equals("")) {
					CommonUtil.showToast(this, getString(R.string.CloudSync_Modify_Newpwd_Input),2500);
					newPwdEdt.requestFocus();
					return;
				} else if (newpwdAgain.trim().equals("")) {
					CommonUtil.showToast(this, getString(R.string.CloudSync_Password_Input_Again),2500);
					newPwdAgainEdt.requestFocus();
					return;
				} else if (!newpwd.equals(newpwdAgain)) {
					CommonUtil.showToast(this, getString(R.string.CloudSync_Toast_Input_Same_Password),2500);
					newPwdAgainEdt.requestFocus();
					return;
				}
			}
			imm.hideSoftInputFromWindow(AccountEdt.getWindowToken(), 0); // 隱藏鍵盤

			// 提交修改后的数据
			String app = "wukong";
			String ac = "modify";
			// Values saved by an earlier login or registration; they default to -1 and "" when
			// absent.
			int uid = spf.getInt("uid", -1);
			String hash = spf.getString("hash", "");

			StringBuilder params = new StringBuilder();
			String sign,signSource;
			// The signed string joins the raw values, sorted by parameter name (app, hash, newpwd,
			// nickname, oldpwd, uid, username). The body carries URL-encoded values in a different
			// order, plus the sign itself, which is not encoded.
			if (isChangePwd) {
				signSource = app
				+ hash
				+ newpwd
				+ nickname
				+ oldpwd
				+ uid
				+ username;
				sign = CommonUtil.getMD5Str(signSource);
				// The one-argument URLEncoder.encode uses the platform default charset.
				params.append("app=").append(app).append("&ac=").append(ac)
				.append("&hash=").append(URLEncoder.encode(hash)).append("&newpwd=")
				.append(URLEncoder.encode(newpwd)).append("&oldpwd=").append(URLEncoder.encode(oldpwd))
				.append("&uid=").append(uid).append("&nickname=")
				.append(URLEncoder.encode(nickname)).append("&username=").append(URLEncoder.encode(username))
				.append("&sign=").append(sign);
			} else {
				// Same name-sorted scheme without the passwords. For example, app "wukong", hash
				// "h", nickname "Ann", uid 7 and username "ann" give "wukonghAnn7ann" before
				// hashing.
				signSource=app + hash
				+ nickname
				+ uid
				+ username;

				sign = CommonUtil.getMD5Str(signSource);

				params.append("app=").append(app).append("&ac=").append(ac)
				.append("&hash=").append(URLEncoder.encode(hash)).append("&uid=")
				.append(uid).append("&nickname=").append(URLEncoder.encode(nickname))
				.append("&username=").append(URLEncoder.encode(username)).append("&sign=")
				.append(sign);
			}
			// The dialog is shown before the thread starts; the reply handler dismisses it.
			mProgressDialog = ProgressDialog.show(CloudSyncModifyActivity.this,
					getResources().getString(R.string.Commons_PleaseWait),
					getResources()
					.getString(R.string.CloudSync_Toast_Submit_Data));
			new doModifyThread(params.toString());
		}
	}

	/**
	 * 執行提交请求
	 * 
	 */
	private class doModifyThread implements Runnable {
		private String result;
		private String requestParam;
		/**
		 * The Handler is created by the no-argument constructor on the UI thread inside
		 * submitModify, so it is bound to the main looper and may touch views and the dialog.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mProgressDialog.dismiss();
				try {
					// A null result makes toString throw, and that is handled by the same catch as
					// malformed JSON.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					int resultCode = jsonObject.getInt("error");
					String resultStr = jsonObject.getString("msg");
					// An error of 0 means success. Each key is committed on its own, so if a later
					// field is missing from data the earlier keys stay saved and the catch runs.
					if (resultCode == 0) {// 成功
						JSONObject object = jsonObject.getJSONObject("data");
						SharedPreferences.Editor editor = spf.edit();
						editor.putInt("uid", object.getInt("id")).commit();
						editor.putString("hash", object.getString("hash"))
								.commit();
						editor.putString("nickname",
								object.getString("nickname")).commit();
						editor.putString("username",
								object.getString("username")).commit();
						editor.putString("avatar", object.getString("avatar"))
								.commit();
						editor.putInt("auto_create", object.getInt("auto_create")).commit();
						CommonUtil.showToast(CloudSyncModifyActivity.this,
								resultStr, 2500);
						setResult(RESULT_OK);
						finish();
					} else {
						// 如果有錯誤則對相應錯誤信息作出提示
						CommonUtil.showToast(CloudSyncModifyActivity.this,
								resultStr, 2500);
					}
					
				} catch (Exception e) {
					// 如果網絡不可用，則進行如下操作
					NetAccessUtil netAccessUtil = NetAccessUtil
							.getInstance(CloudSyncModifyActivity.this);
					// Any parse failure lands here; a toast is shown only when checkNetworkState
					// returns 4, otherwise the failure is silent.
					if (netAccessUtil.checkNetworkState() == 4) {
						CommonUtil.showToast(CloudSyncModifyActivity.this,
								R.string.toast_no_internet,
								2500);
					}
				}
			}
		};

		public doModifyThread(String params) {
			requestParam = params;
			new Thread(this).start();
		}

		@Override
		public void run() {
			NetAccessUtil netAccessUtil = NetAccessUtil
					.getInstance(CloudSyncModifyActivity.this);
			// The four-argument doHttpPost also sends avatarFile under the name "avatar".
			// avatarFile is read on this worker thread.
			if(avatarFile==null){
				result = netAccessUtil.doHttpPost("http://www.vendor-site.example/plugin/browser/user.php", requestParam);
			}else{
				result = netAccessUtil.doHttpPost("http://www.vendor-site.example/plugin/browser/user.php", requestParam,"avatar",avatarFile);
			}
			Message msg = new Message();
			msg.obj = result;
			// Hands the raw reply to the main-thread handler.
			mHandler.sendMessage(msg);
		}
	}

	/* 弹出框 */
	private Dialog bottomMenu = null;
	private View bottomMenuView = null;
	private Button photoBtn; // 照相
	private Button albumBtn; // 相冊
	private Button defaultBtn; // 默認头像
	private Button cancelBtn; // 取消

	/**
	 * 初始化下拉菜单
	 */
	private void initBottomMenu() {
		// The guard builds the menu only once.
		if (bottomMenu == null) {
			bottomMenu = new Dialog(this, R.style.transparentFrameWindowStyle);
			bottomMenuView = getLayoutInflater().inflate(
					R.layout.cloudsync_modify_change_avatar_menu, null);
			photoBtn = (Button) bottomMenuView
					.findViewById(R.id.cloudsync_modify_selectpic_photo); // 獲取拍照按鈕
			albumBtn = (Button) bottomMenuView
					.findViewById(R.id.cloudsync_modify_selectpic_album); // 獲取相冊按鈕
			defaultBtn = (Button) bottomMenuView
					.findViewById(R.id.cloudsync_modify_selectpic_default); // 使用默認頭像
			cancelBtn = (Button) bottomMenuView
					.findViewById(R.id.cloudsync_modify_selectpic_cancel); // 獲取取消按鈕

			// 設定點擊事件監聽
			photoBtn.setOnClickListener(this);
			albumBtn.setOnClickListener(this);
			defaultBtn.setOnClickListener(this);
			cancelBtn.setOnClickListener(this);

			bottomMenu.setContentView(bottomMenuView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Window dialogWindow = bottomMenu.getWindow();
			dialogWindow.setWindowAnimations(R.style.main_menu_animstyle); // 添加動畫
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.x = 0; // 新位置X坐标
			// Sets the dialog window's y offset to the full display height in pixels.
			lp.y = this.getWindowManager().getDefaultDisplay().getHeight(); // y坐标
			bottomMenu.onWindowAttributesChanged(lp);
			// Tapping outside the menu dismisses it.
			bottomMenu.setCanceledOnTouchOutside(true); // 點擊空白取消tips
		}
	}

	/**
	 * call picture from album or photo
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch chains to the next step: camera and album start a crop, and the crop result
		// is saved.
		switch (requestCode) {
		case RESULT_PHOTO: // 拍照
			File tmpFile = new File(Environment.getExternalStorageDirectory(),
					"wukong_avatar.jpg");
			startPhotoZoom(Uri.fromFile(tmpFile));
			break;
		case RESULT_ALBUM: // 相冊
			// A cancelled gallery pick gives null data, so nothing happens.
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case RESULT_CLIP: // 剪裁
			if (data != null) {
				// The cropped bitmap arrives in the "data" extra because startPhotoZoom asks for
				// return-data.
				Bitmap photo = data.getParcelableExtra("data");
				avatarFile = saveBitmap2file(photo);
			}
			break;
		}
	}

	/**
	 * 裁剪圖片方法實現
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a 1:1 region scaled to avatarWidth square.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", avatarWidth);
		intent.putExtra("outputY", avatarWidth);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_CLIP);
	}

	/**
	 * Bitmap 转 File
	 * 
	 * @param bmp
	 * @return
	 */
	private File saveBitmap2file(Bitmap bmp) {
		// JPEG has no alpha, which is why the bitmap is drawn onto a white background first.
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(new File(
					Environment.getExternalStorageDirectory(),
					"wukong_avatar1.jpg"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null; // no place to keep it: no avatar is sent
		}

		// The crop is drawn at the top-left of an avatarWidth square, so any part beyond that size
		// is clipped and any gap shows white.
		Bitmap outBitmap = Bitmap.createBitmap(avatarWidth, avatarWidth,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outBitmap);
		canvas.drawColor(Color.WHITE); // 白色背景
		canvas.drawBitmap(bmp, 0, 0, null);
		Drawable drawable = new BitmapDrawable(outBitmap);
		// The preview updates at once, before anything is submitted.
		changeAvatarImg.setImageDrawable(drawable);

		outBitmap.compress(format, quality, stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns a fresh File for the path just written.
		return new File(Environment.getExternalStorageDirectory(),
				"wukong_avatar1.jpg");
	}
	/**
	 * Downloads a drawable from the URL on a worker thread, then sets it on the avatar view
	 * through a handler created on the UI thread.
	 */
	private class loadAvatar implements Runnable {
		private Drawable mDrawable;
		private String mUrl;
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A failed download leaves the current image unchanged.
				if(mDrawable!=null){
					changeAvatarImg.setImageDrawable(mDrawable);
				}
			}
		};

		public loadAvatar(String url) {
			this.mUrl = url;
			new Thread(this).start();
		}

		@Override
		public void run() {
			mDrawable = NetAccessUtil.loadDrawable(
					CloudSyncModifyActivity.this, mUrl);
			mHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause to report session time to the Umeng analytics SDK.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
