/*
 * Hosts a drawing screen over a background bitmap taken from Controller, where the user switches
 * between pen and eraser, opens a pen or eraser settings panel, undoes strokes, saves the drawing
 * as a picture and shares it. Toolbar clicks and share dialog clicks both go through eventTouch,
 * which dispatches on the view id. The pen and eraser buttons keep their selected state in string
 * tags "1" and "0", and these tags decide whether a tap selects the tool or toggles the settings
 * panel. Saving stores the file path in the share dialog, and shareByType reads it back from
 * there. Share results come through a PlatformActionListener, which posts codes 0 to 2 to a
 * Handler that shows toasts.
 */
package com.valrodex.wukong;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valrodex.wukong.components.GraffitiView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.uihelper.DialogGraffitiSetting;
import com.valrodex.wukong.utils.CommonUtil;
import com.valrodex.wukong.utils.DialogShare;
import com.valrodex.wukong.utils.FileUtils;
import com.valrodex.wukong.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Scrawl 功能主Activity
 */
@SuppressLint("SimpleDateFormat")
public class GraffitiActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = GraffitiActivity.class.getSimpleName();
    /**
     * Panel wrapper around mGraffitiSettingView, shown or hidden by eventTouch according to the
     * pen and eraser tags; setPenSetting chooses pen or eraser mode before show.
     */
    public DialogGraffitiSetting mGraffitiSetting;// 画笔设置
    private RadioButton mRBtnPen, mRBtnEraser;
    private Button mBtnSave, mBtnCancel, mBtnUndo;
    private LinearLayout mBtnShare;
    private GraffitiView mGraffitiView;
    /**
     * Set for each share target in shareByType. When false (email, SMS), mHandlerShare shows no
     * success toast; the clipboard case leaves it as it was.
     */
    boolean mFeedback;
    /**
     * Holds the last saved picture path between saveGraffitiObject and shareByType, and sends its
     * own button clicks back to eventTouch.
     */
    private DialogShare mDialogShareMethod;// 分享方式
    private LinearLayout mGraffitiSettingView;// 画笔设置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graffiti_layout);
        // Orientation is fixed from the global Controller setting, not taken from the sensor.
        setRequestedOrientation(Controller.getInstance().isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        buildComponents();
    }

    private void buildComponents() {
        // The dialog's listener forwards to eventTouch, so the btn_share_0 to btn_share_7 clicks
        // are handled in the same switch as the toolbar.
        mDialogShareMethod = new DialogShare(this, R.style.StyleCommonDialogThemeTransparent,
                new DialogShare.OnEventTouchListener() {

                    @Override
                    public void onClick(View view) {
                        eventTouch(view);
                    }
                });

        mRBtnPen = (RadioButton) findViewById(R.id.graffiti_btn_pen);
        mRBtnEraser = (RadioButton) findViewById(R.id.graffiti_btn_eraser);
        mBtnSave = (Button) findViewById(R.id.graffiti_btn_save);
        mBtnShare = (LinearLayout) findViewById(R.id.graffiti_btn_share);
        mBtnCancel = (Button) findViewById(R.id.graffiti_btn_cancel);
        mBtnUndo = (Button) findViewById(R.id.graffiti_btn_undo);
        mRBtnPen.setOnClickListener(this);
        mRBtnEraser.setOnClickListener(this);
        mBtnUndo.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
        mBtnShare.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        // Tags mark the selected tool: the pen starts active as "1" and the eraser as "0".
        // eventTouch reads and rewrites them to tell a first selection from a repeat tap.
        mRBtnPen.setTag("1");
        mRBtnEraser.setTag("0");

        // init graffiti setting
        mGraffitiSettingView = (LinearLayout) findViewById(R.id.graffiti_setting);
        mGraffitiSetting = new DialogGraffitiSetting(this, mGraffitiSettingView);
        // A tap on the settings area itself reaches the graffiti_setting case, which dismisses it.
        mGraffitiSettingView.setOnClickListener(this);

        // 取得屏幕设置
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The drawing height is the screen height minus the topbar dimension taken twice, the
        // second standing for the bottom bar. For example, 1920 px with a 144 px bar gives 1920 -
        // 144 - 144 = 1632.
        int paintWidth = dm.widthPixels;
        int paintHeight = dm.heightPixels - (int) getResources().getDimension(R.dimen.height_graffiti_topbar)
                - (int) getResources().getDimension(R.dimen.height_graffiti_topbar);// bottom
        mGraffitiView = (GraffitiView) findViewById(R.id.graffiti_paintarea);
        mGraffitiView.setGraffitiArea(paintWidth, paintHeight);

        ((ImageView) findViewById(R.id.graffiti_bg)).setImageBitmap(Controller.getInstance().getGraffitiBg());
    }

    @Override
    public void onClick(View v) {
        eventTouch(v);
    }

    /**
     * Public because DialogShare's listener also calls it. Ids that no case matches reach default
     * and do nothing.
     */
    public void eventTouch(View v) {
        switch (v.getId()) {
            case R.id.graffiti_btn_save: {
                // 保存
                if (FileUtils.isSDCardMounting()) {
                    // Saves only while external storage is mounted; the toast appends the returned
                    // path to the success message.
                    String filePath = saveGraffitiObject();
                    CommonUtil.showToast(GraffitiActivity.this,
                            getResources().getString(R.string.toast_msg_sdcard_success) + filePath, 2000);
                } else {
                    CommonUtil.showToast(GraffitiActivity.this, R.string.toast_msg_sdcard_invalid, 2000);
                }
                break;
            }
            case R.id.graffiti_btn_share:
                // 分享
                if (FileUtils.isSDCardMounting()) {
                    // Saves first so the dialog holds a fresh picture path before it opens; its
                    // buttons then lead to shareByType.
                    saveGraffitiObject();
                    shareGraffitiObject();
                } else {
                    CommonUtil.showToast(GraffitiActivity.this, R.string.toast_msg_sdcard_invalid, 2000);
                }
                break;
            case R.id.graffiti_btn_cancel:
                // 取消
                finish();
                break;
            case R.id.graffiti_setting:
                // 隐藏Setting区
                mGraffitiSetting.dismiss();
                break;
            case R.id.graffiti_btn_pen:
                // 切换到笔
                if (mRBtnEraser.getTag().toString().equals("1")) {
                    // Leaving eraser mode closes any open eraser settings before the pen takes
                    // over.
                    mGraffitiSetting.dismiss();
                }
                mGraffitiView.setStrokeWidth(-1);
                mRBtnEraser.setTag("0");
                // A tap on an unselected pen (tag "0") only selects it. A tap on the pen that is
                // already selected (tag "1") toggles the settings panel in pen mode.
                if (mRBtnPen.getTag().toString().equals("0")) {
                    mRBtnPen.setTag("1");
                } else if (mRBtnPen.getTag().toString().equals("1")) {
                    if (!mGraffitiSetting.isShow()) {// Show Setting area
                        mGraffitiSetting.setPenSetting(true);
                        mGraffitiSetting.show();
                    } else {// Hide Setting area
                        mGraffitiSetting.dismiss();
                    }
                }
                break;
            case R.id.graffiti_btn_eraser:
                // Eraser
                if (mRBtnPen.getTag().toString().equals("1")) {
                    // Leaving pen mode closes any open pen settings first.
                    mGraffitiSetting.dismiss();
                }
                mGraffitiView.setEraserWidth(-1);
                mRBtnPen.setTag("0");
                // Mirrors the pen case: the first tap selects the eraser, and a repeat tap toggles
                // the panel with setPenSetting(false).
                if (mRBtnEraser.getTag().toString().equals("0")) {
                    mRBtnEraser.setTag("1");
                } else if (mRBtnEraser.getTag().toString().equals("1")) { // Show
                    if (!mGraffitiSetting.isShow()) {// Show Setting area
                        mGraffitiSetting.setPenSetting(false);
                        mGraffitiSetting.show();
                    } else {// Hide Setting area
                        mGraffitiSetting.dismiss();
                    }
                }
                break;
            case R.id.graffiti_btn_undo:
                // Undo also closes the settings panel before the last stroke is removed.
                mGraffitiSetting.dismiss();
                mGraffitiView.undo();
                break;
            case R.id.btn_share_0:
            case R.id.btn_share_1:
            case R.id.btn_share_2:
            case R.id.btn_share_3:
            case R.id.btn_share_4:
            case R.id.btn_share_5:
            case R.id.btn_share_6:
            case R.id.btn_share_7:
                // Each share button carries its platform index as a text tag, so tag "4" selects
                // case 4 in shareByType. A tag that is not numeric would throw
                // NumberFormatException.
                int index = Integer.parseInt(v.getTag().toString());
                shareByType(index);
                break;
            default:
                break;
        }
    }

    // --------PUBLIC METHODS---------

    public void setPenWidth(int width) {
        // Passes the pen width straight to the canvas.
        mGraffitiView.setStrokeWidth(width);
    }

    public void setPenColor(int color) {
        // color is a color resource id and is turned into an ARGB value here before it reaches the
        // canvas.
        mGraffitiView.setColor(getResources().getColor(color));
    }

    public void setEraserWidth(int width) {
        mGraffitiView.setEraserWidth(width);
    }

    /**
     * 保存图像
     */
    private String saveGraffitiObject() {
        // The file name comes from a timestamp to the second, so two saves in the same second pass
        // the same name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String mDateTime = formatter.format(new Date());
        // Passes the graffiti_layout view with the timestamp name. The returned path is stored in
        // the share dialog so that shareByType can attach it later.
        String filePath = FileUtils.savePicture((RelativeLayout) findViewById(R.id.graffiti_layout),
                mDateTime, 0);
        mDialogShareMethod.setSharePicPath(filePath);
        return filePath;
    }

    /**
     * 分享图像
     */
    private void shareGraffitiObject() {
        mDialogShareMethod.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page name is the class's simple name; onPageStart here is paired with
        // onPageEnd in onPause.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    /**
     * Each callback only posts a code to mHandlerShare, which shows the toast: 0 for success, 1
     * for cancel, 2 for error.
     */
    private PlatformActionListener shareActionListener = new PlatformActionListener() {

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            mHandlerShare.sendEmptyMessage(0);
        }

        @Override
        public void onCancel(Platform platform, int i) {
            mHandlerShare.sendEmptyMessage(1);
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            mHandlerShare.sendEmptyMessage(2);
        }
    };

    /**
     * 分享
     * 
     * @param shareType
     *            分享类型
     */
    private void shareByType(int shareType) {
        // Every target starts from the same text, made of the default content plus the link, and
        // from the picture path of the last save.
        String title = getString(R.string.app_name);// 标题
        String text = getString(R.string.share_graffiti_default_content) + "  "
                + getString(R.string.share_other_method_extratext_url);// 内容
        String picPath = mDialogShareMethod.getSharePicPath();// 图片路径
        String link = getString(R.string.share_other_method_extratext_url);// 链接
        // Stays null for the clipboard and default cases, which never call share.
        Platform platform = null;
        switch (shareType) {
            case 0:
                // 微信朋友圈
                mFeedback = true;
                Wechat.ShareParams sp_wxtimeline = new Wechat.ShareParams();
                // The moments case uses text as its title as well, where the other cases use the
                // app name.
                sp_wxtimeline.setTitle(text);
                sp_wxtimeline.setText(text);
                sp_wxtimeline.setImagePath(picPath);
                sp_wxtimeline.setUrl(link);
                sp_wxtimeline.setTitleUrl(link);
                // Sent as a webpage share, so the link and title URL matter alongside the image.
                sp_wxtimeline.shareType = Platform.SHARE_WEBPAGE;
                platform = ShareSDK.getPlatform(WechatMoments.NAME);
                platform.setPlatformActionListener(shareActionListener);
                platform.share(sp_wxtimeline);
                break;
            case 1:
                // 微信好友
                mFeedback = true;
                Wechat.ShareParams sp_wxsession = new Wechat.ShareParams();
                sp_wxsession.setTitle(title);
                sp_wxsession.setText(text);
                sp_wxsession.setImagePath(picPath);
                sp_wxsession.setUrl(link);
                sp_wxsession.setTitleUrl(link);
                sp_wxsession.shareType = Platform.SHARE_WEBPAGE;
                platform = ShareSDK.getPlatform(Wechat.NAME);
                platform.setPlatformActionListener(shareActionListener);
                platform.share(sp_wxsession);
                break;

            case 2:
                // QZone
                mFeedback = true;
                QZone.ShareParams sp = new QZone.ShareParams();
                sp.setTitle(title);
                sp.setTitleUrl(link); // 标题的超链接
                sp.setUrl(link);
                sp.setImagePath(picPath);
                sp.setText(text);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                // QZone uses its own local variable, so platform stays null in this case.
                Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                qzone.setPlatformActionListener(shareActionListener);
                qzone.share(sp);
                break;
            case 3:
                // 分享到QQ
                mFeedback = true;
                QQ.ShareParams sp_qq = new QQ.ShareParams();
                sp_qq.setTitle(title);
                sp_qq.setText(text);
                sp_qq.setUrl(link);
                sp_qq.setTitleUrl(link);
                sp_qq.setSite(getString(R.string.app_name));
                sp_qq.setImagePath(picPath);
                sp_qq.setShareType(Platform.SHARE_WEBPAGE);
                platform = ShareSDK.getPlatform(QQ.NAME);
                platform.setPlatformActionListener(shareActionListener);
                platform.share(sp_qq);
                break;
            case 4:
                // 分享到新浪微博
                mFeedback = true;
                SinaWeibo.ShareParams sp_sina = new SinaWeibo.ShareParams();
                sp_sina.setTitle(title);
                // Weibo gets no URL field: the link is added to the text and the post is sent as
                // an image.
                sp_sina.setText(text + " " + link);
                sp_sina.setImagePath(picPath);
                sp_sina.setShareType(Platform.SHARE_IMAGE);
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                platform.setPlatformActionListener(shareActionListener);
                platform.share(sp_sina);

                break;
            case 5:
                // 邮件
                mFeedback = false;
                Email.ShareParams sp_email = new Email.ShareParams();
                // The subject is share_from followed by the app name. With mFeedback false, a
                // successful send shows no toast.
                sp_email.setTitle(String.format("%s%s", getString(R.string.share_from), getString(R.string.app_name)));
                sp_email.setText(title + " " + link);
                sp_email.setImagePath(picPath);
                sp_email.setShareType(Platform.SHARE_IMAGE);
                platform = ShareSDK.getPlatform(Email.NAME);
                platform.setPlatformActionListener(shareActionListener);
                platform.share(sp_email);
                break;
            case 6:
                // 短信
                mFeedback = false;
                ShortMessage.ShareParams sp_sms = new ShortMessage.ShareParams();
                sp_sms.setTitle(String.format("%s%s", getString(R.string.share_from), getString(R.string.app_name)));
                sp_sms.setText(title + " " + link);
                sp_sms.setImagePath(picPath);
                sp_sms.setShareType(Platform.SHARE_IMAGE);
                platform = ShareSDK.getPlatform(ShortMessage.NAME);
                platform.setPlatformActionListener(shareActionListener);
                platform.share(sp_sms);
                break;
            case 7:
                // 剪切板
                StringUtil.copyString(this, link);
                break;
            default:// 分享方式
                break;
        }
    }

    /**
     * Created with the activity, so it handles messages on the main thread. Cancel and error
     * always show a toast; success shows one only when mFeedback is set.
     */
    private Handler mHandlerShare = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mFeedback)
                        CommonUtil
                                .showToast(GraffitiActivity.this, getString(R.string.share_result_success), 2000);
                    break;
                case 1:
                    CommonUtil.showToast(GraffitiActivity.this, getString(R.string.share_result_cancel), 2000);
                    break;
                case 2:
                    CommonUtil.showToast(GraffitiActivity.this, getString(R.string.share_result_failed), 2000);
                    break;
                default:
                    break;
            }
        }
    };
}
