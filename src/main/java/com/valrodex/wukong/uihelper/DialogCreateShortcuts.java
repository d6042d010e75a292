/*
 * A one-time prompt that offers to put a launcher shortcut for this app on the home screen. The
 * dialog shows itself during construction and cannot be cancelled, so one of its two buttons must
 * be pressed. Either button records add_shortcuts as false and dismisses the dialog. Confirm first
 * calls hasShortcut, which looks up the launcher's favorites by the app label. Only when nothing
 * matches does it broadcast INSTALL_SHORTCUT with the app's launch intent, label and icon.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.utils.CommonUtil;

/**
 * 新建桌面快捷方式图标
 * 
 */
public class DialogCreateShortcuts extends Dialog implements View.OnClickListener {
	private Context mContext;
	private View mView;
	private Button mBtnSubmit, mBtnCancel;

	public DialogCreateShortcuts(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		buildComponents();

		// This is applied after buildComponents has already shown the dialog, and it still holds
		// while the dialog is showing.
		setCancelable(false); // 不可取消
	}

	private void buildComponents() {
		mView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_add_shortcuts, null);
		mBtnCancel = (Button) mView.findViewById(R.id.add_shortcuts_bt_cancel);
		mBtnSubmit = (Button) mView.findViewById(R.id.add_shortcuts_bt_confirm);
		mBtnCancel.setOnClickListener(this);
		mBtnSubmit.setOnClickListener(this);

		int displayW = Controller.getInstance().getWindowW();
		int displayH = Controller.getInstance().getWindowH();
		int menuWidth = displayW > displayH ? displayH : displayW;
		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleTopMenu); // 添加动画
		window.setGravity(Gravity.TOP);
		mView.setFocusableInTouchMode(true);

		// Construction therefore displays the dialog; calling prepareUIAndShow again only calls
		// show.
		prepareUIAndShow();
	}

	public void prepareUIAndShow() {
		show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_shortcuts_bt_confirm:
			confirm();
			break;
		default:
			break;
		}
		// 此项之后不再有效
		Controller.getInstance().getSystemSPF().saveShareRefBoolean("add_shortcuts", false);
		dismiss();
	}

	private void confirm() {
		if (!hasShortcut(mContext)) {
			final Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// 创建快捷方式的Intent
			Intent shortcutIntent = mContext.getPackageManager()
					.getLaunchIntentForPackage(mContext.getPackageName());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			// If the label lookup throws, title stays null and the shortcut carries a null name.
			String title = null;
			try {
				final PackageManager pm = mContext.getPackageManager();
				title = pm
						.getApplicationLabel(
								pm.getApplicationInfo(mContext.getPackageName(),
										PackageManager.GET_META_DATA))
						.toString();
			} catch (Exception e) {
			}
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			// This asks the launcher not to add a second copy of a shortcut with the same name.
			shortcut.putExtra("duplicate", false);
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
					mContext, R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			// 发送广播
			mContext.sendBroadcast(shortcut);
			// The toast follows the broadcast at once and does not confirm that the launcher
			// acted.
			CommonUtil.showToast(mContext, R.string.app_add_shortcuts_success,
					2000);
		}
	}

	/**
	 * Returns true only when the favorites query yields at least one row titled with the app
	 * label. A null cursor, which the resolver returns for an unknown provider, counts as no
	 * shortcut.
	 */
	public static boolean hasShortcut(Context cx) {
		boolean result = false;
		// 获取当前应用名称
		String title = null;
		try {
			final PackageManager pm = cx.getPackageManager();
			title = pm.getApplicationLabel(
					pm.getApplicationInfo(cx.getPackageName(),
							PackageManager.GET_META_DATA)).toString();
		} catch (Exception e) {
		}

		final String uriStr;
		// API levels below 8 query the older launcher's settings authority; later levels query
		// launcher2's.
		if (Build.VERSION.SDK_INT < 8) {// Android 2.2以下版本
			uriStr = "content://com.android.launcher.settings/favorites?notify=true";
		} else {
			uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
		}

		final Uri CONTENT_URI = Uri.parse(uriStr);
		final Cursor c = cx.getContentResolver().query(CONTENT_URI, null,
				"title=?", new String[] { title }, null);
		if (c != null) {
			if (c.getCount() > 0) {
				result = true;
			}
			// The cursor is closed whichever way the count turns out.
			c.close();
		}
		return result;
	}
}
