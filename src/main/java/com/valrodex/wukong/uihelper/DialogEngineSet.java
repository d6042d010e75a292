/*
 * Shows a radio list of four search engines in a bottom dialog on the settings screen, and stores
 * the query prefix of the engine the user picks. The constructor inflates the layout, wires each
 * radio button to this listener, and sizes and places the window. prepareUIAndShow reads the saved
 * prefix under the "browserEngine" key, checks the matching button and shows the dialog. onClick
 * writes the chosen prefix under the same key, passes the engine's display name to the settings
 * activity, and closes the dialog. The prefix strings compared in prepareUIAndShow and the ones
 * written in onClick are the shared contract between reading and writing.
 */
package com.valrodex.wukong.uihelper;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.valrodex.wukong.R;
import com.valrodex.wukong.SettingActivity;
import com.valrodex.wukong.controllers.Controller;

/**
 * @Title 搜索引擎选择框
 */
public class DialogEngineSet extends Dialog implements View.OnClickListener {
    
    private View mView;
    
    /**
     * The constructing context, cast once at construction. It supplies the window size used for
     * layout and receives onResponseEngineChoice after each pick.
     */
    private SettingActivity mActivity;
    
    private RadioButton mRbtBaidu;
    private RadioButton mRbtGoogle;
    private RadioButton mRbtSogou;
    private RadioButton mRbtSoso;
    
    /**
     * 
     * @param context
     * @param theme
     */
    public DialogEngineSet(Context context, int theme) {
        super(context, theme);
        // The cast requires the context to be a SettingActivity; any other context throws
        // ClassCastException before a view is built.
        this.mActivity = (SettingActivity) context;
        buildComponents();
        setCanceledOnTouchOutside(true);
    }
    
    private void buildComponents() {
        mView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_searchengine_choice, null);
        mRbtBaidu = (RadioButton) mView.findViewById(R.id.searchengine_choice_baidu);
        mRbtGoogle = (RadioButton) mView.findViewById(R.id.searchengine_choice_google);
        mRbtSogou = (RadioButton) mView.findViewById(R.id.searchengine_choice_sogou);
        mRbtSoso = (RadioButton) mView.findViewById(R.id.searchengine_choice_soso);
        
        // All four buttons share this dialog's onClick, which tells them apart by view id.
        mRbtBaidu.setOnClickListener(this);
        mRbtGoogle.setOnClickListener(this);
        mRbtSogou.setOnClickListener(this);
        mRbtSoso.setOnClickListener(this);
        
        // 设置菜单对话框的宽度
        int dialogWidth = 0;
        int displayW = mActivity.windowW;
        int displayH = mActivity.windowH;
        LinearLayout.LayoutParams paramsDialog;
        // The width is the shorter screen side, so the dialog is the same width in both
        // orientations: a 1080x1920 portrait window and a 1920x1080 landscape one both give 1080.
        if (displayW > displayH) {
            dialogWidth = displayH;
        } else {
            dialogWidth = displayW;
        }
        
        paramsDialog = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(mView, paramsDialog);
        
        Window dialogWindow = getWindow();
        dialogWindow.setWindowAnimations(R.style.StyleBottomMenu);
        // The x and y of this parameters object are edited and then passed to
        // onWindowAttributesChanged, so the new offsets reach the window.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.x = 0; // 新位置X坐标
        lp.y = displayH; // 新位置Y坐标

        onWindowAttributesChanged(lp);
        
        setCanceledOnTouchOutside(true);
        mView.setFocusableInTouchMode(true); // 如果没有 监听不到back事件
    }
    
    // 根据当前保存的搜索引擎选中对应项并显示
    public void prepareUIAndShow() {
        String engine = Controller.getInstance().getBrowerSPF().getDefaultEngine("browserEngine");
        // Matching ignores case. A saved prefix equal to none of the four changes no button, so
        // whatever was checked before stays checked.
        if (engine.equalsIgnoreCase("http://m.baidu.com/s?word=")) {
            mRbtBaidu.setChecked(true);
        } else if (engine.equalsIgnoreCase("https://www.google.com.hk/search?q=")) {
            mRbtGoogle.setChecked(true);
        } else if (engine.equalsIgnoreCase("http://m.sogou.com/web/searchList.jsp?keyword=")) {
            mRbtSogou.setChecked(true);
        } else if (engine.equalsIgnoreCase("http://wap.soso.com/sweb/search.jsp?key=")) {
            mRbtSoso.setChecked(true);
        }
        show();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchengine_choice_baidu:
                // Each saved prefix must equal, ignoring case, the one tested in
                // prepareUIAndShow, or reopening the dialog checks nothing.
                Controller.getInstance().getBrowerSPF().saveShareRefString("browserEngine", "http://m.baidu.com/s?word=");
                mActivity.onResponseEngineChoice(mActivity.getString(R.string.preference_searchengine_baidu));
                break;
            case R.id.searchengine_choice_google:
                Controller.getInstance().getBrowerSPF().saveShareRefString("browserEngine", "https://www.google.com.hk/search?q=");
                mActivity.onResponseEngineChoice(mActivity.getString(R.string.preference_searchengine_google));
                break;
            case R.id.searchengine_choice_sogou:
                Controller.getInstance().getBrowerSPF().saveShareRefString("browserEngine", "http://m.sogou.com/web/searchList.jsp?keyword=");
                mActivity.onResponseEngineChoice(mActivity.getString(R.string.preference_searchengine_sogou));
                break;
            case R.id.searchengine_choice_soso:
                Controller.getInstance().getBrowerSPF().saveShareRefString("browserEngine", "http://wap.soso.com/sweb/search.jsp?key=");
                mActivity.onResponseEngineChoice(mActivity.getString(R.string.preference_searchengine_soso));
                break;
            default:
                break;
        }
        // Reached after each handled radio click, so a pick both saves the engine and closes the
        // dialog.
        dismiss();
    }
    
}
