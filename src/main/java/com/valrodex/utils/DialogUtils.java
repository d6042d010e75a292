/*
 * Shows one reusable dialog that holds either a delete confirmation or a bookmark add/edit form,
 * inflating the chosen layout into itself and sending both layouts' buttons to the single onClick.
 * The Context given to the constructor is cast to whichever host activity the mark names, so a
 * caller must pass the matching activity. The edit form's Yes button carries the bookmark id as
 * its tag, and submitBookmark reads it to choose between updating and inserting through
 * BookmarksProviderWrapper. After a save, any host activities already captured are refreshed and
 * the dialog closes.
 */
package com.valrodex.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.valrodex.providers.BookmarksProviderWrapper;
import com.valrodex.ui.components.CustomEditText;
import com.valrodex.wukong.R;
import com.valrodex.wukong.activity.BookmarksActivity;
import com.valrodex.wukong.activity.HistoryActivity;
import com.valrodex.wukong.MainActivity;
import com.valrodex.wukong.utils.CommonUtil;

public class DialogUtils extends Dialog implements View.OnClickListener{

    private Context mContext;
    private LayoutInflater mInflater;
    
    private MainActivity mainActivity;
    private HistoryActivity mHistoryActivity;
    private BookmarksActivity mBookmarksActivity;
    
    public static final int OPTION_CLEAR_HISTORY = 0;
    public static final int OPTION_DELETE_HISTORY = 1;
    public static final int OPTION_DELETE_BOOKMARK = 2;
    /**
     * Mark from the last initDeleteWarnDialog call; onClick reads it to decide what the confirm
     * button does.
     */
    private int option_mark = 0;
    
    /*--------------delete dialog-----------------*/
    private TextView delYes,delNo; 
    
    /*--------------edit dialog-----------------*/
    private CustomEditText bookmarkTitle,bookmarkUrl;
    private TextView bookmarkYes,bookmarkNo;
    private InputMethodManager imm;

    /**
     * Current content view, null until a layout is inflated; initEditBookmarkDialog checks it to
     * decide whether the form must be built.
     */
    private View mView = null;
    
    public DialogUtils(Context context, int theme) {
        super(context,theme);

        mContext = context;
        
        mInflater = LayoutInflater.from(mContext);
        
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    /**
     * Because mContext is cast here, it must be a HistoryActivity for the two history marks and a
     * BookmarksActivity for OPTION_DELETE_BOOKMARK, or a ClassCastException follows; an unknown
     * mark captures no host.
     */
    public void initDeleteWarnDialog(int mark){
        option_mark = mark;
        
        switch (mark) {
            case OPTION_CLEAR_HISTORY:
                if(mHistoryActivity == null){
                    mHistoryActivity = (HistoryActivity)mContext;
                }
                break;
            case OPTION_DELETE_HISTORY:
                if(mHistoryActivity == null){
                    mHistoryActivity = (HistoryActivity)mContext;
                }
                break;
            case OPTION_DELETE_BOOKMARK:
                if(mBookmarksActivity == null){
                    mBookmarksActivity = (BookmarksActivity)mContext;
                }
                break;

            default:
                break;
        }
        
        // Inflated anew on each call, so this replaces an edit form that was the content, and the
        // next edit call then rebuilds its own views.
        mView = mInflater.inflate(R.layout.common_dialog_delete, null);
        
        delYes = (TextView) mView.findViewById(R.id.dialog_delete_yes);
        delNo  = (TextView) mView.findViewById(R.id.dialog_delete_no);
        delYes.setOnClickListener(this);
        delNo.setOnClickListener(this);
        
        setContentView(mView);
        
        show();
    }
    
    public void initEditBookmarkDialog(String title,String url,long id,int mark){
        
        // Views are inflated and bound unless the form is already the content (the delete
        // confirmation replaces it); later calls reuse them and only reset field contents and the tag.
        if (mView == null || mView.findViewById(R.id.common_dialog_edit_title) == null) {
            // Mark 1 ties the dialog to a BookmarksActivity and mark 0 to MainActivity, the hosts
            // refreshed after a save; other marks capture no host.
            if(mark==1){
                if(mBookmarksActivity==null){
                    mBookmarksActivity = (BookmarksActivity)mContext;
                }
            }else if(mark==0){
                if(mainActivity==null){
                    mainActivity = (MainActivity)mContext;
                }
            }
            
            mView = mInflater.inflate(R.layout.common_dialog_edit, null);
            
            bookmarkTitle = (CustomEditText) mView.findViewById(R.id.common_dialog_edit_title);
            bookmarkUrl   = (CustomEditText) mView.findViewById(R.id.common_dialog_edit_url);
            bookmarkYes   = (TextView) mView.findViewById(R.id.common_dialog_edit_yes);
            bookmarkNo    = (TextView) mView.findViewById(R.id.common_dialog_edit_no);

            bookmarkYes.setOnClickListener(this);
            bookmarkNo.setOnClickListener(this);
            
            setContentView(mView);
        }
    
        // Tag -1 means add and a higher id means edit. With mark 1 and id -1 the fields are
        // cleared; with mark 0 and id -1 the given title and url are prefilled but the tag is
        // still -1, so saving inserts. An id of 7 prefills the fields and edits record 7.
        if((id <= -1) && (mark!=0)){
            bookmarkTitle.setText("");
            bookmarkUrl.setText("");
            bookmarkYes.setTag(-1);//id為-1表示add,>-1表示edit
        }else{
            bookmarkTitle.setText(title);
            bookmarkUrl.setText(url);
            bookmarkYes.setTag(id);//id為-1表示add,>-1表示edit
        }
        bookmarkTitle.requestFocus();
        
        show();
    }
    
    /**
     * Checks run in the order title, url, url validity, duplicate; the first failure shows a
     * toast, may move focus, and leaves the dialog open for another try.
     */
    private void submitBookmark() {
        String title = bookmarkTitle.getText().toString();
        String url = bookmarkUrl.getText().toString().trim();
        url = UrlUtils.returnUrl(url);

        int netsync_id = -1;
        
        if (title.trim().equals("")) {
            bookmarkTitle.requestFocus();
            CommonUtil.showToast(mContext,R.string.toast_addtab_empty_title,2500);
        } else if (url == null || url.equals("")) {
            bookmarkUrl.requestFocus();
            CommonUtil.showToast(mContext,R.string.toast_addtab_empty_href,2500);
        } else if (!CommonUtil.urlIsValid(url)) {
            CommonUtil.showToast(mContext, R.string.toast_url_invalid,2500);
        } else if (BookmarksProviderWrapper.isRecordExist(mContext.getContentResolver(),
                1, title, url) > -1) {
            // A result above -1 for this exact title and url pair counts as an existing bookmark,
            // so the save stops here whether adding or editing.
            CommonUtil.showToast(mContext, R.string.toast_bookmark_exist,2500);
        } else {
            long id = -1;

            // The tag holds either an Integer -1 or a Long id, so it is read through toString; an
            // id above -1 updates that record and keeps its net sync id.
            if (Long.valueOf(bookmarkYes.getTag().toString()) > -1) {// 执行修改
                netsync_id = BookmarksProviderWrapper.getBookmarkItem(mContext.getContentResolver(), Long
                        .valueOf(bookmarkYes.getTag().toString())).getNetSyncId();

                id = BookmarksProviderWrapper.updateRecord(mContext,
                        1, Long.valueOf(bookmarkYes
                                .getTag().toString()), title, url, netsync_id, null);
                BookmarksProviderWrapper.syncAddOrUpdate(mContext, id,
                        1, title, url);

                CommonUtil.showToast(mContext, R.string.toast_bookmark_edit,2500);

            } else {// 插入
                // Looks up an existing record by url alone, so a new bookmark for a known url
                // reuses that record's net sync id; with no match -1 is passed.
                id = BookmarksProviderWrapper.isRecordExist(mContext.getContentResolver(),
                        1, null, url);

                if (id > -1) {
                    netsync_id = BookmarksProviderWrapper.getBookmarkItem(mContext.getContentResolver(),
                            id).getNetSyncId();
                } else {
                    netsync_id = -1;
                }

                id = BookmarksProviderWrapper.addRecord(mContext,
                        1, title, url, 0, netsync_id,
                        null);

                // Which toast shows depends only on the sign of the id that addRecord returns.
                if (id < 0) {
                    CommonUtil.showToast(mContext, R.string.toast_bookmark_add,2500);
                } else {
                    CommonUtil.showToast(mContext, R.string.toast_bookmark_edit,2500);
                }

                BookmarksProviderWrapper.syncAddOrUpdate(mContext, id,
                        1, title, url);
            }

            //刷新bookmarkActivity数据
            if(mBookmarksActivity!=null){
                // Only hosts captured by an earlier init call are refreshed: a dialog opened with
                // mark 0 updates just the main screen, while mark 1 or OPTION_DELETE_BOOKMARK
                // refreshes the bookmark list.
                mBookmarksActivity.refreshList();
            }
            //刷新普通tab，webtab中的的图标
            if(mainActivity != null){
                mainActivity.updateFavorite();
            }
            
            // The keyboard is hidden with the title field's window token before dismissing, so it
            // does not stay up over the host.
            imm.hideSoftInputFromWindow(bookmarkTitle.getWindowToken(), 0);
            
            this.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_delete_yes:
                //处理删除
                switch (option_mark) {
                    // With OPTION_CLEAR_HISTORY the dialog is dismissed before doClearHistory runs
                    // on the captured HistoryActivity.
                    case OPTION_CLEAR_HISTORY:
                      this.dismiss();
                      mHistoryActivity.doClearHistory();
                      break;
    
                    default:
                        break;
                }
                break;
            case R.id.dialog_delete_no:
              this.dismiss();
                break;
            case R.id.common_dialog_edit_yes:
                submitBookmark();
                break;
            case R.id.common_dialog_edit_no:
                // Cancel hides the keyboard the same way submitBookmark does, then closes without
                // saving.
                imm.hideSoftInputFromWindow(bookmarkTitle.getWindowToken(), 0);
                this.dismiss();
                break;

            default:
                break;
        }
    }
    
}
