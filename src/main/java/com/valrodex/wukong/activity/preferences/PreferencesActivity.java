/*
 * Shows the settings index, where each button opens one settings screen and the back button closes
 * this activity. The cloud sync button chooses between a sync info screen and a login screen,
 * depending on whether a user id is stored. Analytics resume and pause calls bracket the time the
 * screen is visible.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.R;

/**
 * <b>功能描述：</b>目录
 */
public class PreferencesActivity extends Activity implements View.OnClickListener{

	private Button commonBtn;
	private Button securityBtn;
	private Button advancedBtn;
	private Button assistBtn;
	private Button cloudsyncBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity_layout);
        buildComponents();
	}

	private void buildComponents() {
		commonBtn = (Button) findViewById(R.id.Setting_Class_Common);
		securityBtn = (Button) findViewById(R.id.Setting_Class_Security);
		advancedBtn = (Button) findViewById(R.id.Setting_Class_Advanced);
		assistBtn = (Button) findViewById(R.id.Setting_Class_Assist);
		cloudsyncBtn = (Button) findViewById(R.id.setting_assist_cloudsync);
		
		cloudsyncBtn.setOnClickListener(this);
		commonBtn.setOnClickListener(this);
		securityBtn.setOnClickListener(this);
		advancedBtn.setOnClickListener(this);
		assistBtn.setOnClickListener(this);
		
		// Back has its own listener rather than going through onClick, so it never reaches the
		// startActivity call there.
		findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferencesActivity.this.finish();
			}
		});
	}

	/**
	 * Chooses the target activity from the tapped view's id, and the single startActivity after
	 * the switch launches whichever intent was set.
	 */
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.Setting_Class_Common:
			intent = new Intent(PreferencesActivity.this, CommonPreference.class);
			break;
		case R.id.Setting_Class_Security:
			intent = new Intent(PreferencesActivity.this, SecurityPreference.class);
			break;
		case R.id.Setting_Class_Advanced:
			intent = new Intent(PreferencesActivity.this, AdvancedPreference.class);
			break;
		case R.id.Setting_Class_Assist:
			intent = new Intent(PreferencesActivity.this, AssistPreference.class);
			break;
		case R.id.setting_assist_cloudsync:
			//if user not login,redirect to the login page
			SharedPreferences mspf = getSharedPreferences("wukong_common_spf", 0);
			int uid = mspf.getInt("uid", -1);
			if(uid != -1){
				intent = new Intent(PreferencesActivity.this, CloudSyncInfoActivity.class);
			}else{
				intent = new Intent(PreferencesActivity.this, CloudSyncLoginActivity.class);
			}
			break;
		default:
			break;
		}
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page resume to the analytics agent; onPause sends the matching pause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
