package com.valrodex.wukong;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrodex.wukong.adapter.ThemeSkinGVAdapter;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.model.ThemeInfo;
import com.valrodex.wukong.provider.ThemePreferenceProvider;
import com.valrodex.wukong.uihelper.DialogSkinChoiceMethod;
import com.valrodex.wukong.utils.Blur;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.FileCache;
import com.valrodex.wukong.utils.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ThemeActivity extends BaseActivity {
	
	// final String
	private final String TAG = "ThemeActivity";
	
	// final code
	private static final int RESULT_PHOTO = 0;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them.
	 */
	private static final int RESULT_ALBUM = 1;
	
	// final path
	public static final String LOCAL_SHOW_DAY    = "http://default_skin_day_show";
	/**
	 * Key strings for the built-in skins, not network addresses. The two show keys also decide the
	 * night mode in setDefaultSkin.
	 */
	public static final String LOCAL_SHOW_NIGHT  = "http://default_skin_night_show";
	public static final String LOCAL_SCAN_DAY    = "http://default_skin_day_scan";
	public static final String LOCAL_SCAN_NIGHT  = "http://default_skin_night_scan";
	
	// collections
	public List<ThemeInfo> mInfos = new ArrayList<ThemeInfo>();
	
	// Components
	public DialogSkinChoiceMethod mChoiceDialog;
	private GridView mGridView;
	private ThemeSkinGVAdapter mAdapter;
	private LinearLayout mBottomLayoutNormal, mBottomLayoutEdit;
	private Button mBtnBack, mBtnConfirm, mBtnFinished;
	
	// background image
	private ImageView mWallPaper;
	
	// Data
	private String mDefaultSkinPath;
	
	// Data Manager
	private ThemePreferenceProvider mProvider;
	/**
	 * Maps skin keys to local files for previewing and applying skins.
	 */
	private FileCache mFileCache;
	
	// Tempdata
	private Bitmap tempBitmap;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_set);
		// Opened here and closed in onDestroy; the grid and every add, delete and list operation
		// go through it in between.
		mProvider = new ThemePreferenceProvider(this);
		mFileCache = new FileCache(this, false);
		
		buildComponents();
	}
	
	
	private void buildComponents(){
		mChoiceDialog = new DialogSkinChoiceMethod(this, R.style.StyleCommonDialogTheme);
		
		mGridView = (GridView)findViewById(R.id.theme_skin_scan_gridview);
		mAdapter = new ThemeSkinGVAdapter(this);
		mGridView.setAdapter(mAdapter);
		// Must run after mAdapter is set, because reloadList sets the adapter's choice index.
		reloadList();
		
		mBottomLayoutNormal = (LinearLayout)findViewById(R.id.theme_bottomlayout0);
		mBottomLayoutEdit = (LinearLayout)findViewById(R.id.theme_bottomlayout1);
		mBtnBack = (Button)findViewById(R.id.theme_skin_bt_back);
		mBtnConfirm = (Button)findViewById(R.id.theme_skin_bt_confirm);
		mBtnFinished = (Button)findViewById(R.id.theme_skin_bt_editfinished);
		mBtnBack.setOnClickListener(clickEvent);
		mBtnConfirm.setOnClickListener(clickEvent);
		mBtnFinished.setOnClickListener(clickEvent);
		
		mWallPaper = (ImageView)findViewById(R.id.mWallPaper);
		mWallPaper.setImageBitmap(Controller.getInstance().getDefaultskin());
		
		boolean isNight = Controller.getInstance().getModeNight();
		// Alpha 30 of 255 gives a faint tint: bluish in night mode, grey otherwise.
		mGridView.setBackgroundColor(isNight ? Color.argb(30, 51, 107, 158) : Color.argb(30, 51, 51, 51));
	}
	
	
	// onClick Event
	private View.OnClickListener clickEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.theme_skin_bt_confirm:
				setDefaultSkin();
				break;
				
			case R.id.theme_skin_bt_back:
				finish();
				break;
				
			case R.id.theme_skin_bt_editfinished:
				mAdapter.setEdit(false);
				break;
			}
		}};
		
	
	/**
	 * Called from the skin-method dialog. The camera path writes its photo to a fixed cache file
	 * exposed through the app's FileProvider. The album path lets the user pick any image.
	 */
	public void choiceMethod(boolean isCamera){
		if(isCamera){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.valrodex.wukong.fileprovider", new File(new File(FileUtils.getCachePath("BrowserWukong/PATH")), "wukongbrowser_skin.jpg")));
	        startActivityForResult(intent, RESULT_PHOTO);
	        //手机相机界面
		}else{
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, RESULT_ALBUM);
			//手机相册
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// While the grid is in edit mode, back only leaves edit mode; otherwise default back
		// handling applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && mAdapter.isEdit()){
			mAdapter.setEdit(false);
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	/*********************************************************
	 * Use for set.
	 */
	// confirm to set the skin.
	public void setDefaultSkin(){
		// The selected entry's show path becomes the new default, and the broadcast runs only when
		// it differs from the default found by reloadList.
		String choicePath = mInfos.get(mAdapter.getChoiceIndex()).getSkinshowpath();
		if(choicePath != mDefaultSkinPath){
			Controller.getInstance().getSystemSPF().saveShareRefString("system_default_skin_localpath", choicePath);
			// Loads the bitmap now so Controller's cached skin matches the saved path, letting
			// other screens read it without reloading.
			Controller.getInstance().setDefaultskin(FileUtils.file2Bitmap(this, mFileCache.getFile(choicePath)));
			
			// Only the two built-in show keys change night mode; choosing a custom skin leaves the
			// current mode as it is.
			if(choicePath.equalsIgnoreCase(LOCAL_SHOW_DAY)){
				Controller.getInstance().getSystemSPF().saveShareRefBoolean("mode_night", false);
				Controller.getInstance().setModeNight(false);
			}else if(choicePath.equalsIgnoreCase(LOCAL_SHOW_NIGHT)){
				Controller.getInstance().getSystemSPF().saveShareRefBoolean("mode_night", true);
				Controller.getInstance().setModeNight(true);
			}
			
			// send broadcast to reset the theme skin
			Intent intent = new Intent();
			intent.setAction(MainActivity.RECEIVER_OTHERACTIVITY);
			intent.putExtra(MainActivity.RECEIVER_EXTRA, MainActivity.RECEIVER_EXTRA_RESET_THEME_SKIN);
			sendBroadcast(intent);
		}
		
		// back
		finish();
	}
	
	
	// reload list
	public void reloadList(){
		// Rebuilds mInfos from the provider and appends an entry with a null scan path, so the
		// grid always has one more cell than stored skins.
		List<ThemeInfo> dbinfos = mProvider.selectThemeInfos();
		mInfos.clear();
		mInfos.addAll(dbinfos);
		ThemeInfo item = new ThemeInfo();
		item.setSkinscanpath(null);
		mInfos.add(item);
		
		// Selects the entry whose show path matches the saved default, ignoring case; if none
		// matches, index stays 0 and mDefaultSkinPath keeps its previous value.
		int index = 0, len = mInfos.size();
		for(int i=0; i<len; i++){
			if(mInfos.get(i).getSkinshowpath().equalsIgnoreCase(Controller.getInstance().getSystemSPF().getDefaultSkinLocalPath("system_default_skin_localpath"))){
				index = i;
				mDefaultSkinPath = mInfos.get(i).getSkinshowpath();
				break;
			}
		}
		mAdapter.setChoiceIndex(index);
	}
	
	
	
	// switch the bottom bars by edit state.
	public void resetUIByEditState(boolean editState){
		// The two bars get mirrored from/to values over 300 ms so one slides out while the other
		// slides in; the visibility swap below makes the change permanent.
		mBottomLayoutNormal.setAnimation(CommonUtil.setTranslateAnim(0f, 0f, editState ? 0 : 1, editState ? 1 : 0, 300));
		mBottomLayoutEdit.setAnimation(CommonUtil.setTranslateAnim(0f, 0f, editState ? 1 : 0, editState ? 0 : 1, 300));
		
		mBottomLayoutNormal.setVisibility(editState ? View.GONE : View.VISIBLE);
		mBottomLayoutEdit.setVisibility(editState ? View.VISIBLE : View.GONE);
	}
	
	
	// scan choiced skin by index.
	// http://default_skin....
	public void scanChoiceSkinByIndex(int index){
		// Previews without saving: only the wallpaper and the adapter selection change, until
		// setDefaultSkin is called.
		mWallPaper.setImageBitmap(FileUtils.file2Bitmap(this, mFileCache.getFile(mInfos.get(index).getSkinshowpath())));
		mAdapter.setChoiceIndex(index);
	}
	
	
	
	// delete a skin by index
	public void removeSkin(int index){
		// Deletes from storage first, then from the in-memory list, so the index still points at
		// the right entry when the id is read.
		mProvider.deleteSkin(mInfos.get(index).getSkinid());
		mInfos.remove(index);
		
		// Reselects the saved default after removal, falling back to index 0 when it was the one
		// removed, and previews that entry.
		int choiceIndex = 0, len = mInfos.size();
		for(int i=0; i<len; i++){
			if(mInfos.get(i).getSkinshowpath().equalsIgnoreCase(Controller.getInstance().getSystemSPF().getDefaultSkinLocalPath("system_default_skin_localpath"))){
				choiceIndex = i;
				mDefaultSkinPath = mInfos.get(i).getSkinshowpath();
				break;
			}
		}
		scanChoiceSkinByIndex(choiceIndex);
	}
	
	/***********************************************************/
	
	
	
	// 相机或相册回掉函数。
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared first so a failed or cancelled decode leaves null and handleBitmapAndSave
		// reports failure, instead of reusing a bitmap from an earlier result.
		tempBitmap = null;
		
		switch(requestCode){
		case RESULT_PHOTO:
			if(resultCode == RESULT_OK){
				// Reads the photo the camera wrote, bounded by 480x854 when decoding.
				tempBitmap = FileUtils.readBitmapAutoSize("wukongbrowser_skin.jpg", 480, 854);
				handleBitmapAndSave();
			}
			break;
			
		case RESULT_ALBUM:
			if(resultCode == RESULT_OK){
				Uri originalUri = data.getData();
				try {
					// Reads the whole picked image into memory before decoding; any exception is
					// only logged, leaving tempBitmap null.
					byte[] mContent = readStream(getContentResolver().openInputStream(Uri.parse(originalUri.toString())));
					tempBitmap = getPicFromBytes(mContent, null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called even after a caught exception, so a failed album read still produces the
				// failure toast.
				handleBitmapAndSave();
			}
			break;
		}
	}
	
	private void handleBitmapAndSave(){
		if(tempBitmap != null){
			Bitmap bitmap = tempBitmap;
			// The full-size image is saved under its own timestamp key as the scan path.
			String pathStr = "http://default_skin_scan_" + CommonUtil.getTimestampNow(System.currentTimeMillis());
			ThemeInfo item = new ThemeInfo();
			item.setSkinscanpath(pathStr);
			FileUtils.saveBitmap2file(this, bitmap, pathStr, false);
			
			// Scaled from the original tempBitmap, then blurred with radius 16; this softer copy
			// becomes the show path used as the wallpaper.
			bitmap = decodeBitmap(tempBitmap);
			bitmap = Blur.fastblur(this, bitmap, 16);
			pathStr = "http://default_skin_scan_" + CommonUtil.getTimestampNow(System.currentTimeMillis());
			item.setSkinshowpath(pathStr);
			FileUtils.saveBitmap2file(this, bitmap, pathStr, false);
			
			item.setSkinname("custom");
			item.setSkinmark(0);
			        
			mProvider.insertSkin(item);
			// Recycles only the blurred copy, after it has been written to file and the skin
			// inserted.
			bitmap.recycle();
			
			System.gc();
			
			// Reloads so the new skin appears in the grid, with the selection reset to the saved
			// default.
			reloadList();
		}else{
			CommonUtil.showToast(this, R.string.skintext_addskin_failure, 2000);
		}
	}
	
	
	
	// decode Bitmap.
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) { 
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 halves each dimension, e.g. a 2000x3000 image decodes to about 1000x1500,
		// a quarter of the pixels.
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = 2;
		try {
			// Sets inNativeAlloc by reflection because it is not a public API field; if the field
			// is absent the exception is logged and decoding goes on without it.
			Field inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
			inNativeAlloc.setBoolean(options, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		WeakReference<Bitmap> imgBit = new WeakReference<Bitmap>(BitmapFactory.decodeStream(is, null, options));
		return imgBit.get();
	}
	
	
	// decode inputStream to byte[]
	public static byte[] readStream(InputStream inStream) throws Exception {
		// Copies in 1 KB chunks until read returns -1, then closes both streams, including the
		// caller's input stream.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}
	
	// Resize the Bitmap to (320, 480)
	public Bitmap decodeBitmap(Bitmap bm){
		int width = bm.getWidth(), height = bm.getHeight();
		// Scales width and height independently, so aspect ratio is not kept: 960x1280 gets
		// factors 0.333 and 0.375 and becomes exactly 320x480.
		int newWidth = 320, newHeight = 480;
		
		float scaleWidth = (float)newWidth/width, scaleHeight = (float)newHeight/height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		// The true flag turns on filtering, which smooths the resampled pixels.
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the provider once the activity is gone; no provider call may follow.
		mProvider.close();
	}
	
}
