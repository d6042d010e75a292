/*
 * A text field with a clear icon. A text watcher shows the icon at the right end only while there
 * is text, and a touch listener empties the field when a touch is released over the icon's area.
 */
package com.valrodex.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.valrodex.wukong.R;

public class CustomEditText extends AutoCompleteTextView {
	
	//删除图标
	private Drawable mIconClear;
	//内容是否为空(未显示删除图标)
	private boolean isnull = true;
	
	public CustomEditText(Context context,AttributeSet attrs){
		super(context,attrs);
		initComponent();
	}
	
	private void initComponent(){
		mIconClear = getResources().getDrawable(R.drawable.edittext_content_clear);
		//自动完成的文字改变监听实现
		addTextChangedListener(watcher);
		//删除按钮监听实现
		setOnTouchListener(touchClear);
	}
	
	/**
	 * 
	 *AutoCompleteTextview text改变监听器
	 *watcher
	 */
	private TextWatcher watcher = new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		public void afterTextChanged(Editable s) {
			if(TextUtils.isEmpty(s)){
				if(!isnull){
					setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					isnull=true;
				}
			}else{
				if(isnull){
					setCompoundDrawablesWithIntrinsicBounds(null,null,mIconClear,null);
					isnull=false;
				}
				
			}
			
		}
	};
	
	private OnTouchListener touchClear = new OnTouchListener() { 
		public boolean onTouch(View v, MotionEvent event) { 
			boolean isClear = false;
			switch(event.getAction()){ 
				case MotionEvent.ACTION_UP: 
				//删除按钮 
				int curX = (int) event.getX(); 
					// The hit zone is the rightmost 30 pixels of the view: with a width of 400, a
					// release at x = 371 clears the field and one at x = 370 does not.
					if(curX > (v.getWidth() - 30) && !TextUtils.isEmpty(getText())){ 
						setText("");
						int cacheInputType = getInputType();//备份目前的InputType
						setInputType(InputType.TYPE_NULL);//暂时设置为InputType.TYPE_NULL
						onTouchEvent(event);//调用默认的touch处理方式
						setInputType(cacheInputType);//恢复InputType
						isClear = true; 
					} 
				break; 
			} 
			// True only after a clear, which consumes the release; other events go on to the
			// view's normal handling.
			return isClear; 
		} 
	};
}
