/*
 * Advanced browser settings screen with a JavaScript switch, a button that opens the search engine
 * settings activity, and three bottom-sheet dialogs that choose the user agent, the plugin state
 * and the bookmark storage. onCreate binds the views and shows the stored JavaScript flag. It then
 * builds the three dialogs once, each preselecting the stored value. Every tap, whether on the
 * main layout or inside a dialog, reaches the single onClick, which either shows a dialog or saves
 * a choice and dismisses it. Writes to the SPF_BROWER preference file make a registered listener
 * ask MainActivity to reapply its preferences, and onDestroy removes that listener.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.components.SwitchView;
import com.valrodex.utils.Constant;
import com.valrodex.wukong.R;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.SettingActivity;
import com.valrodex.wukong.utils.ShareReferencesUtil;

/**
 * SetAdvancedPreference
 */
public class AdvancedPreference extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	/** Define Bottom Menu View **/
	//User Agent
	private RadioButton defaultUABtn;
	private RadioButton pcUABtn;
	private RadioButton iphoneUABtn;
	private Button uaCancelBtn;
	//Adobe Flash
	private RadioButton openalwayADTBtn;
	private RadioButton openneedADTBtn;
	private RadioButton closeADTBtn;
	private Button adtCancelBtn;
	//Bookmark Mode
	private RadioButton androidBtn;
    private RadioButton internalBtn;
	private Button bookmarkCancelBtn;
	
	/** Defined Component **/
	private Button engineBtn;
	private Button userAgentBtn;
	private Button AdtBtn;
	private Button bookmarkModeBtn;
	private SwitchView javaScript;
	
	/** Defined Bottom Menu **/
	private Dialog UAMenu = null;
    /**
     * Each dialog and its inflated view are created by the matching init method and then reused;
     * onClick calls show and dismiss on them without null checks, which relies on onCreate having
     * built all three.
     */
    private View UAMenuView = null;
    
    private Dialog ADTMenu = null;
    private View ADTMenuView = null;
    
    private Dialog BookmarkMenu = null;
    private View BookmarkMenuView = null;

	/** Defined Global Object**/ 
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout_advanced);

		buildComponents();
		// Must follow buildComponents, because it reads the javaScript field that method assigns.
		refreshUI();
		
		/** Call init function of user agent, default adobe flash and bookmark storage **/
		initSetDefaultUserAgent();
		// The dialogs are built here, before any click can reach onClick.
		initSetDefaultADT();
        initSetBookmarkStorage();
		
		// This fires for a change to any key in the browser settings, not only those on this
		// screen. It requires MainActivity.INSTANCE to be non-null at that time.
		mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {       
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// When MainActivity.INSTANCE is null the new value is only stored and nothing is
				// reapplied here.
				if (MainActivity.INSTANCE != null) MainActivity.INSTANCE.applyPreferences();
			}
		};
		// SharedPreferences holds registered listeners only weakly, so the listener is kept in a
		// field; an anonymous listener with no other reference could be collected and stop firing.
		getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}

	/**
	 * Build the view of component and operation
	 */
	private void buildComponents() {
		//Set the title
		((TextView) findViewById(R.id.setting_title)).setText(this.getString(R.string.Setting_Item_Advanced));
		
		//Set the back button
		findViewById(R.id.setting_back).setOnClickListener(this);

		//Button init
		engineBtn = ((Button) findViewById(R.id.setting_advanced_searchEngine));
		userAgentBtn = ((Button) findViewById(R.id.setting_advanced_setUA));
		AdtBtn = ((Button) findViewById(R.id.setting_advanced_adt));
		bookmarkModeBtn = ((Button) findViewById(R.id.setting_advanced_bookmarkMode));
		
		engineBtn.setOnClickListener(this);
		userAgentBtn.setOnClickListener(this);
		AdtBtn.setOnClickListener(this);
		bookmarkModeBtn.setOnClickListener(this);
		
		//Switch Init
		javaScript = (SwitchView) findViewById(R.id.setting_advanced_javaScript);

		javaScript.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Update the UI
	 */
	private void refreshUI() {
		// Starting from unchecked makes the switch end in exactly the stored state, whatever it
		// held before.
		javaScript.setChecked(false);

		// An unset key counts as enabled, so on first use the switch shows JavaScript as on.
		boolean mark = getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).getBoolean(ShareReferencesUtil.SPF_BROWSER_ENABLE_JAVASCRIPT, true);
		if (mark){
			javaScript.setChecked(true);
		}
	}
	/**
	 * The button click operation
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_advanced_searchEngine:
			Intent intent =  new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		
		// These three only open a dialog; the buttons inside the dialogs carry their own ids and
		// are routed to this same handler.
		case R.id.setting_advanced_setUA:
			UAMenu.show();
			break;
		case R.id.setting_advanced_adt:
			ADTMenu.show();
			break;
		case R.id.setting_advanced_bookmarkMode:
		    BookmarkMenu.show();
			break;
			
		// Each dialog choice saves its value and dismisses the dialog through its setter; each
		// cancel only dismisses, leaving the stored value as it was.
		case R.id.setting_advanced_ua_default:
			setDefaultUserAgent(Constant.USER_AGENT_DEFAULT);
			break;
		case R.id.setting_advanced_ua_pc:
			setDefaultUserAgent(Constant.USER_AGENT_DESKTOP);
			break;
		case R.id.setting_advanced_ua_iphone:
			setDefaultUserAgent(Constant.USER_AGENT_IPHONE);
			break;
		case R.id.setting_advanced_ua_cancel:
			UAMenu.dismiss();
			break;
			
		case R.id.setting_advanced_adt_openalway:
			// PluginState.toString gives the enum constant's name, e.g. "ON_DEMAND", which
			// initSetDefaultADT compares against the same strings.
			setDefaultADT(WebSettings.PluginState.ON.toString());
			break;
		case R.id.setting_advanced_adt_openneed:
			setDefaultADT(WebSettings.PluginState.ON_DEMAND.toString());
			break;
		case R.id.setting_advanced_adt_close:
			setDefaultADT(WebSettings.PluginState.OFF.toString());
			break;
		case R.id.setting_advanced_adt_cancel:
			ADTMenu.dismiss();
			break;
			
        case R.id.setting_advanced_bookmark_android:
            // Stored in the app's default preferences, not in the SPF_BROWER file that the change
            // listener watches.
            setBookmarkStorage("STOCK");
            break;
        case R.id.setting_advanced_bookmark_internal:
            setBookmarkStorage("INTERNAL");
            break;
        case R.id.setting_advanced_bookmark_cancel:
            BookmarkMenu.dismiss();
            break;
		
		case R.id.setting_back:
			finish();
			break;
		default:
			break;
		}
	}

	
	/**
	 * The check change operation of button
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.setting_advanced_javaScript:
			// commit writes synchronously, and a changed value in the SPF_BROWER file triggers the
			// listener registered in onCreate.
			getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).edit().putBoolean(ShareReferencesUtil.SPF_BROWSER_ENABLE_JAVASCRIPT, isChecked).commit();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Set the user agent
	 * @param userAgent User Agent String
	 */
	private void setDefaultUserAgent(String userAgent){
		// Any string is accepted here; only the three Constant values are recognised later, when
		// the dialog preselects a button.
		getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).edit().putString(ShareReferencesUtil.SPF_BROWSER_USER_AGENT, userAgent).commit();
		UAMenu.dismiss();
	}
	
	/**
	 * Set the default adobe flash
	 * @param mark Plugin state
	 */
	private void setDefaultADT(String mark){
		getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).edit().putString(ShareReferencesUtil.SPF_BROWSER_ENABLE_PLUGINS, mark).commit();
		ADTMenu.dismiss();
	}
	
    private void setBookmarkStorage(String mark){
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PREFERENCE_BOOKMARKS_DATABASE", mark).commit();
        BookmarkMenu.dismiss();
    }
	
	/**
	 * Init User Agent
	 */
	private void initSetDefaultUserAgent(){
		// The guard keeps a single dialog instance, so the preselection below runs only on this
		// first build.
		if(UAMenu == null){
			UAMenu = new Dialog(this, R.style.transparentFrameWindowStyle);
			UAMenuView = getLayoutInflater().inflate(R.layout.setting_advanced_bottom_menu_useragent, null);
			defaultUABtn = (RadioButton) UAMenuView.findViewById(R.id.setting_advanced_ua_default);
			pcUABtn = (RadioButton) UAMenuView.findViewById(R.id.setting_advanced_ua_pc);
			iphoneUABtn = (RadioButton) UAMenuView.findViewById(R.id.setting_advanced_ua_iphone);
			uaCancelBtn = (Button) UAMenuView.findViewById(R.id.setting_advanced_ua_cancel);
			
			defaultUABtn.setOnClickListener(this);
			pcUABtn.setOnClickListener(this);
			iphoneUABtn.setOnClickListener(this);
			uaCancelBtn.setOnClickListener(this);
			
			UAMenu.setContentView(UAMenuView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Window window = UAMenu.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			// A y offset of the full display height moves the window as far down as the screen
			// allows, giving the bottom-sheet position.
			wl.y = getWindowManager().getDefaultDisplay().getHeight();
			UAMenu.onWindowAttributesChanged(wl);
			UAMenu.setCanceledOnTouchOutside(true);
			
			String userAgent = getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).getString(ShareReferencesUtil.SPF_BROWSER_USER_AGENT, Constant.USER_AGENT_DEFAULT);
			// A missing value reads as the default agent; a stored string matching none of the
			// three constants leaves every radio button unchecked.
			if(userAgent.equals(Constant.USER_AGENT_DEFAULT)){
				defaultUABtn.setChecked(true);
			}else if(userAgent.equals(Constant.USER_AGENT_DESKTOP)){
				pcUABtn.setChecked(true);
			}else if(userAgent.equals(Constant.USER_AGENT_IPHONE)){
				iphoneUABtn.setChecked(true);
			}
		}
	}

	/**
	 * Init Adobe Flash
	 */
	private void initSetDefaultADT(){
		if(ADTMenu == null){
			ADTMenu = new Dialog(this, R.style.transparentFrameWindowStyle);
			ADTMenuView = getLayoutInflater().inflate(R.layout.setting_advanced_bottom_menu_adt, null);
			openalwayADTBtn = (RadioButton) ADTMenuView.findViewById(R.id.setting_advanced_adt_openalway);
			openneedADTBtn = (RadioButton) ADTMenuView.findViewById(R.id.setting_advanced_adt_openneed);
			closeADTBtn = (RadioButton) ADTMenuView.findViewById(R.id.setting_advanced_adt_close);
			adtCancelBtn = (Button) ADTMenuView.findViewById(R.id.setting_advanced_adt_cancel);
			
			openalwayADTBtn.setOnClickListener(this);
			openneedADTBtn.setOnClickListener(this);
			closeADTBtn.setOnClickListener(this);
			adtCancelBtn.setOnClickListener(this);
			
			ADTMenu.setContentView(ADTMenuView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			Window window = ADTMenu.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			wl.y = getWindowManager().getDefaultDisplay().getHeight();
			ADTMenu.onWindowAttributesChanged(wl);
			ADTMenu.setCanceledOnTouchOutside(true);
			
			// Defaults to ON_DEMAND when unset, so the open-when-needed button is checked on first
			// use.
			String mark = getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).getString(ShareReferencesUtil.SPF_BROWSER_ENABLE_PLUGINS, WebSettings.PluginState.ON_DEMAND.toString());
			if(mark.equals(WebSettings.PluginState.ON.toString())){
				openalwayADTBtn.setChecked(true);
			}else if(mark.equals(WebSettings.PluginState.ON_DEMAND.toString())){
				openneedADTBtn.setChecked(true);
			}else if(mark.equals(WebSettings.PluginState.OFF.toString())){
				closeADTBtn.setChecked(true);
			}
		}
	}
	
    private void initSetBookmarkStorage(){
        if(BookmarkMenu == null){
            BookmarkMenu = new Dialog(this, R.style.transparentFrameWindowStyle);
            BookmarkMenuView = getLayoutInflater().inflate(R.layout.setting_advanced_bottom_menu_bookmark, null);
            androidBtn = (RadioButton) BookmarkMenuView.findViewById(R.id.setting_advanced_bookmark_android);
            internalBtn = (RadioButton) BookmarkMenuView.findViewById(R.id.setting_advanced_bookmark_internal);
            bookmarkCancelBtn = (Button) BookmarkMenuView.findViewById(R.id.setting_advanced_bookmark_cancel);
            
            androidBtn.setOnClickListener(this);
            internalBtn.setOnClickListener(this);
            bookmarkCancelBtn.setOnClickListener(this);
            
            BookmarkMenu.setContentView(BookmarkMenuView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Window window = BookmarkMenu.getWindow();
            window.setWindowAnimations(R.style.main_menu_animstyle);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.x = 0;
            wl.y = getWindowManager().getDefaultDisplay().getHeight();
            BookmarkMenu.onWindowAttributesChanged(wl);
            BookmarkMenu.setCanceledOnTouchOutside(true);
            
            // Reads the same default preferences that setBookmarkStorage writes, with INTERNAL
            // when nothing is stored; "STOCK" and "INTERNAL" are the only values recognised.
            String mark = PreferenceManager.getDefaultSharedPreferences(this).getString("PREFERENCE_BOOKMARKS_DATABASE", "INTERNAL");
            if(mark.equals("STOCK")){
                androidBtn.setChecked(true);
            }else if(mark.equals("INTERNAL")){
                internalBtn.setChecked(true);
            }
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//umeng analytics
        MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	  //umeng analytics
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener registered in onCreate, so this finished screen no longer triggers
		// applyPreferences.
		getSharedPreferences(ShareReferencesUtil.SPF_BROWER, 0).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}
}
