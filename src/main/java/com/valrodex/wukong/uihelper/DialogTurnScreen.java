/*
 * Lets the user pick a screen orientation mode (follow the sensor, lock landscape or lock
 * portrait) from a bottom dialog owned by MainActivity. prepareUIAndShow reads the current mode
 * from the Controller singleton and checks the matching radio button before showing. A click
 * applies the mode in three places in order: to the activity, to shared preferences under the key
 * "turnscreen", and to the Controller, so the next prepareUIAndShow reflects it. The dialog then
 * closes. Sizing and placement follow the other bottom dialogs, with the width being the shorter
 * of the activity's windowW and windowH.
 */
package com.valrodex.wukong.uihelper;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DialogTurnScreen extends Dialog implements View.OnClickListener {
	private View mView;
	private MainActivity mActivity;
	
	private RadioButton turnBtnFollow, turnBtnLand, turnBtnPort;
	
	public DialogTurnScreen(Context context, int theme) {
		super(context, theme);
		// The context must be a MainActivity, because its windowW and windowH fields give the
		// dialog width below.
		mActivity = (MainActivity) context;
		
		buildComponents();
		
	}
	
	private void buildComponents(){
		mView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_turnscreen, null);
		turnBtnFollow = (RadioButton)mView.findViewById(R.id.turnscreen_rbtn_followsystem);
		turnBtnLand = (RadioButton)mView.findViewById(R.id.turnscreen_rbtn_locklandscape);
		turnBtnPort = (RadioButton)mView.findViewById(R.id.turnscreen_rbtn_lockportrait);
		turnBtnFollow.setOnClickListener(this);
		turnBtnLand.setOnClickListener(this);
		turnBtnPort.setOnClickListener(this);
		
		int displayW = mActivity.windowW;
		int displayH = mActivity.windowH;
		int menuWidth = displayW;
		if (displayW > displayH)
			menuWidth = displayH;
		setContentView(mView, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// 设置window属性
		Window window = getWindow();
		window.setWindowAnimations(R.style.StyleBottomMenu);
		WindowManager.LayoutParams wl = window.getAttributes();
		
		wl.x = 0; // x小于0左移，大于0右移
		wl.y = displayH; // y小于0上移，大于0下移
		onWindowAttributesChanged(wl);
		setCanceledOnTouchOutside(true);
		mView.setFocusableInTouchMode(true);
	}
	
	public void prepareUIAndShow() {
		// Plain and sensor variants map to the same button, so a stored
		// SCREEN_ORIENTATION_PORTRAIT still checks the portrait button, even though clicks here
		// only ever save the sensor variants. Any other value leaves the radio buttons as they
		// were.
		int orientation = Controller.getInstance().getScreenTurn();
		 switch(orientation) {
		 case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		 case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			 turnBtnPort.setChecked(true);
			 break;
		 case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		 case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			 turnBtnLand.setChecked(true);
			 break;
		 case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			 turnBtnFollow.setChecked(true);
			 break;
		 }
		 
		show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.turnscreen_rbtn_followsystem:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			// The preference key "turnscreen" keeps the choice across launches, while the
			// Controller value keeps it in step for the next prepareUIAndShow in this session.
			Controller.getInstance().getSystemSPF().saveShareRefInt("turnscreen", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			Controller.getInstance().setScreenTurn(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		case R.id.turnscreen_rbtn_locklandscape:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			Controller.getInstance().getSystemSPF().saveShareRefInt("turnscreen", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			Controller.getInstance().setScreenTurn(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case R.id.turnscreen_rbtn_lockportrait:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			Controller.getInstance().getSystemSPF().saveShareRefInt("turnscreen", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			Controller.getInstance().setScreenTurn(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		}
		// Dismisses after every click, including one on an id not matched above.
		dismiss();
	}
}
