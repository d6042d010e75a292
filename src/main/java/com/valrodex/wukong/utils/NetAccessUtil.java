/*
 * Sends HTTP requests through Apache HttpClient and returns the response bodies as strings, and
 * loads images from a URL with an app-private file cache. Both POST methods first check
 * isNetAccessEnable and build the body from an '&'-separated "key=value" string. They then apply
 * timeouts and a gzip Accept-Encoding header in setHttpReqControl and run the request on a new
 * client from getHttpClient. The body is read through getContentFromGZIP only on status 200, and
 * the client's connection manager is shut down after a response. getHttpClient routes through the
 * fixed proxy whenever isCmwapNet reports a cmwap connection. Failures are printed or swallowed
 * and show up as a null result.
 */
package com.valrodex.wukong.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 自定义网络请求工具类
 */
@SuppressLint("DefaultLocale")
public class NetAccessUtil {

	private static final String TAG = "NetAccessUtil";
	/**
	 * Both timeouts are in milliseconds (15 * 1000 = 15 s) and are applied to each POST in
	 * setHttpReqControl.
	 */
	private final int mConnectTimeout = 15 * 1000;
	private final int mReadTimeout = 15 * 1000;
	//
	public static final String mCmwapNet_IP = "10.0.0.172"; // 移动网络代理
	public static final int mCmwapNet_Port = 80; // 端口
	//
	private static NetAccessUtil INSTANCE = null;
	/**
	 * The Context used for connectivity checks; through getInstance it is the Context passed on
	 * the first call.
	 */
	private Context mContext = null;

	public NetAccessUtil(Context ct) {
		mContext = ct;
	}

	/**
	 * Lazily creates one shared instance; later calls return that instance unchanged, whatever ctx
	 * they pass.
	 */
	public static NetAccessUtil getInstance(Context ctx) {
		if (INSTANCE == null) {
			INSTANCE = new NetAccessUtil(ctx);
		}
		return INSTANCE;
	}

	/**
	 * 判断网络是否可用
	 * @param ctx
	 * @return false表示不可用，true表示可用
	 */
	public static boolean isNetAccessEnable(Context ctx) {
		// Starts true and is cleared only when there is no active network or it is not connected;
		// a roaming connection still counts as enabled.
		boolean isEnable = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) { // 连接未建立
			isEnable = false;
		} else if (netInfo.isRoaming()) {
			// 漫游网络中
		}
		return isEnable;
	}

	/**
	 * 检测当前网络状态
	 * @return 1：仅移动网络连接，2：仅wifi连接，3：移动网络和wifi均已连接，4：移动网络和wifi均未连接，0：其他
	 */
	public int checkNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 检查网络连接
		// A device without one of the radios (wifi-only, say) has no NetworkInfo for it; null
		// counts as not connected.
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		State mobile = mobileInfo == null ? null : mobileInfo.getState();
		State wifi = wifiInfo == null ? null : wifiInfo.getState();

		// Any state other than CONNECTED, including CONNECTING or a null state, counts as not
		// connected, so 1 means mobile up with wifi down, and so on through 4.
		if (mobile == State.CONNECTED && wifi != State.CONNECTED) {
			return 1;
		} else if (mobile != State.CONNECTED && wifi == State.CONNECTED) {
			return 2;
		} else if (mobile == State.CONNECTED && wifi == State.CONNECTED) {
			return 3;
		} else if (mobile != State.CONNECTED && wifi != State.CONNECTED) {
			return 4;
		}
		return 0;
	}

	/**
	 * 上传图片
	 * @param urlStr
	 * @param mParams	多个参数之间以&分隔，各值先经 URLEncoder 编码
	 * @param mPhotoKey
	 * @param mFile
	 * @return
	 */
	public String doHttpPost(String urlStr, String mParams, String mPhotoKey,
			File mFile) {
		// Stays null when the network is off, the status is not 200, or anything throws; callers
		// must treat null as failure.
		String hpResponse = null;
		if (isNetAccessEnable(mContext)) {
			try {
				HttpPost mHttpPost = new HttpPost(urlStr);
				MultipartEntity mMultipartEntity = new MultipartEntity();
				// 设置image
				if (mFile != null) {
					// The file part is always labelled image/jpg, whatever the file's real type.
					FileBody mFileBody = new FileBody(mFile,"image/jpg");
					mMultipartEntity.addPart(mPhotoKey, mFileBody);
				}
				// 设置parameters
				if (mParams != null) {
					// Each pair becomes a UTF-8 text part after its value is URL-decoded in
					// setParamValue.
					setHttpPostParams(mMultipartEntity, mParams);
				}
				mHttpPost.setEntity(mMultipartEntity);
				//
				setHttpReqControl(mHttpPost);
				
				DefaultHttpClient client = getHttpClient();
				HttpResponse httpResponse = client.execute(mHttpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					hpResponse = getContentFromGZIP(httpResponse);
				}
				// Reached only after execute returns; the client is created per request and is not
				// reused.
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hpResponse;
	}
	 

	private void setHttpPostParams(MultipartEntity mSimpleMultipartEntity,
			String mParams) throws UnsupportedEncodingException {
		// Segments without '=' are skipped, and so are the empty segments produced by "&&". A
		// string with no '&' is treated as a single pair.
		if (mParams.contains("&")) {
			String[] paramArray = mParams.split("&");
			for (int i = 0; i < paramArray.length; i++) {
				if (paramArray[i].contains("=")) {
					setParamValue(mSimpleMultipartEntity, paramArray[i]);
				}
			}
		} else {
			if (mParams.contains("=")) {
				setParamValue(mSimpleMultipartEntity, mParams);
			}
		}
	}

	private void setParamValue(MultipartEntity mSimpleMultipartEntity,
			String mParams) throws UnsupportedEncodingException {
		// Split at the first '=' only ("k=" gives an empty value, "=v" an empty key); the value
		// comes URL-encoded from the caller and is decoded here.
		String[] item = mParams.split("=", 2);
		String value = "";
		if (item.length == 2) {
			value = URLDecoder.decode(item[1], "UTF-8");
		}
		StringBody mStringBody = new StringBody(value, Charset.forName("UTF-8")); 
		// A repeated key is added as another part; nothing merges duplicates.
		mSimpleMultipartEntity.addPart(item[0],mStringBody);
	}

	private void setHttpReqControl(HttpPost mHttpPost){
		// These names are the string forms of HttpClient's connection timeout and socket timeout
		// parameters.
		mHttpPost.getParams().setParameter("http.connection.timeout",
				mConnectTimeout);
		mHttpPost.getParams().setParameter("http.socket.timeout",
				mReadTimeout);
		// 设置gzip，加快传送数据速度
		mHttpPost.addHeader("Accept-Encoding", "gzip");
	}
	
	/**
	 * Peeks at the first two bytes and rewinds with mark/reset, so the body is decoded from its
	 * start either way. Gzip is detected from those bytes rather than from a Content-Encoding
	 * header. The text is then read as UTF-8 in 128-char chunks, and any exception returns null.
	 */
	private String getContentFromGZIP(HttpResponse httpResponse) {
		String strResult = null;
		try {
			InputStream inStream = httpResponse.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(inStream);
			bis.mark(2);
			// 取前两个字节
			byte[] header = new byte[2];
			// On an empty body result is -1, the plain branch is taken and the loop reads nothing,
			// giving "".
			int result = bis.read(header);
			// reset输入流到开始位置
			bis.reset();
			// 判断是否是GZIP格式
			int headerData = getShort(header);
			// Gzip 流 的前两个字节是 0x1f8b
			if (result != -1 && headerData == 0x1f8b) {
				inStream = new GZIPInputStream(bis);
			} else {
				inStream = bis;
			}
			InputStreamReader reader = new InputStreamReader(inStream, "utf-8");
			char[] data = new char[128];
			int readSize;
			StringBuffer sb = new StringBuffer();
			while ((readSize = reader.read(data)) > 0) {
				sb.append(data, 0, readSize);
			}
			strResult = sb.toString();
			bis.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}

	private int getShort(byte[] data) {
		// Combines two bytes big-endian. For example, 0x1f and 0x8b (-117 as a byte) give 0x1f00 |
		// 0x8b = 0x1f8b; a negative first byte sign-extends and can never match.
		return (data[0] << 8) | (data[1] & 0xff);
	}
 
	/**
	 * 向网络发出POST请求
	 * @param urlStr
	 * @param mParams	多个参数之间以&分隔，各值先经 URLEncoder 编码
	 * @return
	 */
	public String doHttpPost(String urlStr, String mParams) {
		// With a null mParams the POST is sent with no body. Only IOException is caught here, so a
		// runtime exception from the request reaches the caller.
		String hpResponse = null;
		if (isNetAccessEnable(mContext)) {
			try {
				HttpPost mHttpPost = new HttpPost(urlStr);
				// 设置parameters
				if (mParams != null) {
					List<BasicNameValuePair> mBasicNameValuePair = getHttpPostParams(mParams);
					// UrlEncodedFormEntity encodes the values that getParamValue decoded again, so
					// callers pass each value encoded exactly once.
					mHttpPost.setEntity(new UrlEncodedFormEntity(
							mBasicNameValuePair, "UTF-8"));
				}
				//
				setHttpReqControl(mHttpPost);
				
				DefaultHttpClient client = getHttpClient();
				HttpResponse httpResponse = client.execute(mHttpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					hpResponse = getContentFromGZIP(httpResponse);
				}
				client.getConnectionManager().shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return hpResponse;
	}
 

	private List<BasicNameValuePair> getHttpPostParams(String mParams)
			throws UnsupportedEncodingException {
		// The capacity of 5 is only a sizing hint; the list grows for more pairs.
		List<BasicNameValuePair> mNameValuePairs = new ArrayList<BasicNameValuePair>(
				5);
		if (mParams.contains("&")) {
			String[] paramArray = mParams.split("&");
			for (int i = 0; i < paramArray.length; i++) {
				if (paramArray[i].contains("=")) {
					mNameValuePairs.add(getParamValue(paramArray[i]));
				}
			}
		} else {
			if (mParams.contains("=")) {
				mNameValuePairs.add(getParamValue(mParams));
			}
		}
		return mNameValuePairs;
	}

	/**
	 * Same splitting rules as setParamValue: split at the first '=', the value URL-decoded.
	 */
	private BasicNameValuePair getParamValue(String mParams)
			throws UnsupportedEncodingException {
		String[] item = mParams.split("=", 2);
		String value = "";
		if (item.length == 2) {
			value = URLDecoder.decode(item[1], "UTF-8");
		}
		return new BasicNameValuePair(item[0], value);
	}

	/**
	 * 发出HTTP GET请求
	 * @param url
	 * @return
	 */
	public String HttpGet(String url) {
		// An empty param makes getHttpGetParam return "", so the URL is requested as given.
		return HttpGet(url, "");
	}
	/**
	 * 发出HTTP GET请求
	 * @param url
	 * @param param 参数ID1=值1&ID2=值2...
	 * @return
	 */
	public String HttpGet(String url, String param) {
		// param must not be null. There is no connectivity or status check, so the body of any
		// response, error pages included, is returned; protocol or I/O failures return null.
		String mGetParams = getHttpGetParam(param);

		DefaultHttpClient httpclient = getHttpClient();
		HttpUriRequest request = new HttpGet(url + mGetParams);
		String result = null;

		try {
			HttpResponse response = httpclient.execute(request);
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * "?1=1" is a leading dummy pair, so every real pair can be appended with '&'. Example: "a=x
	 * y&b=2" gives "?1=1&a=x+y&b=2". Only values are encoded, not keys. An empty string gives "",
	 * so the url is unchanged. Every segment needs an '=' (the value after it may be empty or hold
	 * more '='), or item[1] throws outside the try block.
	 */
	private String getHttpGetParam(String mParams) {
		StringBuilder mGetParams = new StringBuilder();
		if (mParams.contains("&")) {
			mGetParams.append("?1=1");
			String paramArray[] = mParams.split("&");
			for (int i = 0; i < paramArray.length; i++) {
				mGetParams.append("&");
				String[] item = paramArray[i].split("=", 2);
				item[1] = URLEncoder.encode(item[1]);
				mGetParams.append(item[0]).append("=").append(item[1]);
			}
		} else if (mParams.contains("=")) {
			mGetParams.append("?1=1").append("&");
			String[] item = mParams.split("=", 2);
			item[1] = URLEncoder.encode(item[1]);
			mGetParams.append(item[0]).append("=").append(item[1]);
		}
		return mGetParams.toString();
	}

	/**
	 * Returns a new client on every call; the caller owns it and shuts down its connection
	 * manager.
	 */
	public  DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		if (isCmwapNet()) {
			httpclient.getParams().setParameter("http.route.default-proxy",
					new HttpHost(mCmwapNet_IP, mCmwapNet_Port));
		}
		return httpclient;
	}


	/**
	 * 判断是否是cmwap接入网络方式
	 * @return
	 */
	public boolean isCmwapNet() {
		// Compares the active network's extra info case-insensitively; with no active network or
		// no extra info, "" never matches.
		String netInfo = "";
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobiNetInfo = cm.getActiveNetworkInfo();
		if (mobiNetInfo != null && mobiNetInfo.getExtraInfo() != null) {
			netInfo = mobiNetInfo.getExtraInfo().toLowerCase();
		}
		return netInfo.equalsIgnoreCase("cmwap");
	}
	
	/**
	 * 
	 * 根据URL获取Drawable，优先读取本地缓存，否则从网络下载并写入缓存
	 */
	public static Drawable loadDrawable(Context context, String urlStr) {
		Drawable drawable = null;
		// One cache file per URL, named from CommonUtil.getMD5Str(urlStr) plus ".img" in the app's
		// private file storage.
		String cachePathString = CommonUtil.getMD5Str(urlStr)
				+ ".img";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = -1;
		try {
				// A missing cache file throws here, which sends control to the download branch. A
				// cached file that does not decode yields null, with no new download.
				FileInputStream fis = context.openFileInput(cachePathString);
				byte[] buffer = new byte[1024];
				while ((len = fis.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				fis.close();
				InputStream is = new ByteArrayInputStream(baos.toByteArray());
				drawable = Drawable.createFromStream(is, null);
		} catch (Exception e) {
			try {
				// The download uses URL.openStream directly, without the timeouts or proxy
				// settings used by the request methods.
				URL url = new URL(urlStr);
				InputStream is = url.openStream();
				byte[] buffer = new byte[1024];
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				is.close();
				//
				is = new ByteArrayInputStream(baos.toByteArray());
				// The downloaded bytes are cached before decoding; bytes that do not decode to an
				// image are removed again, so a later call downloads anew. Any download failure
				// returns null.
				FileOutputStream fos = context.openFileOutput(cachePathString,
						Context.MODE_PRIVATE);
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();
				drawable = Drawable.createFromStream(is, null);
				if (drawable == null) {
					context.deleteFile(cachePathString);
				}
				is.close();
			} catch (Exception e2) {
			}
		}

		return drawable;
	}
 }
