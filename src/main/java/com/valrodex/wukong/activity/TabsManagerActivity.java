/*
 * Shows every open browser tab as a thumbnail in a horizontal gallery and reports the user's
 * choice back to the calling activity. onCreate reads the starting index from the "position" extra
 * and wires the views. It then fades in the add and cancel icons and builds one screenshot and
 * title for each web view held by the shared Controller. Tapping a thumbnail or the add icon sets
 * a RESULT_OK intent whose "mothed" extra is "open" or "add", together with a position; cancel
 * sets no result. Every one of these paths then hides the icons and finishes after 200 ms, while
 * removeTab reports a removal through a broadcast instead.
 */
package com.valrodex.wukong.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.model.adapters.TabsManagerGalleryAdapter;
import com.valrodex.wukong.components.CustomWebView;
import com.valrodex.utils.Common;
import com.valrodex.wukong.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-tab Manager
 */
public class TabsManagerActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "TabsManagerActivity";
    private static final boolean DEBUG = false;

    /** Defined Component **/
    private Gallery mGallery;
    private ImageView mAddBtn;
    private ImageView mCancelBtn;
    
    /** Defined Variable **/
    private int position;
    /**
     * Built in loadTabsThumb over mTitle and mBitmaps, which are filled in step with mWebViews, so
     * entry i of each list describes the same tab and both lists must keep the same length.
     */
    private TabsManagerGalleryAdapter mAdapter;
    
    /** Defined List **/
    private List<CustomWebView> mWebViews;
    private List<Bitmap> mBitmaps;
    private List<String> mTitle = new ArrayList<String>();
    
    /** Defined Bitmap **/
    private Bitmap mMainpageBitmap;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabsmanager_activity_layout);       
        // Index of the tab to show selected first; with no extra it is 0, the first tab.
        position = getIntent().getIntExtra("position", 0);
        
        buildComponents();
        // A delay of 0 still posts the fade-in to the main thread's queue, so the icons appear
        // only after onCreate has returned.
        managerAnim(true, 0);
        loadTabsThumb();
    }
        
    /**
     * Build the view of component and operation
     */
    private void buildComponents(){
        mGallery = (Gallery) findViewById(R.id.tabs_scan_gallery);
        mAddBtn = (ImageView) findViewById(R.id.tabs_scan_add);
        mCancelBtn = (ImageView) findViewById(R.id.tabs_scan_cancel);
        
        mAddBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        
        //Retrieve webview list from controller
        mWebViews = Controller.getInstance().getWebViews(); 
        //Retrieve bitmap of main page
        RelativeLayout mainpageLayout = Controller.getInstance().getMainPageLayout();
        // Taken once here and reused as the thumbnail for the home tab and for any tab whose own
        // capture fails.
        mMainpageBitmap = Common.takeScreenShot(mainpageLayout);
        
        //Click item callback function
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Intent intent = new Intent();
                intent.putExtra("mothed", "open");
                intent.putExtra("position", position);
                // The gallery index matches the web view index, because
                // thumbnails are built in list order.
                TabsManagerActivity.this.setResult(RESULT_OK, intent);
                managerAnim(false, 200);
            }   
        });
    }
    
    /**
     * Click operation
     * @param v Ui view
     */
    public void onClick(View v){
        switch(v.getId()){
            case R.id.tabs_scan_add:
                Intent intent = new Intent();
                intent.putExtra("mothed", "add");
                // Sends the gallery item currently centered, so the caller learns which tab was in
                // view when the user chose to add one.
                intent.putExtra("position", mGallery.getSelectedItemPosition());
                TabsManagerActivity.this.setResult(RESULT_OK, intent);
                managerAnim(false, 200);
                break;
                
            case R.id.tabs_scan_cancel:
                managerAnim(false, 200);
                break;
        }
    }
    
    /**
     * Drops the thumbnail and title at the given index so the gallery redraws without it, then
     * broadcasts the same index with "mothed" set to "removetab"; mWebViews itself is not changed
     * here. For example, removing index 1 of three tabs leaves two entries and sends position 1.
     */
    public void removeTab(int position){
        mBitmaps.remove(position);
        mTitle.remove(position);
        mAdapter.notifyDataSetChanged();
        
        Intent intent = new Intent();
        intent.setAction("com.valrodex.receiver.tabsmanager.listener");
        intent.putExtra("mothed", "removetab");
        intent.putExtra("position", position);
        sendBroadcast(intent);
    }
        
    /**
     * Load all the thumbnail of tabs
     */
    private void loadTabsThumb(){
        mBitmaps = new ArrayList<Bitmap>();
        for(CustomWebView wv : mWebViews){
            // A tab showing no web content is the home tab: it shows the main page screenshot and
            // the localized home title.
            if(!wv.isShow()){
                mBitmaps.add(mMainpageBitmap);
                mTitle.add(getResources().getString(R.string.textview_home));
            } else {
                // When the capture returns null the tab still gets an entry, using the main page
                // picture, so list indexes keep matching web view indexes.
                Bitmap bmp = Common.takeScreenShot(wv);             
                if(bmp != null){
                    mBitmaps.add(bmp);
                } else {
                    mBitmaps.add(mMainpageBitmap);
                }
                mTitle.add(wv.getTitle());  
            }
        }
        mAdapter = new TabsManagerGalleryAdapter(this, mTitle, mBitmaps);
        mGallery.setAdapter(mAdapter);
        // Must follow setAdapter, since the selection is resolved against the adapter's items.
        mGallery.setSelection(position);
    }
    
    /**
     * Set animation of added icon and cancel icon
     * @param show Show or hide
     * @param time time
     */
    private void managerAnim(final boolean show, int time){
        // Hiding happens at once and the exit animations run during the delay; finish waits until
        // the delay ends, which gives those animations the 200 ms callers pass. Showing does
        // nothing until the delay expires.
        if(!show){
            mAddBtn.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.GONE);
            mAddBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tabs_manager_invisible_add));
            mCancelBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tabs_manager_invisible_cancel));
        }
        // new Handler() binds to the looper of the calling thread, here the main thread, so the
        // runnable may touch views.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if(show){
                    mAddBtn.setVisibility(View.VISIBLE);
                    mCancelBtn.setVisibility(View.VISIBLE);
                    mAddBtn.startAnimation(AnimationUtils.loadAnimation(TabsManagerActivity.this, R.anim.tabs_manager_visible_add));
                    mCancelBtn.startAnimation(AnimationUtils.loadAnimation(TabsManagerActivity.this, R.anim.tabs_manager_visible_cancel));
                }else{
                    finish();
                }
            }
        }, time);
    }
    
    /**
     * Release the bitmaps
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Covers every thumbnail, including the shared main page screenshot, since all of them are
        // held in mBitmaps.
        for(Bitmap bmp: mBitmaps){
            if(bmp != null){
                bmp.recycle();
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
}
