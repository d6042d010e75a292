/*
 * Wraps network checks and plain HTTP calls over the Apache HttpClient. A static instance keeps
 * the first Context it gets, used for connectivity checks and by getHttpClient, which routes
 * through a fixed proxy when the active network reports cmwap. The two doHttpPost variants first
 * require a connected network, send a multipart or a url-encoded form with timeouts and a gzip
 * Accept-Encoding header, and return the body on HTTP 200 via getContentFromGZIP, which unpacks it
 * only when its first two bytes are the GZIP magic. HttpGet builds a query string and returns the
 * body as is, and loadDrawable is a separate image loader with a file cache.
 */
package com.valrodex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import com.valrodex.wukong.utils.CommonUtil;

public class NetAccessUtil {
    private static final String TAG = "NetAccessUtil";
    private static final boolean DEBUG = false;

    /**
     * Set on the first getInstance call; later calls return it whatever Context they pass.
     */
    private static NetAccessUtil INSTANCE = null;

    /**
     * Both timeouts are in milliseconds and are applied per request in setHttpReqControl.
     */
    private final int ConnectTimeout = 15000;

    private final int ReadTimeout = 15000;

    /**
     * Proxy host and port that getHttpClient uses when isCmwapNet is true.
     */
    public static final String CmwapNet_IP = "10.0.0.172";

    public static final int CmwapNet_Port = 80;

    private Context mContext = null;

    public NetAccessUtil(Context ct) {
        mContext = ct;
    }

    public static NetAccessUtil getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new NetAccessUtil(ctx);
        }
        return INSTANCE;
    }

    /**
     * A connected active network gives true; roaming only logs when DEBUG is on and still returns
     * true. No active network returns false.
     */
    public boolean isNetAccessEnable(Context ctx) {
        ConnectivityManager cmgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = cmgr.getActiveNetworkInfo();
        if ((ninfo != null) && (ninfo.isConnected())) {
            if (ninfo.isRoaming()) {
                if (DEBUG) {
                    Log.d(TAG, "---Roaming !!!  no connect!!!");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 1 when only mobile is connected, 2 when only wifi is, 3 for both and 4 for neither.
     */
    public int checkNetworkState() {

        ConnectivityManager cManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without one of the radios (wifi-only, say) has no NetworkInfo for it; null
        // counts as not connected.
        NetworkInfo mobileInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        State mobile = mobileInfo == null ? null : mobileInfo.getState();
        State wifi = wifiInfo == null ? null : wifiInfo.getState();

        // The four branches cover every combination of the two states; anything other than
        // CONNECTED, including a missing network, counts as not connected.
        if (wifi != State.CONNECTED && mobile == State.CONNECTED) {
            if (DEBUG) {
                Log.i(TAG, "++mobile is connected and wifi is not connected***");
            }
            return 1;
        } else if (mobile != State.CONNECTED && wifi == State.CONNECTED) {
            if (DEBUG) {
                Log.i(TAG, "++mobile is not connected and wifi is connected***");
            }
            return 2;
        } else if (mobile == State.CONNECTED && wifi == State.CONNECTED) {
            if (DEBUG) {
                Log.i(TAG, "++mobile and wifi is connected***");
            }
            return 3;
        } else if (mobile != State.CONNECTED && wifi != State.CONNECTED) {
            if (DEBUG) {
                Log.i(TAG, "++mobile and wifi is not connected***");
            }
            return 4;
        }
        return 0;
    }

    /**
     * Multipart POST: the file goes under filePartName as image/jpg and params are parsed from
     * "a=1&b=2" form, values URL-encoded. Returns the body only on HTTP 200; any exception or other status gives null.
     */
    public String doHttpPost(String urlServer, String params, String filePartName, File file) {
        String responseJSon = null;
        // Without a connected active network no request is made and null comes back.
        if (isNetAccessEnable(mContext)) {
            try {
                HttpPost req = new HttpPost(urlServer);                 
                MultipartEntity builder = new MultipartEntity();
                                
                // A null file sends only the text parts, and null params send only the file part.
                if(file != null){   
                    FileBody fileBody = new FileBody(file, "image/jpg");   
                    builder.addPart(filePartName, fileBody);  
                }                
                
                if(params != null){
                    setHttpPostParams(builder,params);
                }           
                req.setEntity(builder);
                setHttpReqControl(req);
                DefaultHttpClient client = getHttpClient();
                HttpResponse httpResponse = client.execute(req);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    responseJSon = getContentFromGZIP(httpResponse);
                }
                // A new client is made per call and shut down once the body has been read, so
                // nothing is shared between requests.
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return responseJSon;
    }

    /**
     * Pieces without "=" are dropped: "a=1&flag&c=x%20y" adds parts a with "1" and c with "x y". A
     * string with neither "&" nor "=" adds nothing.
     */
    private void setHttpPostParams(MultipartEntity builder,String param) throws UnsupportedEncodingException {
        if(param.contains("&")){
            String[] arr = param.split("&");
            for(int i=0;i<arr.length;i++){
                if(arr[i].contains("=")){
                    setParamValue(builder,arr[i]);
                }
            }
        }else if(param.contains("=")){
            setParamValue(builder,param);
        }
    }

    /**
     * Split at the first "=": "k=v" gives v, "k=" gives "", "=v" gives an empty name. The value comes
     * URL-encoded from the caller and is decoded here.
     */
    private void setParamValue(MultipartEntity builder, String  param) throws UnsupportedEncodingException {
        String[] tempStr = param.split("=", 2);
        String value="";
        if(tempStr.length==2){
            value = URLDecoder.decode(tempStr[1], "UTF-8");
        }
        builder.addPart(tempStr[0], new StringBody(value,Charset.forName("UTF-8")));
    }

    /**
     * CONNECTION_TIMEOUT bounds connecting and SO_TIMEOUT bounds each wait for data, both 15 s.
     * Asking for gzip is why responses go through getContentFromGZIP.
     */
    private void setHttpReqControl(HttpPost req) {
        req.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ConnectTimeout);
        req.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, ReadTimeout);
        req.addHeader("Accept-Encoding", "gzip");
    }
    
    private String getContentFromGZIP(HttpResponse response){
        String resultJSon = null;
        try {
            InputStream is = response.getEntity().getContent();          
            BufferedInputStream bis = new BufferedInputStream(is);
            // mark(2) lets reset rewind after the first two bytes are peeked, so the stream handed
            // on, gzip or plain, still starts at byte 0.
            bis.mark(2);
            // 取前两个字节
            byte[] header = new byte[2];
            int result = bis.read(header);
            // reset输入流到开始位置
            bis.reset();
            // 判断是否是GZIP格式
            int headerData = getShort(header);
            is = (result != -1 && headerData == 0x1f8b) ? new GZIPInputStream(bis) : bis;
            // The body is decoded as UTF-8 whatever charset the response declares, and read in
            // 128-char chunks until no more chars come; any exception gives null.
            InputStreamReader isr = new InputStreamReader(is,"utf-8");
            char[] data = new char[128];
            StringBuffer sb = new StringBuffer();
            int readsize = 0;
            while( (readsize = isr.read(data)) > 0){
                sb.append(data,0,readsize);
            }
            resultJSon = sb.toString();
            bis.close();
            isr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultJSon;
    }
    
    /**
     * byte转换成双字节
     */
    private int getShort(byte[] data) {
        // Big-endian: the first byte is the high half and the second is masked to 0..255, so bytes
        // 0x1f and 0x8b give 0x1f8b.
        return (data[0] << 8) | data[1] & 0xff;
    }

    /**
     * Sends params as a url-encoded UTF-8 form body; null params send a POST with no body. Only
     * IOException is caught, and the result rules match the multipart variant.
     */
    public String doHttpPost(String urlServer, String params) {
        String responseJSon = null;
        if (isNetAccessEnable(mContext)) {
            try {
                HttpPost req = new HttpPost(urlServer);

                if(params != null){
                    List<BasicNameValuePair> paramsList=getHttpPostParams(params);
                    req.setEntity(new UrlEncodedFormEntity(paramsList, HTTP.UTF_8));
                }               
                setHttpReqControl(req);
                                
                DefaultHttpClient client = getHttpClient();
                HttpResponse httpResponse;
                httpResponse = client.execute(req);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    responseJSon = getContentFromGZIP(httpResponse);
                }
                client.getConnectionManager().shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return responseJSon;
    }

    /**
     * Same splitting as setHttpPostParams: pieces lacking "=" are skipped, so "x=1&y" yields the
     * single pair x with "1".
     */
    private List<BasicNameValuePair> getHttpPostParams(String params) throws UnsupportedEncodingException {
        List<BasicNameValuePair> paramsList=new ArrayList<BasicNameValuePair>(5);
        if(params.contains("&")){
            String[] arr = params.split("&");
            for(int i=0;i<arr.length;i++){
                if(arr[i].contains("=")){
                    paramsList.add(getParamValue(arr[i]));
                }
            }
        }else if(params.contains("=")){
            paramsList.add(getParamValue(params));
        }
        return paramsList;
    }
    
    /**
     * Values are URL-decoded here and encoded again by UrlEncodedFormEntity, so "a%20b" is sent as
     * the value "a b" in form encoding.
     */
    private BasicNameValuePair getParamValue(String  param) throws UnsupportedEncodingException {
        String[] tempStr = param.split("=", 2);
        String value="";
        if(tempStr.length==2){
            value = URLDecoder.decode(tempStr[1], "UTF-8");
        }
        return new BasicNameValuePair(tempStr[0], value);
    }
    
    /**
     * Same as HttpGet(url, ""), which adds no query string.
     */
    public String HttpGet(String url){
        return HttpGet(url, "");
    }
    
    /**
     * Unlike doHttpPost, this checks no connectivity, sets no timeouts and returns the body for
     * any status code; protocol or IO errors give null.
     */
    public String HttpGet(String url, String params) {
        String httpUrl = url + getHttpGetParam(params);
        DefaultHttpClient httpClient = getHttpClient();
        HttpUriRequest request = new HttpGet(httpUrl);
        String result = null;
        try {
            HttpResponse response = httpClient.execute(request);
            result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        
        return result;
    }

    /**
     * "?1=1" lets every pair be prefixed with "&", e.g. "a=x y&b=2" becomes "?1=1&a=x+y&b=2". Each
     * pair needs an "=" (the value after it may be empty or hold more "="). An empty params
     * string adds nothing.
     */
    private String getHttpGetParam(String params) {
        StringBuilder sb = new StringBuilder();
        if(params.contains("&")){
            sb.append("?1=1");
            String[] arr = params.split("&");
            for(int i=0;i<arr.length;i++){
                sb.append("&");
                String[] s = arr[i].split("=", 2);
                // The one-argument URLEncoder.encode uses the platform default charset and turns
                // spaces into "+".
                s[1] = URLEncoder.encode(s[1]);
                sb.append(s[0]).append("=").append(s[1]);
            }
        }else if(params.contains("=")){
            sb.append("?1=1");
            sb.append("&");
            String[] s = params.split("=", 2);
            s[1] = URLEncoder.encode(s[1]);
            sb.append(s[0]).append("=").append(s[1]);
        }
        return sb.toString();
    }

    /**
     * A new client per call; on cmwap the default proxy route goes to CmwapNet_IP:CmwapNet_Port,
     * otherwise connections are direct.
     */
    public DefaultHttpClient getHttpClient(){
        DefaultHttpClient client = null;
        // Set http proxy
        if (isCmwapNet()) {
            client = new DefaultHttpClient();
            HttpHost proxy = new HttpHost(CmwapNet_IP, CmwapNet_Port);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }else{
          client = new DefaultHttpClient();
        }
        return client;
    }
    
    public boolean isCmwapNet(){
        ConnectivityManager conn = (ConnectivityManager) mContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = conn.getActiveNetworkInfo();
        // No active network or no extra info leaves "", so the result is false; the lowercasing is
        // followed by a case-insensitive compare anyway.
        String extraInfo="";
        if (activeNet != null && activeNet.getExtraInfo() != null)
            extraInfo = activeNet.getExtraInfo().toLowerCase();
            
        return (extraInfo
                .equalsIgnoreCase("cmwap"));
    }
    
    /**
     * Cache file name is the MD5 of the url plus ".img", in app-private storage. A cache file that
     * opens is used; otherwise the image is downloaded, cached, then decoded, and bytes that are
     * no image are removed from the cache again. Download or write failures return null.
     */
    public static Drawable loadDrawable(Context context, String imageURL) {
    
      Drawable drawable = null;
      boolean isHasImformationCache;
      // The same url always maps to the same file name, so repeated calls for one url share one
      // cache entry.
      String cachePathString = CommonUtil.getMD5Str(imageURL) + ".img";
      // This buffer collects either the cached bytes or, if opening the cache file failed, the
      // downloaded bytes.
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    
      try {
          /* 判断缓存文件是否存在，如果存在则读取出来，不保存重复文件 */
          FileInputStream fileInputStream = context.openFileInput(cachePathString);
          int len = 0;
          byte[] buffer = new byte[1024];
          while ((len = fileInputStream.read(buffer)) != -1) {
              byteArrayOutputStream.write(buffer, 0, len);
          }
          fileInputStream.close();
          InputStream ins = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
          drawable = Drawable.createFromStream(ins, null);
          isHasImformationCache = true;
      } catch (Exception e) {
          // Any failure opening or reading the cache, such as a missing file, sends the call to
          // the network.
          isHasImformationCache = false;
      }
      if (!isHasImformationCache) {
          try {
              InputStream in = new URL(imageURL).openStream();
              int len = 0;
              byte[] buffer = new byte[1024];
              while ((len = in.read(buffer)) != -1) {
                  byteArrayOutputStream.write(buffer, 0, len);
              }
              in.close();
    
              InputStream ins = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
              // MODE_PRIVATE overwrites any earlier file of this name, and the bytes are written
              // before decoding is tried.
              FileOutputStream stream = context.openFileOutput(cachePathString,
                      Context.MODE_PRIVATE);
              stream.write(byteArrayOutputStream.toByteArray());
              stream.flush();
              stream.close();
              drawable = Drawable.createFromStream(ins, null);
              // Removing undecodable bytes means the next call fetches the url again instead of
              // reading the bad file.
              if (drawable == null) {
                  context.deleteFile(cachePathString);
              }
              ins.close();
    
          } catch (Exception e) {
              return null;
          }
      }
      return drawable;
    } 
 
}
