// Stand-in for ShareSDK's Platform (sharing/sign-in service, not available here): a share completes; a sign-in starts the
// authorize adapter that the manifest names, then completes for the system properties sharesdk.user.id and sharesdk.user.name, else reports an error.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

public class Platform {

	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;
	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_SHARE = 9;

	private final String name;
	private final Context context;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(String name, Context context) {
		this.name = name;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** The token is the URL-safe Base64 (no padding) of "id\nname" in UTF-8, so a server can read both back. */
	public void authorize() {
		startAuthorizeAdapter();
		String id = System.getProperty("sharesdk.user.id");
		String userName = System.getProperty("sharesdk.user.name");
		if (id == null || userName == null) {
			listener.onError(this, ACTION_AUTHORIZING, new IllegalStateException(name + " sign-in is not available"));
			return;
		}
		db.token = Base64.getUrlEncoder().withoutPadding()
				.encodeToString((id + "\n" + userName).getBytes(StandardCharsets.UTF_8));
		db.userId = id;
		db.expiresIn = 7200;
		db.expiresTime = System.currentTimeMillis() + db.expiresIn * 1000;
		listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
	}

	/** Creates the adapter class named by the application's meta-data "AuthorizeAdapter" and calls its onCreate(). */
	private void startAuthorizeAdapter() {
		try {
			String adapter = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("AuthorizeAdapter");
			((AuthorizeAdapter) Class.forName(adapter).newInstance()).onCreate();
		} catch (Exception e) {
			throw new IllegalStateException("the manifest names no AuthorizeAdapter that can be created", e);
		}
	}

	public void share(ShareParams params) {
		listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
	}

	public static class ShareParams {
		public int shareType;

		public void setTitle(String title) {
		}

		public void setText(String text) {
		}

		public void setImagePath(String imagePath) {
		}

		public void setImageUrl(String imageUrl) {
		}

		public void setUrl(String url) {
		}

		public void setTitleUrl(String titleUrl) {
		}

		public void setSite(String site) {
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
