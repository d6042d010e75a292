/*
 * Tests the skin chooser and the graffiti screen under Robolectric's native graphics, reaching
 * both from the main screen through SettingsTest.menu. The skin test chooses, applies, adds from
 * gallery and camera, and removes skins, counting stored skins through ThemePreferenceProvider.
 * Graffiti is driven by synthetic touch strokes and checked by drawing the view into a bitmap and
 * reading single pixels.
 */
package com.valrodex.wukong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valrodex.wukong.components.GraffitiView;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.provider.ThemePreferenceProvider;
import com.valrodex.wukong.uihelper.DialogSkinChoiceMethod;
import com.valrodex.wukong.utils.DialogShare;
import com.valrodex.wukong.utils.FileCache;
import com.valrodex.wukong.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeGraffitiTest {

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    /**
     * The main screen and the theme screen show the wallpaper in image views with different ids.
     */
    private static Bitmap wallpaper(Activity a) {
        ImageView v = a.findViewById(a instanceof MainActivity ? R.id.mainpage_wallpaper_imageview : R.id.mWallPaper);
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /**
     * Indexes the grid's current child views, so it only reaches tiles that have been laid out.
     */
    private static View tile(Activity theme, int index, int id) {
        GridView grid = theme.findViewById(R.id.theme_skin_scan_gridview);
        return grid.getChildAt(index).findViewById(id);
    }

    /**
     * A solid 64×96 picture compressed at quality 90, standing in for what the gallery and the
     * camera return.
     */
    private static byte[] picture(Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(64, 96, Bitmap.Config.RGB_565);
        b.eraseColor(0xFF2288CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Opens the provider, counts the stored skins and closes it.
     */
    private static int skins(Activity a) {
        ThemePreferenceProvider p = new ThemePreferenceProvider(a);
        int n = p.selectThemeInfos().size();
        p.close();
        return n;
    }

    @Test
    public void skinIsChosenAppliedAddedFromGalleryAndCameraAndDeleted() throws Exception {
        MainActivity main = AppRun.startMain();
        Bitmap before = wallpaper(main);
        Activity theme = SettingsTest.menu(main, "skin");
        AppRun.screenshot(theme, "theme");
        // the applied day skin is marked; choosing night previews it, confirming applies it on the main screen
        assertEquals(View.VISIBLE, tile(theme, 0, R.id.skin_item_choice).getVisibility());
        tile(theme, 1, R.id.skin_item_dosomething).performClick();
        AppRun.run(100);
        // Tapping the night tile swaps the theme screen's preview to a different bitmap object
        // before anything is confirmed.
        assertNotSame(before, wallpaper(theme));
        assertEquals(View.VISIBLE, tile(theme, 1, R.id.skin_item_choice).getVisibility());
        theme.findViewById(R.id.theme_skin_bt_confirm).performClick();
        AppRun.run(200);
        assertTrue(theme.isFinishing());
        // Confirming stores the night key, turns on night mode and puts the controller's default
        // skin on the main screen.
        assertEquals(ThemeActivity.LOCAL_SHOW_NIGHT,
                Controller.getInstance().getSystemSPF().getDefaultSkinLocalPath("system_default_skin_localpath"));
        assertTrue(Controller.getInstance().getModeNight());
        assertSame(Controller.getInstance().getDefaultskin(), wallpaper(main));
        assertNotSame(before, wallpaper(main));

        // add from the gallery: the picker returns a content uri
        theme = SettingsTest.menu(main, "skin");
        // The add tile follows the stored skins: index 2 here, index 3 after one skin is added.
        tile(theme, 2, R.id.skin_item_dosomething).performClick();
        SettingsTest.latest(DialogSkinChoiceMethod.class).findViewById(R.id.addskin_bt_choice).performClick();
        Intent pick = shadowOf(theme).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Registers the PNG bytes so the content resolver returns them for this uri.
        shadowOf(theme.getContentResolver()).registerInputStream(image,
                new ByteArrayInputStream(picture(Bitmap.CompressFormat.PNG)));
        shadowOf(theme).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(3, skins(theme));

        // add from the camera: it writes the picture where the intent said
        AppRun.run(100);
        tile(theme, 3, R.id.skin_item_dosomething).performClick();
        SettingsTest.latest(DialogSkinChoiceMethod.class).findViewById(R.id.addskin_bt_photo).performClick();
        Intent photo = shadowOf(theme).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The camera result carries no data, so the app has to read the picture from the
        // EXTRA_OUTPUT uri it chose.
        Uri out = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream f = theme.getContentResolver().openOutputStream(out)) {
            f.write(picture(Bitmap.CompressFormat.JPEG));
        }
        shadowOf(theme).receiveResult(photo, Activity.RESULT_OK, null);
        assertEquals(4, skins(theme));

        // long press enters edit mode; a custom skin can be removed
        AppRun.run(100);
        // A long press shows the remove button on the custom skin but not on the built-in night
        // tile.
        tile(theme, 2, R.id.skin_item_dosomething).performLongClick();
        AppRun.run(100);
        assertEquals(View.VISIBLE, tile(theme, 2, R.id.skin_item_remove).getVisibility());
        assertEquals(View.GONE, tile(theme, 1, R.id.skin_item_remove).getVisibility());
        tile(theme, 2, R.id.skin_item_remove).performClick();
        assertEquals(3, skins(theme));
    }

    @Test
    public void firstRunStoresTheShownSkinWhichTheNextStartLoads() throws Exception {
        MainActivity main = AppRun.startMain();
        // The first start stores the day key.
        assertEquals(ThemeActivity.LOCAL_SHOW_DAY,
                Controller.getInstance().getSystemSPF().getDefaultSkinLocalPath("system_default_skin_localpath"));
        // a restart loads the blurred wallpaper stored under that key
        Controller.getInstance().setDefaultskin(null);
        Controller.getInstance().setSystemSPF(null);
        assertEquals(MainActivity.class, AppRun.start().getClass());
        Bitmap shown = FileUtils.file2Bitmap(main, new FileCache(main, false).getFile(ThemeActivity.LOCAL_SHOW_DAY));
        // sameAs compares pixels, not bitmap identity.
        assertTrue(shown.sameAs(Controller.getInstance().getDefaultskin()));
    }

    /**
     * Sends DOWN at x0, a MOVE every 10 px up to x1, then UP, all at one y and with one timestamp.
     */
    private static void stroke(GraffitiView v, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (float x = x0 + 10; x <= x1; x += 10) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
            pixel(v, 0, 0); // the screen redraws during the drag
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * Draws the whole view into a 320×360 bitmap, so x must be below 320 and y below 360.
     */
    private static int pixel(GraffitiView v, int x, int y) {
        Bitmap b = Bitmap.createBitmap(320, 360, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void graffitiDrawsWithColourAndWidthErasesUndoesSavesAndShares() throws Exception {
        MainActivity main = AppRun.startMain();
        Activity g = SettingsTest.menu(main, "screenshot");
        assertEquals(GraffitiActivity.class, g.getClass());
        // The graffiti background is the bitmap the controller holds.
        assertSame(Controller.getInstance().getGraffitiBg(), ((BitmapDrawable) ((ImageView) g.findViewById(R.id.graffiti_bg)).getDrawable()).getBitmap());
        GraffitiView paint = g.findViewById(R.id.graffiti_paintarea);
        // The pen starts in colour 15. Choosing grid item 0 gives colour 00.
        int standard = g.getResources().getColor(R.color.graffiti_pencolor_15);
        int first = g.getResources().getColor(R.color.graffiti_pencolor_00);

        stroke(paint, 40, 240, 60);
        // The stroke spans x 40 to 240, so its middle x 150 is coloured.
        assertEquals(standard, pixel(paint, 150, 60));
        // a second tap on the pen opens its panel: first colour, wider
        g.findViewById(R.id.graffiti_btn_pen).performClick();
        assertEquals(View.VISIBLE, g.findViewById(R.id.graffiti_pensetting).getVisibility());
        GridView colours = g.findViewById(R.id.graffiti_pen_gridview);
        colours.performItemClick(colours.getChildAt(0), 0, 0);
        ((SeekBar) g.findViewById(R.id.graffiti_seekbar)).setProgress(20);
        stroke(paint, 40, 240, 160);
        assertEquals(first, pixel(paint, 150, 160));
        assertEquals(first, pixel(paint, 150, 171));
        // the eraser clears the first line; a later pen line undone leaves the erasure as it was
        g.findViewById(R.id.graffiti_btn_eraser).performClick();
        stroke(paint, 20, 260, 60);
        // Erased pixels read 0, fully transparent.
        assertEquals(0, pixel(paint, 150, 60));
        g.findViewById(R.id.graffiti_btn_pen).performClick();
        stroke(paint, 40, 240, 260);
        assertEquals(first, pixel(paint, 150, 260));
        g.findViewById(R.id.graffiti_btn_undo).performClick();
        // Undo removes only the last stroke, at y 260. The erasure at y 60 and the wide line at y
        // 160 stay as they were.
        assertEquals(0, pixel(paint, 150, 260));
        assertEquals(0, pixel(paint, 150, 60));
        assertEquals(first, pixel(paint, 150, 160));
        AppRun.screenshot(g, "graffiti");

        g.findViewById(R.id.graffiti_btn_save).performClick();
        // The toast is the success text followed by the saved file path, so removing the prefix
        // leaves the path.
        String saved = ShadowToast.getTextOfLatestToast().substring(g.getString(R.string.toast_msg_sdcard_success).length());
        assertTrue(new File(saved).length() > 0);

        g.findViewById(R.id.graffiti_btn_share).performClick();
        DialogShare share = SettingsTest.latest(DialogShare.class);
        assertTrue(share.isShowing());
        // The first share button reports success, and the picture it shares exists as a file.
        share.findViewById(R.id.btn_share_1).performClick();
        AppRun.run(100);
        assertEquals(g.getString(R.string.share_result_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(share.getSharePicPath()).exists());
    }
}
