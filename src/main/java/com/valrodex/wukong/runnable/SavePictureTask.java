/*
 * Downloads an image on a background thread, decodes it and writes it as a PNG to a given path. It
 * then shows a failure or success toast on the UI thread. execute takes the image URL first and
 * the target file path second.
 */
package com.valrodex.wukong.runnable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.valrodex.wukong.R;
import com.valrodex.wukong.utils.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 保存图片异步任务
 */
public class SavePictureTask extends AsyncTask<String, String, String>{
    private static final String TAG = "SavePictureTask";
    
    private Context mContext;
    private File mFile;
    private String mFilePath; //存储文件路径
    
    public SavePictureTask(Context context) {
        mContext = context;
    }
    
    @Override
    protected String doInBackground(String... params) {
        URL url = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        
        String resultStr = null;
        
        // Kept so onPostExecute can show where the file was written.
        this.mFilePath = params[1];
        
        try {
            // Any IOException from connecting, reading or writeFile, including the one raised when
            // nothing decoded, turns into the result "error".
            url = new URL(params[0]);
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            
            //得到网络返回的输入流
            inputStream = conn.getInputStream();
            
            if(inputStream.toString().length() <= 38){
                resultStr = "error";
            }else{
                //保存图片
                Bitmap imgSave = BitmapFactory.decodeStream(inputStream);
                writeFile(params[1],imgSave);
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            resultStr = "error";
        }
        
        // null means success.
        return resultStr;
    }

    @Override
    protected void onPostExecute(String result) {
        // Any result other than "error", including null, is shown as success with the saved path
        // appended.
        if(result != null && result.equals("error")){
            CommonUtil.showToast(mContext, R.string.toast_msg_download_pic_failure, 2000);
        }else{
            String successStr = mContext.getString(R.string.customdialog_itemtext_savepic_success)+mFilePath;
            CommonUtil.showToast(mContext,successStr,2000);
        }
        super.onPostExecute(result);
    }

    /**
     * 写文件至指定路径(文件路径已存在时会覆盖)
     * @param filePath 文件存储路径(文件路径+名称=路径)
     * @param imgSave 要保存的图片Bitmap
     * @throws IOException when there is no picture or the file cannot be created or written, so
     *         the task reports the error
     */
    public void writeFile(String filePath,Bitmap imgSave) throws IOException {
        // decodeStream returns null for data it cannot decode, which ends here.
        if(imgSave == null || (imgSave != null && imgSave.toString().length() <= 0)){
            throw new IOException("no picture decoded"); // nothing is saved
        }
        
        try {
            mFile = new File(filePath);
            // An existing file is deleted and recreated. createNewFile throws IOException when the
            // parent directory is missing.
            if(mFile.exists()){
                mFile.delete();
            }
            
            mFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(mFile);
            // The quality value has no effect for PNG, which is lossless.
            imgSave.compress(Bitmap.CompressFormat.PNG, 100, fo);
            fo.flush();
            fo.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "文件未找到:"+e.getMessage());
            throw e;
        } catch (IOException e) {
            Log.d(TAG, "文件创建错误:"+e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
}
