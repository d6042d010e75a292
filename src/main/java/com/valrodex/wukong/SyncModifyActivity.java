/*
 * Screen for editing the signed-in sync account: nickname, username, an optional password change
 * and an avatar taken by camera or picked from the album, then cropped. The activity reads the
 * stored account values from the sync preferences, fills the form, and validates it on submit. It
 * then signs the request with an MD5 over the field values and posts it on a worker thread,
 * attaching the cropped avatar file when one exists. A Handler created on the UI thread applies
 * the server reply back into the same preferences before returning to SyncControllerActivity.
 * Avatar choice flows through ChoiceMethodDialog, onActivityResult and startPhotoZoom, and ends in
 * the shared avatarFile field.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileUtils;
import com.valrodex.wukong.utils.NetAccessUtil;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SyncModifyActivity extends BaseActivity{

	private final String TAG = "SyncModifyActivity";
	private static final int RESULT_PHOTO = 0;  //拍照
	private static final int RESULT_ALBUM = 1;	// 本地相册
	private static final int RESULT_CLIP = 2;	// 图片裁剪
	/**
	 * Side length in pixels passed to the crop intent as both outputX and outputY, so the returned
	 * avatar bitmap is square at 200x200.
	 */
	private int avatarWidth = 200;
	/**
	 * Server avatar address loaded from preferences; the "restore original" button reloads from
	 * it.
	 */
	private String avatarUrl;
	private ChoiceMethodDialog mChoiceMethodDialog;
	private ImageButton mImgAvatar;
	private EditText mEdtAccount, mEdtNickname, mEdtPwdOld, mEdtPwdNew, mEdtPwdAgain;
	private TextView mTvVisible;
	private CheckBox mCbxVisible;
	private LinearLayout mLayoutOriginPwd;
	private String mAccountOld;
	/**
	 * The same file name is used for the camera output in the cache directory and for the cropped
	 * bitmap written by FileUtils.
	 */
	private String tempName = "avatar.jpg";
	/**
	 * Non-null only after a successful crop; decides whether the post carries an image part and
	 * whether the restore button is shown.
	 */
	private File avatarFile = null;
	private ImageView mWallPaper;
	
	/**
	 * Stored flag read from preferences; the value 1 hides the old-password row.
	 */
	private int auto_create = 0;
	
	/**
	 * buildComponents must run first, because refreshDisplay writes into the views it looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_sync_modify);
		buildComponents();
		refreshDisplay();
	}

	private void buildComponents()
	{
		((TextView) findViewById(R.id.common_topbar_title)).setText(getString(R.string.sync_topbar_title_modify));
		((Button)findViewById(R.id.common_topbar_cancel)).setOnClickListener(clickEvent);
		((Button)findViewById(R.id.sync_modify_submit)).setOnClickListener(clickEvent);

		mImgAvatar = (ImageButton) findViewById(R.id.sync_modify_avatar);
		mEdtAccount = (EditText) findViewById(R.id.sync_modify_account);
		mEdtNickname = (EditText) findViewById(R.id.sync_modify_nickname);
		mEdtPwdOld = (EditText) findViewById(R.id.sync_modify_password0);
		mEdtPwdNew = (EditText) findViewById(R.id.sync_modify_password1);
		mEdtPwdAgain = (EditText) findViewById(R.id.sync_modify_password2);
		
		mImgAvatar.setOnClickListener(clickEvent);
		
		mCbxVisible = (CheckBox) findViewById(R.id.sync_modify_cbx_password_visible);
		// Switches all three password fields together between visible text and masked password
		// input.
		mCbxVisible.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mEdtPwdOld.setInputType(isChecked? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
			   						            :InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mEdtPwdNew.setInputType(isChecked? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				   						            :InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mEdtPwdAgain.setInputType(!isChecked? InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD
  						            :InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
		});
		// Tapping the label flips the checkbox, which then runs the listener above.
		mTvVisible = (TextView) findViewById(R.id.sync_modify_tv_password_visible);
		mTvVisible.setOnClickListener(clickEvent);

		mLayoutOriginPwd = (LinearLayout) findViewById(R.id.sync_modify_layout_origin_pwd); 
		
		// Built once and reused; prepareUIAndShow refreshes its button state before every show.
		mChoiceMethodDialog = new ChoiceMethodDialog(this, R.style.StyleCommonDialogTheme);
		mWallPaper = (ImageView) findViewById(R.id.mWallPaper);
		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());
	}

	/**
	 * Copies the stored account into the form and starts the avatar download only when a non-blank
	 * URL is stored.
	 */
	private void refreshDisplay()
	{
		ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
		avatarUrl = spf.getShareRefString("avatar");
		String username = spf.getShareRefString("username");
		String nickname = spf.getShareRefString("nickname");
		auto_create = spf.getShareRefInt("auto_create");
		
		// When auto_create is 1, the old-password field is filled with the stored username and its
		// row is hidden, so the user never types it.
		if( auto_create == 1 )
		{
			mAccountOld = username;
			mEdtPwdOld.setText(mAccountOld);
			mLayoutOriginPwd.setVisibility(View.GONE);
		} else
		{
			mLayoutOriginPwd.setVisibility(View.VISIBLE);
		}
		
		mEdtAccount.setText(username);
		mEdtNickname.setText(nickname);
		if(avatarUrl.trim().length() > 0)
			new loadAvatar(avatarUrl);
	}
	
	/**
	 * Starts either the camera or the image picker, then closes the chooser dialog; both results
	 * come back through onActivityResult.
	 */
	public void choiceMethod(boolean photo)
	{
		if(photo) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			// The camera writes its picture straight to this cache file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(new File(FileUtils.getCachePath("BrowserWukong/PATH")), tempName)));  
			startActivityForResult(intent, RESULT_PHOTO);  
		}else{			//访问本地相册  
			Intent intent = new Intent(Intent.ACTION_PICK, null);  
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
			startActivityForResult(intent, RESULT_ALBUM);  
		}
		
		mChoiceMethodDialog.dismiss();
	}
	
	/**
	 * Drives the three-step avatar flow: a camera or album result feeds startPhotoZoom, and the
	 * crop result becomes avatarFile and the shown image.
	 */
	@SuppressWarnings("deprecation")
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case RESULT_PHOTO:			//相机
			if ( resultCode == RESULT_OK) 
			{
				// The capture was sent to a fixed path, so the path is rebuilt here rather than
				// taken from the returned intent.
				File tmpFile = new File(new File(FileUtils.getCachePath("BrowserWukong/PATH")), tempName);
				startPhotoZoom(Uri.fromFile(tmpFile));
			}
			break;
		case RESULT_ALBUM:			//相册
			if (resultCode == RESULT_OK && data != null) 
			{
				startPhotoZoom(data.getData());  
			}
			break;
		case RESULT_CLIP:			//裁剪后
			if (resultCode == RESULT_OK)
			{
			     // The crop was asked for with return-data true, so the bitmap arrives in the
			     // "data" extra instead of a file.
			     Bitmap photo = data.getParcelableExtra("data");  
			     avatarFile = FileUtils.bitmap2Byte2File(tempName, photo);
			     mImgAvatar.setImageBitmap(photo);
			}			
			break;
		}
	}

	// 开始裁剪图片  
	private void startPhotoZoom(Uri uri) {  
		// Requests a 1:1 crop whose result returns with request code RESULT_CLIP.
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
	 * Validates the form, builds the signed URL-encoded body and hands it to doModifyThread; any
	 * failed check shows a toast, focuses the field and sends nothing.
	 */
	private void submitModify()
	{
		String nickname = mEdtNickname.getText().toString();
		String username = mEdtAccount.getText().toString();
		String pwd      = mEdtPwdOld.getText().toString();
		String pwdNew   = mEdtPwdNew.getText().toString();
		String pwdAgain = mEdtPwdAgain.getText().toString();
		
		// Nickname is checked before username, so with both blank only the nickname message
		// appears.
		if(nickname.trim().equals(""))
		{
			CommonUtil.showToast(this, R.string.sync_modify_tvtext_item011, 3000);
			mEdtNickname.requestFocus();
		}else if(username.trim().equals(""))
		{
			CommonUtil.showToast(this, R.string.sync_modify_tvtext_item000, 3000);
			mEdtAccount.requestFocus();
		}else
		{
			boolean isChangePwd = false;
			// Filling any one of the three password fields turns on the password-change path, and
			// then all of the checks below apply.
			if( !pwd.trim().equals("") || !pwdNew.trim().equals("") || !pwdAgain.trim().equals(""))
			{
				isChangePwd = true;
				// Checks run in order and stop at the first failure; for example, a new password
				// "abc" fails the six-character length check before the confirmation is compared.
				if(pwd.trim().equals(""))
				{
					CommonUtil.showToast(this, R.string.sync_modify_tvtext_item200, 3000);
					mEdtPwdOld.requestFocus();
					return;
				}else if(pwdNew.trim().length() < 6)
				{
					CommonUtil.showToast(this, R.string.sync_toast_errorlength_password, 3000);
					mEdtPwdNew.requestFocus();
					return;
				}else if(pwdNew.trim().equals(""))
				{
					CommonUtil.showToast(this, R.string.sync_modify_tvtext_item211, 3000);
					mEdtPwdNew.requestFocus();
					return;
				}else if(pwdAgain.trim().equals(""))
				{
					CommonUtil.showToast(this, R.string.sync_modify_tvtext_item222, 3000);
					mEdtPwdAgain.requestFocus();
					return;
				}else if( !pwdNew.equals(pwdAgain) )
				{
					CommonUtil.showToast(this, R.string.sync_toast_not_same_password, 3000);
					mEdtPwdAgain.requestFocus();
					return;
				}
			} 
			
			// Both uid and hash come from the preferences saved by the last successful login or
			// modify reply.
			CommonUtil.hideSystemKeyBoard(this, mEdtAccount);
			// 获取UID\HASH
			ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
			
			String app     = "wukong";
			String ac      = "modify";
			int uid        = spf.getShareRefInt("uid");
			String hash    = spf.getShareRefString("hash");
			String oldpwd  = pwd;
			String newpwd  = pwdNew;
			String sign = "";
			StringBuilder params = new StringBuilder();
			
			if( isChangePwd )
			{
				// The signature concatenates the raw, unencoded values in alphabetical key order
				// (app, hash, newpwd, nickname, oldpwd, uid, username); for example, with hash
				// "h", nickname "n", uid 5 and username "u" and no password change, the string
				// hashed below is "wukonghn5u".
				sign = CommonUtil.getMD5Str(app+hash+newpwd+nickname+oldpwd+uid+username);
				params.append("app=").append(app)
		        .append("&ac=").append(ac)
		        .append("&hash=").append(URLEncoder.encode(hash))
		        .append("&newpwd=").append(URLEncoder.encode(newpwd))
		        .append("&oldpwd=").append(URLEncoder.encode(oldpwd))
		        .append("&uid=").append(uid)
		        .append("&nickname=").append(URLEncoder.encode(nickname))
		        .append("&username=").append(URLEncoder.encode(username))
				.append("&sign=").append(sign);
			} else
			{
				// Same ordering without the two password values, matching the shorter parameter
				// list built below.
				sign = CommonUtil.getMD5Str(app+hash+nickname+uid+username);
				params.append("app=").append(app)
		        .append("&ac=").append(ac)
		        .append("&hash=").append(URLEncoder.encode(hash))
		        .append("&uid=").append(uid)
		        .append("&nickname=").append(URLEncoder.encode(nickname))
		        .append("&username=").append(URLEncoder.encode(username))
				.append("&sign=").append(sign);
			}

			// The constructor starts the thread itself, so no further call is needed.
			new doModifyThread(params.toString());
		}
	}
	
	//##########################//
	// LISTENER REGION
	private View.OnClickListener clickEvent = new View.OnClickListener()
	{
		// One listener serves the activity's buttons and the dialog's three buttons, told apart by
		// view id.
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.common_topbar_cancel:							//Cancel Buttom
					CommonUtil.hideSystemKeyBoard(SyncModifyActivity.this, mEdtAccount);
					Intent intent = new Intent(SyncModifyActivity.this, SyncControllerActivity.class);
					startActivity(intent);
					finish();
					break;
				case R.id.sync_modify_submit:							//Modify Buttom
					submitModify();
					break;
				case R.id.sync_modify_tv_password_visible:
					// Keeps the text label and the checkbox in step.
					mCbxVisible.setChecked( mCbxVisible.isChecked()? false:true );
					break;
				case R.id.sync_modify_avatar:
					CommonUtil.hideSystemKeyBoard(SyncModifyActivity.this, mEdtAccount);
					// The chooser is offered only when the SD card is mounted, since camera output
					// and cropped file are written to storage.
					if( FileUtils.isSDCardMounting() )
					{
						mChoiceMethodDialog.prepareUIAndShow();
					}else{
						CommonUtil.showToast(SyncModifyActivity.this, R.string.toast_sdcark_not_mounting, 3000);
					}
					break;
				case R.id.addskin_bt_photo:
					choiceMethod(true);
					break;
				case R.id.addskin_bt_choice:
					choiceMethod(false);
					break;
				// Drops the cropped file so the next submit posts no image, then shows the server
				// avatar or the default drawable.
				case R.id.addskin_bt_origin:
					avatarFile = null;
					if(avatarUrl.trim().length() > 0)
						new loadAvatar(avatarUrl);
					else
						mImgAvatar.setImageResource(R.drawable.sync_default_avatar);
					mChoiceMethodDialog.dismiss();
					break;
			}
		}
	};

	/**
	 * Top-anchored chooser whose buttons reuse the activity's clickEvent, so its actions are
	 * handled in the switch above.
	 */
	public class ChoiceMethodDialog extends Dialog
	{
		private View mView;
		private Button mMethodPhoto, mMethodChoice, mMethodOrigin;
		
		public ChoiceMethodDialog(Context context, int theme) {
			super(context, theme);
			buildComponents();
		}
		
		private void buildComponents()
		{
			mView = getLayoutInflater().inflate(R.layout.theme_addskin_choice_method, null);
			mMethodPhoto = (Button) mView.findViewById(R.id.addskin_bt_photo);
			mMethodChoice = (Button) mView.findViewById(R.id.addskin_bt_choice);
			mMethodOrigin = (Button) mView.findViewById(R.id.addskin_bt_origin);
			mMethodPhoto.setOnClickListener(clickEvent);
			mMethodChoice.setOnClickListener(clickEvent);
			mMethodOrigin.setOnClickListener(clickEvent);
			
			// The width is the shorter screen side, so the menu fits in either orientation; on
			// 1080x1920 it is 1080 pixels.
			int displayW = Controller.getInstance().getWindowW(), displayH = Controller.getInstance().getWindowH();
			int menuWidth = displayW > displayH? displayH: displayW;
			
			setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			Window window = getWindow();
			window.setWindowAnimations(R.style.StyleTopMenu);
			window.setGravity(Gravity.TOP);
			mView.setFocusableInTouchMode(true);
			setCanceledOnTouchOutside(true);
		}
		
		/**
		 * The restore-original button is shown only while a cropped avatar is pending.
		 */
		public void prepareUIAndShow()
		{
			if( avatarFile != null )
				mMethodOrigin.setVisibility(View.VISIBLE);
			else
				mMethodOrigin.setVisibility(View.GONE);
			
			show();
		}
	}
	// LISTENER REGION END
	//##########################//
	
	
	//##########################//
	// GESTURE EVENT REGION	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back behaves like the cancel button: it opens the sync controller screen and finishes
	    // this one.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) 
	    {
	    	Intent intent = new Intent(SyncModifyActivity.this, SyncControllerActivity.class);
			startActivity(intent);
			finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Page start and end are paired across onResume and onPause for the analytics agent's page
		// timing.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	// GESTURE EVENT REGION END
	//##########################//


	//##########################//
	// THREAD REGION
	private class doModifyThread implements Runnable
	{
		private String result;
		private String requestParam;
		/**
		 * Stores the body and starts its own thread; mHandler is a field initializer, so it is
		 * created on the constructing thread, the UI thread, before the worker starts.
		 */
		public doModifyThread(String params)
		{
			requestParam = params;
			new Thread(this).start();
		}
		
		@Override
		public void run()
		{
			// The overload with "avatar" and avatarFile adds the image to the post; avatarFile is
			// read from the worker thread at this moment.
			NetAccessUtil netAccessUtil = NetAccessUtil.getInstance(SyncModifyActivity.this);
			if(avatarFile == null)
				result = netAccessUtil.doHttpPost("http://www.sync-service.example/plugin/browser/user.php", requestParam);
			else
				result = netAccessUtil.doHttpPost("http://www.sync-service.example/plugin/browser/user.php", requestParam, "avatar", avatarFile);
			Message msg = new Message();
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
		
		/**
		 * Runs on the UI thread, so it may touch views, show toasts and start activities.
		 */
		private Handler mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				try{
					// A null or non-JSON result, or a missing key, throws and falls to the catch
					// block below.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					int resultCode = jsonObject.getInt("error");
					String resultStr = jsonObject.getString("msg");
					if(resultCode == 0)
					{
						JSONObject object = jsonObject.getJSONObject("data");
						
						// 更新同步参数
						ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
						// On error 0 every stored account value is replaced from the reply, so the
						// hash and uid used by later signed requests follow the server.
						spf.saveShareRefInt("uid", object.getInt("id"));
						spf.saveShareRefString("hash", object.getString("hash"));
						spf.saveShareRefString("nickname", object.getString("nickname"));
						spf.saveShareRefString("username", object.getString("username"));
						spf.saveShareRefString("avatar", object.getString("avatar"));
						spf.saveShareRefInt("auto_create", object.getInt("auto_create"));
						
						// only replace a remembered password when a new one was entered
						if( spf.getShareRefString("password").trim().length() > 0
								&& mEdtPwdAgain.getText().toString().trim().length() > 0 ) 
						{
							spf.saveShareRefString("password", mEdtPwdAgain.getText().toString().trim());
						}
						
						CommonUtil.showToast(SyncModifyActivity.this, resultStr, 3000);
						Intent intent = new Intent(SyncModifyActivity.this, SyncControllerActivity.class);
						startActivity(intent);
						finish();
					}else
					{
						CommonUtil.showToast(SyncModifyActivity.this, resultStr, 3000);
					}						

				} catch(Exception e)
				{
					// A toast appears only when the network state check returns 4; other parse or
					// network failures show nothing.
					if(NetAccessUtil.getInstance(SyncModifyActivity.this).checkNetworkState() == 4)
						CommonUtil.showToast(SyncModifyActivity.this, R.string.sync_toast_no_internet, 2500);
				}
			}
		};
	}
	// THREAD REGION END
	//##########################//
	
	//##########################//
	// Get & Show AVATAR Region	
	private class loadAvatar implements Runnable
	{
		private Drawable mDrawable;
		private String mUrl;
		/**
		 * Starts the download at once; the result reaches the view through mHandler.
		 */
		public loadAvatar(String url)
		{
			mUrl = url;
			new Thread(this).start();
		}
		
		@Override
		public void run()
		{
			mDrawable = NetAccessUtil.loadDrawable(SyncModifyActivity.this, mUrl);
			mHandler.sendEmptyMessage(0);
		}
		
		/**
		 * Created on the UI thread, where the loadAvatar object is built, so setting the drawable
		 * here happens on that thread.
		 */
		private Handler mHandler = new Handler()
		{
			@Override
		    public void handleMessage(Message msg)
			{
				// A failed load leaves mDrawable null and the current avatar unchanged.
				if(mDrawable != null)
				{
					mImgAvatar.setImageDrawable(mDrawable);
				}
			}
		};
	}
	// Get & Show AVATAR Region END
	//##########################//
}
