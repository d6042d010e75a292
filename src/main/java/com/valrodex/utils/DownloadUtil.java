/*
 * Starts a file download only after two gates: storage must be usable, and no entry in the
 * Controller's download list may already have the same url. A url match either opens the
 * downloaded file, when that entry was set to auto-install, or shows an already-downloaded toast,
 * and the new download is dropped. Otherwise a DownloadItem is registered with the Controller and
 * started.
 */
package com.valrodex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.valrodex.controllers.Controller;
import com.valrodex.model.item.DownloadItem;
import com.valrodex.wukong.R;

import java.io.File;
import java.util.List;

public class DownloadUtil {

    /**
     *  从已下载目录中匹配该url的下载项，避免重复下载。如存在可选择是否安装
     * */
    private static boolean checkExistTask(Context context, String url){
      List<DownloadItem> list = Controller.getInstance().getDownloadList();
      boolean downloadNow = true;
      
      // Stops at the first entry whose url equals the requested one; the comparison is exact, with
      // no normalising of the url.
      items:for(DownloadItem item:list){
          if(item.getUrl().equals(url)){
              if(item.getAutoInstall()==1){
                  File file = new File(IOUtils.getDownloadFolder(context), item.getFileName());
                  String path = file.getAbsolutePath();
                
                  //打开已下载的文件
                  Intent readIntent = DownloadOpenFile.openFile(path);
                  context.startActivity(readIntent);
                  
              }else{
                  //提醒已下载
                  ToastUtil.showToast(context,context.getString(R.string.Main_DownloadExistMsg),2500);
              }
              downloadNow = false;
              break items;
          } 
      }
      return downloadNow;
    }
    
    /**
     *  初始化下载信息，并对接到controller 开始下载
     * */
    public static void startDownload(Context context, String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength,int autoInstall) {
        
        // Passing notify true means a storage problem also shows an error dialog before the call
        // returns.
        if (!checkCardState(context, true)) {
            return;
        }
        
        if (!checkExistTask(context, url)) {
            return;
        }
         
        DownloadItem item = new DownloadItem(context, url,autoInstall);
        Controller.getInstance().addToDownload(item);
        item.startDownload();
        ToastUtil.showToast(context,context.getString(R.string.Main_DownloadStartedMsg), 2500);
    }
    
    public static boolean checkCardState(Context context, boolean notify) {
        String status = Environment.getExternalStorageState();
        
        // Storage counts as usable when external storage is mounted or the app has a cache
        // directory; the error path runs only when both fail.
        if (status.equals(Environment.MEDIA_MOUNTED) ||
                context.getCacheDir() != null) {
            return true;
        }
        
        int title;
        int error;

        // MEDIA_SHARED, storage exported over USB, gets its own message; the title is the same in
        // both branches.
        if (status.equals(Environment.MEDIA_SHARED)) {
            title = R.string.Commons_SDCardErrorTitle;
            error = R.string.Commons_SDCardErrorSDUnavailable;
         } else {
            title = R.string.Commons_SDCardErrorTitle;
            error = R.string.Commons_SDCardErrorNoSDMsg;
        }
        
        // With notify false a caller can test storage silently and just read the boolean.
        if (notify) {
            showErrorDialog(context, title, error);
        }
        return false;
    }

    public static void showErrorDialog(Context context, int title, int error) {
        (new AlertDialog.Builder(context))
        .setTitle(title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(error)
        .setPositiveButton(R.string.Commons_Ok, null)
        .show();
    }
}
