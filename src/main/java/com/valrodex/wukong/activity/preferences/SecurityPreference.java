/*
 * Shows the browser's security settings and clears browsing data on request. Three switches mirror
 * boolean keys in the SPF_BROWER preferences file, and each change is committed at once; a change
 * listener registered in onCreate then makes MainActivity reapply the preferences. Cache, cookie
 * and form-data clears go through a yes/no dialog. History and bookmark clears go through a bottom
 * menu whose Do button carries the choice (0, 1 or 2) in its tag. Each clearer starts its own
 * thread in its constructor and reports back to a Handler created on the main thread, and that
 * Handler closes the shared progress dialog.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.wukong.components.SwitchView;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.wukong.utils.FileUtils;
import com.valrodex.wukong.utils.ShareReferencesUtil;
import com.valrodex.wukong.R;
import com.valrodex.wukong.MainActivity;

/**
 * Settings screen for cookie, form-data and password switches and for clearing browser data. Each
 * clear first asks for confirmation, then shows mProgressDialog, does the work on a new thread
 * (web view calls run on the main thread), and dismisses the dialog through a Handler on the main thread.
 */
public class SecurityPreference extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Bound to SPF_BROWSER_ENABLE_COOKIES: refreshUI loads its state and onCheckedChanged writes
     * it back.
     */
    private SwitchView acceptCookie ;
    /**
     * Holds the confirmation dialog last built by showYesNoDialog; the Yes and No listeners
     * dismiss whatever this field holds when they run.
     */
    private Dialog                      mDialog;
    private SwitchView password ;
    private SwitchView saveForm ;
    /**
     * Assigned by each doClear method just before its clearer is constructed; that clearer's
     * handler dismisses it once the background work sends its message.
     */
    private ProgressDialog              mProgressDialog;
    
    /**
     * All five buttons send clicks to onClick, which dispatches on the view id.
     */
    private Button clearCache ;
    private Button clearHistory ;
    private Button clearBookmark ;
    private Button clearCookie ;
    private Button clearForm ;
    
    private Dialog clearBottomMenu=null;//底部弹出对话框
    /**
     * Content view of clearBottomMenu, inflated once by initBottomMenu.
     */
    private View clearBottomMenuView=null;
    
    /**
     * Clicking one of these radio buttons stores 0, 1 or 2 in doClearBtn's tag.
     */
    private  RadioButton historyOnlyBtn ;
    private  RadioButton bookmarkOnlyBtn ;
    private RadioButton bothBtn ;
    /**
     * Its tag holds the pending choice as an Integer: 0 is history only, 1 is bookmarks only, 2 is
     * both.
     */
    private Button doClearBtn ;
    private Button cancelBtn ;

    
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and
     * onDestroy needs the same instance to unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener    mPreferenceChangeListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout_security);
        // buildComponents must run first because refreshUI uses the switch fields it looks up.
        // onClick also relies on initBottomMenu having created clearBottomMenu and doClearBtn.
        buildComponents();
        refreshUI();
        initBottomMenu();
        // 添加配置修改监听器
         mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
             @Override
             public void onSharedPreferenceChanged( SharedPreferences sharedPreferences,
                     String key ) {
                // 当配置修改时更新配置
                if (MainActivity.INSTANCE != null) MainActivity.INSTANCE.applyPreferences();
             }
         };

         // Registered after refreshUI has set the switches, so only preference writes made after
         // this point reach MainActivity. The null check skips the call when there is no
         // MainActivity instance.
         getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0)
                 .registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    /**
     * Wires the title, the back button, the five clear buttons and the three switches to this
     * activity's listeners.
     */
    private void buildComponents(){
        ((TextView) this.findViewById(R.id.setting_title)).setText(this
                .getString(R.string.Setting_Item_Security));
        this.findViewById(R.id.setting_back)
                .setOnClickListener(this);
        
        //清除数据
        clearCache =  (Button) this.findViewById(R.id.setting_security_clearCache);
        clearHistory =  (Button) this.findViewById(R.id.setting_security_clearHistory);
        clearBookmark =  (Button) this.findViewById(R.id.setting_security_clearbookmark);
        clearCookie =  (Button) this.findViewById(R.id.setting_security_clearCookie);
        clearForm =  (Button) this.findViewById(R.id.setting_security_clearForm);
        clearCache.setOnClickListener(this);
        clearHistory.setOnClickListener(this);
        clearBookmark.setOnClickListener(this);
        clearCookie.setOnClickListener(this);
        clearForm.setOnClickListener(this);
        
        //表单相关
        acceptCookie= (SwitchView)this.findViewById(R.id.setting_security_acceptCookie);
        saveForm= (SwitchView)this.findViewById(R.id.setting_security_saveForm);
        password= (SwitchView)this.findViewById(R.id.setting_security_password);

        acceptCookie.setOnCheckedChangeListener(this);
        saveForm.setOnCheckedChangeListener(this);
        password.setOnCheckedChangeListener(this);

    }
    /**
     * 界面的刷新，通过重新读取系统参数完成刷新
     */
    private void refreshUI() {
      //数据恢复默认
        acceptCookie.setChecked(false);
        saveForm.setChecked(false);
        password.setChecked(false);
        
        // A missing key reads as true, so when nothing has been saved yet all three switches show
        // as enabled.
        SharedPreferences sharedPreferences = getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0);
        boolean enableCookies = sharedPreferences.getBoolean(
                ShareReferencesUtil.SPF_BROWSER_ENABLE_COOKIES, true);
        boolean enableFormData = sharedPreferences.getBoolean(
                ShareReferencesUtil.SPF_BROWSER_ENABLE_FORM_DATA, true);
        boolean enablePasswords = sharedPreferences.getBoolean(
                ShareReferencesUtil.SPF_BROWSER_ENABLE_PASSWORD, true);
        // Each switch is reset to false above and turned on only when its preference is true. For
        // example, enableCookies=false leaves acceptCookie unchecked.
        if(enableCookies){
            acceptCookie.setChecked(true);
        }
        if(enableFormData){
            saveForm.setChecked(true);
        }
        if(enablePasswords){
            password.setChecked(true);
        }

        
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.setting_security_clearCache:
            clearCache();
            break;

        // The history and bookmark buttons do not clear anything at once. They preset the tag and
        // the matching radio button, then open the bottom menu, where the user confirms.
        case R.id.setting_security_clearHistory:
            doClearBtn.setTag(0);
            historyOnlyBtn.setChecked(true);
            clearBottomMenu.show();
            break;
        case R.id.setting_security_clearbookmark:
            doClearBtn.setTag(1);
            bookmarkOnlyBtn.setChecked(true);
            clearBottomMenu.show();
            break;
        case R.id.setting_security_clearCookie:
            clearCookies();
            break;
        case R.id.setting_security_clearForm:
            clearFormData();
            break;
            /**
             * 公共
             */
        case R.id.setting_back:
            this.finish();
            break;
        // These radio buttons only change the pending choice; nothing is cleared until the Do
        // button is pressed.
        case R.id.setting_security_clear_history:
            doClearBtn.setTag(0);
            break;
        case R.id.setting_security_clear_bookmarks:
            doClearBtn.setTag(1);
            break;
        case R.id.setting_security_clear_both:
            doClearBtn.setTag(2);
            break;
        case R.id.setting_security_clear_do:
            // The tag is read back through toString and Integer.valueOf. For example, after the
            // both button is tapped the tag is 2, and history and bookmarks are both cleared.
            doClearHistoryBookmarks(Integer.valueOf(doClearBtn.getTag().toString()));
            clearBottomMenu.dismiss();
            break;
        case R.id.setting_security_clear_cancel:
            clearBottomMenu.dismiss();
            break;
        }
   
        
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.setting_security_password:
            // commit writes synchronously on the main thread, to the same file the listener
            // registered in onCreate watches.
            getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0)
                    .edit()
                    .putBoolean(ShareReferencesUtil.SPF_BROWSER_ENABLE_PASSWORD,isChecked).commit();
            break;
        case R.id.setting_security_acceptCookie:
            getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0)
                    .edit()
                    .putBoolean(ShareReferencesUtil.SPF_BROWSER_ENABLE_COOKIES,isChecked).commit();
            break;
        case R.id.setting_security_saveForm:
            getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0)
                    .edit()
                    .putBoolean(ShareReferencesUtil.SPF_BROWSER_ENABLE_FORM_DATA,isChecked).commit();
            break;
        default:
            ;
        }
    }
    /**
     * 初始化底部弹出对话框
     * 
     */
    private void initBottomMenu(){
        // The null check means the dialog and its views are built only once per activity instance,
        // even if this method is called again.
        if(clearBottomMenu==null){
            clearBottomMenu=new Dialog(this,R.style.transparentFrameWindowStyle);
            clearBottomMenuView =getLayoutInflater().inflate(R.layout.setting_security_bottom_menu_clear, null);
            
            historyOnlyBtn=(RadioButton) clearBottomMenuView.findViewById(R.id.setting_security_clear_history);
            bookmarkOnlyBtn=(RadioButton) clearBottomMenuView.findViewById(R.id.setting_security_clear_bookmarks);
            bothBtn=(RadioButton) clearBottomMenuView.findViewById(R.id.setting_security_clear_both);
            doClearBtn=(Button) clearBottomMenuView.findViewById(R.id.setting_security_clear_do);
            cancelBtn=(Button) clearBottomMenuView.findViewById(R.id.setting_security_clear_cancel);
            
            // Starts at choice 0 (history), so the tag already holds a number before any radio
            // button is clicked.
            doClearBtn.setTag(0);
            
            historyOnlyBtn.setOnClickListener(this);
            bookmarkOnlyBtn.setOnClickListener(this);
            bothBtn.setOnClickListener(this);
            doClearBtn.setOnClickListener(this);
            cancelBtn.setOnClickListener(this);
            clearBottomMenu.setContentView(clearBottomMenuView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            
            Window window = clearBottomMenu.getWindow();   
            window.setWindowAnimations(R.style.main_menu_animstyle);                   //添加动画                        
            WindowManager.LayoutParams wl = window.getAttributes();   
            
            wl.x = 0;   
            wl.y =  this.getWindowManager().getDefaultDisplay().getHeight();   
            //place the dialog at the bottom of the screen
            clearBottomMenu.onWindowAttributesChanged(wl);      
            //cancel it on touch outside
            clearBottomMenu.setCanceledOnTouchOutside(true); 
        }
    }
    /**
     * Base for clearers that report a history/bookmark choice. The message's what value is the
     * choice, and after dismissing the progress dialog the handler calls clearAutoCloudSync with
     * the history and bookmark flags for that choice.
     */
    private abstract class AbstractClearer implements Runnable {
        /**
         * Created in a field initializer, so the no-argument Handler binds to the looper of the
         * thread that constructs the clearer. That is the main thread when construction starts
         * from onClick, which lets handleMessage touch the dialog.
         */
        protected Handler mHandler = new Handler() {
                                       @Override
                                       public void handleMessage(
                                               Message msg ) {
                                           mProgressDialog.dismiss();
                                           // Example: what 1 gives the flags (false, true),
                                           // bookmarks only. Any value other than 0, 1 or 2 only
                                           // dismisses the dialog.
                                           switch(msg.what){
                                           case 0:
                                               BookmarksProviderWrapper.clearAutoCloudSync(SecurityPreference.this,true,false);
                                               break;
                                           case 1:
                                               BookmarksProviderWrapper.clearAutoCloudSync(SecurityPreference.this,false,true);      
                                               break;
                                           case 2:
                                               BookmarksProviderWrapper.clearAutoCloudSync(SecurityPreference.this,true,true);      
                                               break;
                                           }

                                       }
                                   };
    }

    /**
     * The progress dialog is shown before the clearer starts, so the field is already set when the
     * clearer's handler dismisses it.
     */
    private void doClearHistory() {
        mProgressDialog = ProgressDialog.show(
                this,
                getResources().getString(R.string.Commons_PleaseWait),
                getResources().getString(
                        R.string.Commons_ClearingHistory));
        // Constructing the clearer starts its thread, so no reference to it needs to be kept.
        new HistoryClearer();

    }

    /**
     * Asks for confirmation first; only the Yes button reaches doClearHistory.
     */
    private void clearHistory() {
        showYesNoDialog(this,
                R.string.Commons_ClearHistory,
                R.string.Commons_NoUndoMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View v ) {
                        mDialog.dismiss();
                        doClearHistory();
                    }

                });

    }

    /**
     * Deletes history rows on its own thread, then clears the history of each open web view on the
     * main thread.
     */
    private class HistoryClearer implements Runnable {
        /**
         * Field initializers run before the constructor body, so this handler exists before the
         * thread started in the constructor can send to it.
         */
        private Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(
                                            Message msg ) {
                                        mProgressDialog.dismiss();
                                        BookmarksProviderWrapper.clearAutoCloudSync(SecurityPreference.this,true,false);
                                    }
                                };

        public HistoryClearer() {
            new Thread(this).start();
        }

        public void run() {
            // Runs off the main thread, so the content-resolver deletion does not block the UI.
            BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getContentResolver(), true, false);

            // web views are used on the UI thread only
            runOnUiThread(new Runnable() {
                public void run() {
                    for( CustomWebView webView :  Controller.getInstance()
                                                      .getWebViews() ) {
                        webView.clearHistory();
                    }
                }
            });

            // The runnable from runOnUiThread is queued on the main thread before this message.
            // The web views are therefore cleared before the dialog is dismissed and
            // clearAutoCloudSync is called with history only.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Same pattern as doClearHistory: show the dialog, then start the clearer.
     */
    private void doClearFormData() {
        mProgressDialog = ProgressDialog.show(
                this,
                getResources().getString(R.string.Commons_PleaseWait),
                getResources().getString(
                        R.string.Commons_ClearingFormData));
        new FormDataClearer();

    }

    /**
     * Confirmation step; Yes closes mDialog and then starts the form-data clear.
     */
    private void clearFormData() {
        showYesNoDialog(this,
                R.string.Commons_ClearFormData,
                R.string.Commons_NoUndoMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View v ) {
                        mDialog.dismiss();
                        doClearFormData();
                    }

                });

    }

    /**
     * The web-view calls do all the work here, and they run on the main thread. The background
     * thread only posts them and signals the handler.
     */
    private class FormDataClearer implements Runnable {
        private Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(
                                            Message msg ) {
                                        mProgressDialog.dismiss();
                                    }
                                };

        public FormDataClearer() {
            new Thread(this).start();
        }

        public void run() {
            // web views are used on the UI thread only
            runOnUiThread(new Runnable() {
                public void run() {
                    for( CustomWebView webView :  Controller.getInstance()
                                                      .getWebViews() ) {
                        webView.clearFormData();
                    }
                }
            });

            // Sent after the runnable is queued, so the dialog closes only after the form data has
            // been cleared.
            handler.sendEmptyMessage(0);
        }
    }

    private void doClearCache() {
        mProgressDialog = ProgressDialog.show(
                this,
                getResources().getString(R.string.Commons_PleaseWait),
                getResources().getString(
                        R.string.Commons_ClearingCache));
        new CacheClearer();

    }

    /**
     * Confirmation step for the cache; only Yes reaches doClearCache.
     */
    private void clearCache() {
        showYesNoDialog(this,
                R.string.Commons_ClearCache,
                R.string.Commons_NoUndoMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View v ) {
                        mDialog.dismiss();
                        doClearCache();
                    }

                });

    }

    /**
     * Clears the web-view cache on the main thread and deletes the app cache directory's files on
     * the background thread.
     */
    private class CacheClearer implements Runnable {
        private Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(
                                            Message msg ) {
                                        mProgressDialog.dismiss();
                                    }
                                };

        public CacheClearer() {
            new Thread(this).start();
        }

        public void run() {
            // web views are used on the UI thread only
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only the first web view's clearCache(true) is called. When no web views are
                    // open, this step does nothing.
                    if (!Controller.getInstance().getWebViews().isEmpty()) ( Controller.getInstance()
                            .getWebViews() ).get(0).clearCache(true);
                }
            });

            // Files in the app cache directory are removed as well as the WebView cache.
            FileUtils.deleteFilesByDirectory(getCacheDir());
            // Sent after the directory deletion finishes. The posted web-view runnable is already
            // ahead of it on the main thread.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Shows the progress dialog, then starts CookiesClearer on its own thread.
     */
    private void doClearCookies() {
        mProgressDialog = ProgressDialog.show(
                this,
                getResources().getString(R.string.Commons_PleaseWait),
                getResources().getString(
                        R.string.Commons_ClearingCookies));
        new CookiesClearer();

    }
    /**
     * Confirmation step for cookies; only Yes reaches doClearCookies.
     */
    private void clearCookies() {
        showYesNoDialog(this,
                R.string.Commons_ClearCookies,
                R.string.Commons_NoUndoMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View v ) {
                        mDialog.dismiss();
                        doClearCookies();
                    }

                });

    }
    private class CookiesClearer implements Runnable {
        private Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(
                                            Message msg ) {
                                        mProgressDialog.dismiss();
                                    }
                                };

        public CookiesClearer() {
            new Thread(this).start();
        }

        public void run() {
            // Called directly on the background thread, unlike the web-view calls in the other
            // clearers.
            CookieManager.getInstance().removeAllCookie();

            handler.sendEmptyMessage(0);
        }
    }
    /**
     * choice comes from doClearBtn's tag and is passed unchanged to the clearer.
     */
    private void doClearHistoryBookmarks(int choice){
        mProgressDialog = ProgressDialog.show(
                this,
                getResources().getString(R.string.Commons_PleaseWait),
                getResources().getString(
                        R.string.Commons_ClearingHistoryBookmarks));
        new HistoryBookmarksClearer(choice);
        
    }
    /**
     * Uses mChoice both to pick which rows to clear and, through AbstractClearer's handler, to
     * pick the flags passed to clearAutoCloudSync.
     */
    private class HistoryBookmarksClearer extends AbstractClearer {
        private int mChoice=0;
        public HistoryBookmarksClearer(int choice) {
            // super() runs AbstractClearer's field initializer, which creates mHandler on the
            // calling main thread before the worker thread exists.
            super();
            this.mChoice=choice;
            // start only after the choice is set
            new Thread(this).start();
        }

        public void run() {
            // A choice outside 0 to 2 clears nothing but still sends the message, so the progress
            // dialog is still dismissed.
            switch(mChoice){
            case 0:
                BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getContentResolver(), true, false);
                break;
            case 1:
                BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getContentResolver(), false, true);
                break;
            case 2:
                BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getContentResolver(), true, true);
                break;
            }
            // The what value passed here is the same choice that selected the deletion above, so
            // the handler's cloud-sync flags match the rows removed.
            mHandler.sendEmptyMessage(mChoice);
        }
    }
    /**
     * Builds a fresh dialog on each call and stores it in mDialog. This method only wires the No
     * button to dismiss it, so each onYes passed in here dismisses mDialog itself before doing its
     * work.
     */
    private void showYesNoDialog(Context context,
             int title, int message,
            View.OnClickListener onYes) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.common_dialog_warn_yesno, null);
        mDialog = new Dialog(context, R.style.Common_Dialog_Theme);

        // Cancelable, so the Back key closes the dialog without running onYes.
        mDialog.setCancelable(true);
        mDialog.setContentView(view);

        ((TextView) view.findViewById(R.id.common_yesnodialog_title))
                .setText(context.getString(title));
        ((TextView) view.findViewById(R.id.common_yesnodialog_msg))
                .setText(context.getString(message));

        // The caller's listener runs on Yes; its own mDialog.dismiss() closes this dialog because
        // mDialog was just set to it.
        view.findViewById(R.id.common_yesnodialog_yes)
                .setOnClickListener(onYes);

        view.findViewById(R.id.common_yesnodialog_no)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View v ) {
                        mDialog.dismiss();
                    }
                });

        mDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume and onPause must be called as a pair for this page to be counted.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the MobclickAgent.onResume call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate, so preference edits no longer call
        // MainActivity.applyPreferences through this activity after it is destroyed.
        getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
}
