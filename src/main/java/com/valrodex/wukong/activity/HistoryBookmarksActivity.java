/*
 * Hosts the history and bookmarks screens as two tabs under a custom header with back, tab and
 * option buttons. The starting tab comes from the page extra, and mCurrentScan records what the
 * top-right option button does next: clear history on the history tab, or enter and leave bookmark
 * edit mode on the bookmarks tab. The option button acts only by sending broadcasts;
 * HistoryActivity receives the history one and asks for confirmation before clearing. Back from
 * the header or the back key finishes with RESULT_CANCELED, while a chosen URL is returned by the
 * history tab setting its result on this activity.
 */
package com.valrodex.wukong.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.R;

public class HistoryBookmarksActivity extends TabActivity implements View.OnClickListener{
	
	private TextView mBackBtn, mOptionBtn;
	private RadioButton mHistoryBtn, mBookmarksBtn;
	private TabHost mTabHost;
	private Intent historyIntent,bookmarksIntent;
	private int initPage;//传过来的page  0-表示历史记录，1-表示书签
	
	private final int SCAN_CLEAR = 0;//清空历史记录
	private final int SCAN_EDIT = 1;//进入书签编辑状态
	private final int SCAN_FINISH = 2;//完成书签编辑（或者说退出书签的编辑状态）
	private int mCurrentScan = SCAN_CLEAR;//默认为清空历史记录
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_bookmarks_layout);
		
		//接收调用者传过来的 功能页码标识
		initPage = getIntent().getIntExtra("page", 0);
		
		buildComponents();
		
	}
	
	private void buildComponents(){
		mHistoryBtn = (RadioButton) findViewById(R.id.scanview_history);
		mBookmarksBtn = (RadioButton) findViewById(R.id.scanview_favorite);
		mBackBtn = (TextView) findViewById(R.id.scanview_back);
		mOptionBtn = (TextView) findViewById(R.id.scanview_righttop_option);
		
		mHistoryBtn.setOnClickListener(this);
		mBookmarksBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mOptionBtn.setOnClickListener(this);
		
		historyIntent = new Intent(this,HistoryActivity.class);
		bookmarksIntent = new Intent(this,BookmarksActivity.class);

		mTabHost = getTabHost();
		// Tab order matters: initPage is used as an index, so 0 must be history and 1 bookmarks;
		// onClick switches by the tags.
		mTabHost.addTab(mTabHost.newTabSpec("history").setContent(historyIntent).setIndicator("history"));
		mTabHost.addTab(mTabHost.newTabSpec("bookmarks").setContent(bookmarksIntent)
				.setIndicator("bookmarks"));
		
		mTabHost.setCurrentTab(initPage);
		// Any other initPage keeps the SCAN_CLEAR default and the history button state from the
		// layout.
		if(initPage == 1){//如果提前请求过书签，则默认选中
			mBookmarksBtn.setChecked(true);
			mCurrentScan = SCAN_EDIT;
			mOptionBtn.setText(getString(R.string.textview_edit));//这里,这时候点击右上角按钮后 应该是进入书签编辑模式
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.scanview_back:
			//退出 历史/标签 的界面，这里有必要让用户使用onActivityResult设置返回值
		    setResult(RESULT_CANCELED);
			this.finish();
			break;
		case R.id.scanview_history:
			mTabHost.setCurrentTabByTag("history");
			mCurrentScan = SCAN_CLEAR;//选中历史界面后，变更当前状态为清空历史状态
			mOptionBtn.setText(getString(R.string.textview_clear_history));//这里,这时候点击右上角按钮后 应该是清空历史记录
			
			//通知BookmarkActivity，完成书签编辑（如果BookmarkActivity正处于编辑状态的话）
			Intent cancelEditIntent = new Intent();
			// Sent on every switch to history, whether or not editing was active, so the bookmarks
			// are not left in edit mode behind the history tab.
			cancelEditIntent.setAction("com.valrodex.receiver.bookmarks_option");
			cancelEditIntent.putExtra("option", "finished_edit_bookmarks");
			sendBroadcast(cancelEditIntent);
			break;
		case R.id.scanview_favorite:
			if (mCurrentScan == SCAN_FINISH) break; // already on the bookmarks, editing them
			mTabHost.setCurrentTabByTag("bookmarks");
			mCurrentScan = SCAN_EDIT;//选中书签界面后，变更当前状态为编辑书签状态
			mOptionBtn.setText(getString(R.string.textview_edit));//这里,这时候点击右上角按钮后 应该是进入书签编辑模式
			break;
		case R.id.scanview_righttop_option:
			 optionClickEvent();
			break;
		default:
			break;
		}
	}

	/**
	 * 右上角的按钮，点击实现的效果
	 */
	private void optionClickEvent() {
		Intent broadcastIntent = new Intent();
		// mCurrentScan only ever holds these three values, so an action is always set before the
		// broadcast.
		switch(mCurrentScan){
		case SCAN_CLEAR:
			//清除历史记录
			broadcastIntent.setAction("com.valrodex.receiver.history_option");
			broadcastIntent.putExtra("option", "clear_history");
			break;
		// SCAN_EDIT and SCAN_FINISH toggle each other, so repeated taps on the bookmarks tab go
		// edit, finish, edit, each time relabelling the button with the next action.
		case SCAN_EDIT:
			 //编辑书签（进入书签编辑模式）
			mCurrentScan = SCAN_FINISH;//更改当前事件,为完成编辑
			broadcastIntent.setAction("com.valrodex.receiver.bookmarks_option");
			mOptionBtn.setText(getString(R.string.textview_finish));//这里,这时候点击右上角按钮后 应该是退出编辑模式
			broadcastIntent.putExtra("option", "edit_bookmarks");
			break;
		case SCAN_FINISH:
			 //完成编辑（退出书签编辑模式）
			mCurrentScan = SCAN_EDIT;//更改当前事件,为编辑
			broadcastIntent.setAction("com.valrodex.receiver.bookmarks_option");
			mOptionBtn.setText(getString(R.string.textview_edit));//这里,这时候点击右上角按钮后 应该是进入书签编辑模式
			broadcastIntent.putExtra("option", "finished_edit_bookmarks");
			break;
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only the first down event of a press finishes; held-key repeats and the up event go
			// to the default handling.
			if (event.getRepeatCount() == 0) {
				//退出 历史/标签 的界面，这里有必要让用户使用onActivityResult设置返回值
			    setResult(RESULT_CANCELED);
				this.finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
		}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Reports each resume and pause to the analytics library so it can pair them into sessions
        // for this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
