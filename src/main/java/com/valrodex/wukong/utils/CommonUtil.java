/*
 * Static helpers for toasts, animations, dates, the keyboard, hashing, version lookup, sync checks
 * and screenshots. The only shared state is the last toast, so each new toast cancels the one
 * before. The sync checks stack: canSync tests login and the network rule, each per-type check
 * adds a stored flag, and syncByLauncher starts one sync per passing type. Date helpers share
 * getDay, and getMD5Str also names FileCache files.
 */
package com.valrodex.wukong.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.runnable.ControllerSyncRunnable;
import com.valrodex.wukong.runnable.SyncRunnable;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 通用工具：提示、动画、键盘、时间、版本、同步条件等。
 * Times (getTimestampNow, getTimeTemp) are milliseconds, like the old bookmarks database.
 */
@SuppressLint("SimpleDateFormat")
public class CommonUtil {

	/**
	 * Static so the next showToast can cancel it from any screen; it is built from the application
	 * context, so no activity is held.
	 */
	private static Toast mToast;

	/**
	 * 显示提示，durationMs 超过 2000 时用长提示
	 */
	public static void showToast(Context context, String text, int durationMs) {
		if (mToast != null) {
			mToast.cancel();
		}
		// Only two lengths exist: 2000 ms or less gives a short toast and more gives a long one,
		// so copyTextToClipboard's 2000 is short.
		mToast = Toast.makeText(context.getApplicationContext(), text,
				durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		mToast.show();
	}

	public static void showToast(Context context, int resId, int durationMs) {
		showToast(context, context.getString(resId), durationMs);
	}

	/**
	 * 平移动画，数值为相对自身大小的比例
	 */
	public static Animation setTranslateAnim(float fromX, float toX, float fromY, float toY, int durationMs) {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(durationMs);
		return anim;
	}

	/**
	 * 缩放动画，中心点为相对自身大小的比例
	 */
	public static Animation setScaleAnim(float fromX, float toX, float fromY, float toY,
			float pivotX, float pivotY, int durationMs) {
		ScaleAnimation anim = new ScaleAnimation(fromX, toX, fromY, toY,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		anim.setDuration(durationMs);
		return anim;
	}

	public static Animation setAlphaAnim(float from, float to, int durationMs) {
		AlphaAnimation anim = new AlphaAnimation(from, to);
		anim.setDuration(durationMs);
		return anim;
	}

	/**
	 * 当前时间戳(毫秒)加上偏移
	 */
	public static long getTimestampNow(long offset) {
		return System.currentTimeMillis() + offset;
	}

	/**
	 * 今天(偏移 dayOffset 天)零点的时间戳(毫秒)
	 */
	public static long getTimeTemp(int dayOffset) {
		return getDay(dayOffset).getTimeInMillis();
	}

	/**
	 * 今天(偏移 dayOffset 天)的日期文字
	 */
	public static String getTimeString(int dayOffset) {
		return getDateByFormat(getDay(dayOffset).getTimeInMillis(), "yyyy-MM-dd");
	}

	private static Calendar getDay(int dayOffset) {
		Calendar calendar = Calendar.getInstance();
		// Zeroing the clock fields first keeps the result at local midnight. add rolls over month
		// and year ends, so dayOffset -1 on the first of a month gives the previous month's last
		// day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
		return calendar;
	}

	public static String getDateByFormat(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static void hideSystemKeyBoard(Context context, EditText edit) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	public static void showSystemKeyBoard(Context context, EditText edit) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
	}

	/**
	 * 对话框刚显示时窗口尚未获得焦点，稍后再弹出键盘
	 */
	public static void showSystemKeyBoardByDialog(final Context context, final EditText edit) {
		edit.postDelayed(new Runnable() {
			@Override
			public void run() {
				showSystemKeyBoard(context, edit);
			}
		}, 300);
	}

	/**
	 * 32位小写十六进制MD5
	 */
	public static String getMD5Str(String str) {
		try {
			// The 16 digest bytes become 32 hex characters. b & 0xff turns a signed byte into
			// 0..255, so -1 prints as ff rather than ffffffff.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 处理 http 链接的默认应用包名，未设置默认(只有选择框)时为 null
	 */
	public static String getDefaultPackageName(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		ResolveInfo info = context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// With no default set, resolveActivity returns the system chooser, whose package is
		// "android"; that case is reported as null, the same as no match.
		if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
			return null;
		}
		return info.activityInfo.packageName;
	}

	/**
	 * 是否为 http/https 网址(主机名需含点或为IP，不含空格)
	 */
	public static boolean urlIsValid(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase();
		return (lower.startsWith("http://") || lower.startsWith("https://"))
				&& Patterns.WEB_URL.matcher(url).matches();
	}

	public static int getApplicationVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getApplicationVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 已登录，且设置了仅wifi同步时当前连着wifi
	 */
	public static boolean canSync(Context context) {
		ShareReferencesUtil spf = Controller.getInstance().getSyncSPF();
		// Sync needs preferences, a uid of 0 or more and a non-empty hash. Failing any of these
		// returns false before the network is checked.
		if (spf == null || spf.getSyncUid(ShareReferencesUtil.SYNC_UID) < 0 || spf.getShareRefString(ShareReferencesUtil.SYNC_HASH).length() <= 0) {
			return false;
		}
		if (spf.getShareRefBoolean(ShareReferencesUtil.SYNC_ONWIFI)) {
			int state = NetAccessUtil.getInstance(context).checkNetworkState();
			// Wifi-only mode allows just states 2 and 3 from checkNetworkState, and any other
			// state blocks sync. With the flag off, any network will do.
			return state == 2 || state == 3;
		}
		return true;
	}

	public static boolean canSyncHistory(Context context) {
		// && runs canSync first, so the flag is read only after the preferences were found
		// non-null and the login checks passed; the two methods below do the same.
		return canSync(context) && Controller.getInstance().getSyncSPF().getShareRefBoolean(ShareReferencesUtil.SYNC_HISTORY);
	}

	public static boolean canSyncBookmark(Context context) {
		return canSync(context) && Controller.getInstance().getSyncSPF().getShareRefBoolean(ShareReferencesUtil.SYNC_BOOKMARK);
	}

	public static boolean canSyncHomeTabs(Context context) {
		return canSync(context) && Controller.getInstance().getSyncSPF().getShareRefBoolean(ShareReferencesUtil.SYNC_HOMETAB);
	}

	/**
	 * 对开启了自动同步的各类型(主页/书签/历史)做一次完整同步
	 */
	public static void syncByLauncher(Context context) {
		// Home tabs, bookmarks and history are tried in that order, each with its own runnable.
		// Each check calls canSync again, so a network change midway can start some types and not
		// others.
		if (canSyncHomeTabs(context)) {
			new ControllerSyncRunnable(context).syncRecordByType(SyncRunnable.TYPE_HOMETABS, 0);
		}
		if (canSyncBookmark(context)) {
			new ControllerSyncRunnable(context).syncRecordByType(SyncRunnable.TYPE_FAVORITE, 1);
		}
		if (canSyncHistory(context)) {
			new ControllerSyncRunnable(context).syncRecordByType(SyncRunnable.TYPE_HISTORYS, 2);
		}
	}

	/**
	 * 截图。width、height 为 -1 时取视图原大小；否则按宽度缩放后截取顶部 width x height。
	 */
	public static Bitmap takeScreenShot(View view, boolean isLandscape, int width, int height) {
		int viewW = view.getWidth();
		int viewH = view.getHeight();
		if (viewW <= 0 || viewH <= 0) {
			return null;
		}
		// Any non-positive size, not only -1, falls back to the view's own.
		int w = width > 0 ? width : viewW;
		int h = height > 0 ? height : viewH;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Scale comes from width alone and applies to both axes, so height only crops. A 1080x1920
		// view shot at 270x200 is drawn at 0.25 as 270x480, and the top 200 rows are kept.
		float scale = (float) w / viewW;
		canvas.scale(scale, scale);
		// view.draw paints in content coordinates, so shifting by the scroll offset puts the part
		// now scrolled into view at the bitmap's top-left.
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return bitmap;
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int getPhoneAndroidSDK() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The PopupWindow scroll-listener bug this worked around exists only below API 14; on the
	 * supported levels the window needs nothing.
	 */
	public static void fixPopupWindow(PopupWindow window) {
	}

	/**
	 * 保存图片的文件名，suffix 为空时用 .png
	 */
	public static String createSavePicName(String suffix) {
		// The name carries a 14-digit local time to the second, so two saves in one second
		// collide. Only a null suffix gets .png; an empty one leaves no extension.
		return "wukong_" + getDateByFormat(System.currentTimeMillis(), "yyyyMMddHHmmss")
				+ (suffix == null ? ".png" : suffix);
	}

	public static void clipboardCopy(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 复制并提示
	 */
	public static void copyTextToClipboard(Context context, String text, String toast) {
		clipboardCopy(context, text);
		showToast(context, toast, 2000);
	}

	/**
	 * 网站图标的边长(像素)，16dp
	 */
	public static int getFaviconSize(Context context) {
		return Math.round(16 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * 只有确定按钮的提示对话框
	 */
	public static void showWarnDialog(Context context, int titleId, int messageId) {
		new android.app.AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
