/*
 * Tests the browser's download feature end to end under Robolectric, with a local test server
 * handing out the files kept under stubs/server/data/files. Each test starts from a fresh app
 * state and acts as a user would, through the web view's download listener, the dialogs, the
 * notification and the rows of the download list. While transfers run, it pumps the app with until
 * or AppRun.run. It then checks the in-memory Controller download list, the rows DownloadDao
 * stores and the bytes on disk. Stored task states are 0 running, 1 paused and 2 done, as the
 * restart test sets them up.
 */
package com.valrodex.wukong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.DownloadActivity;
import com.valrodex.wukong.download.DownloadItem;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.utils.DownloadDao;
import com.valrodex.wukong.download.utils.DownloadEventController;
import com.valrodex.wukong.uihelper.DialogAboutApp;
import com.valrodex.wukong.uihelper.DialogDownloadName;
import com.valrodex.wukong.uihelper.DialogDownloadPrompt;
import com.valrodex.wukong.uihelper.DialogUpdateConfirm;
import com.valrodex.wukong.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Native graphics mode applies to every test here; the web download test takes a screenshot of the
 * paused list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

    private static final File SERVED = new File("stubs/server/data/files");
    /**
     * Only some tests write this file, and tearDown removes it. The failing-start test depends on
     * it being absent at first, so that its first download fails.
     */
    private final File big = new File(SERVED, "big.bin");

    @Before
    public void setUp() throws Exception {
        // Every test begins from the same fresh app state, so tasks, prefs and files from an
        // earlier test cannot leak in.
        AppRun.fresh();
    }

    @After
    public void tearDown() {
        // The result of delete is ignored, so tests that never wrote big.bin tear down the same
        // way.
        big.delete();
    }

    /**
     * Polls the condition and lets the app run 50 ms between checks. The deadline is wall-clock
     * time, so 10000 allows ten real seconds. Once it passes, an AssertionError fails the test.
     */
    private static void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            AppRun.run(50);
        }
    }

    /**
     * Returns whatever DownloadDao.query gives for the id; the delete step expects null once the
     * task and its row are gone.
     */
    private static DownloadInfo row(Activity a, int taskid) {
        return new DownloadDao(a).query(taskid);
    }

    /**
     * Drains the activity's queue of started intents until one with the wanted action comes up.
     * Intents ahead of it are consumed and lost, and null comes back when the queue runs dry. A
     * second call therefore sees only intents started after the first match.
     */
    private static Intent started(Activity a, String action) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void aboutSharesTheAppAndUpdatesItThroughTheMainScreen() throws Exception {
        MainActivity main = AppRun.startMain();
        Activity about = SettingsTest.menu(main, "aboutus");
        assertEquals(AboutUsActivity.class, about.getClass());
        // The about screen shows the version name taken from the app's own package.
        assertEquals("3.1", ((TextView) about.findViewById(R.id.aboutus_versionname)).getText().toString());

        about.findViewById(R.id.aboutus_introduction_btn).performClick();
        DialogAboutApp intro = SettingsTest.latest(DialogAboutApp.class);
        intro.findViewById(R.id.preference_aboutapp_shareto).performClick();
        // Choosing share closes the intro dialog before the send intent is read.
        assertFalse(intro.isShowing());
        Intent share = started(about, Intent.ACTION_SEND);
        // The shared stream must point at a real, non-empty file, not just carry a URI.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        assertEquals(about.getString(R.string.preference_sharecontent), share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.aboutus_checkupdate_btn).performClick();
        // waitDialog is used because the update check answers asynchronously, so the offer dialog
        // appears later.
        DialogUpdateConfirm update = SettingsTest.waitDialog(DialogUpdateConfirm.class, about);
        update.findViewById(R.id.add_shortcuts_bt_confirm).performClick();
        // the main screen downloads it and hands the finished package to the installer
        until(() -> Controller.getInstance().getDownloadList().size() == 1
                && Controller.getInstance().getDownloadList().get(0).mDownloadInfo.getProgress() == 100, 10000);
        // Progress reaching 100 comes before the installer hand-off; this short run lets that
        // hand-off and the pref write happen.
        AppRun.run(200);
        DownloadInfo info = Controller.getInstance().getDownloadList().get(0).mDownloadInfo;
        assertEquals("chinabrowser3.2.apk", info.getFilename());
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "browser-3.2.apk").toPath()),
                Files.readAllBytes(new File(info.getLocalpath()).toPath()));
        Intent install = started(main, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The update pref records only the file name, not the full local path.
        assertEquals("chinabrowser3.2.apk",
                Controller.getInstance().getSystemSPF().getShareRefString("update_local_downloadpath"));
    }

    @Test
    public void webDownloadIsNamedRunsPausesResumesOpensAndIsDeleted() throws Exception {
        // Twelve megabytes of patterned bytes (i = 1 gives 31) keep the transfer running long
        // enough to pause it part way. The pattern also makes any misplaced or repeated resume
        // bytes fail the final array compare.
        byte[] data = new byte[12 * 1024 * 1024];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + i / 997);
        Files.write(big.toPath(), data);
        MainActivity main = AppRun.startMain();
        DownloadListener web = shadowOf(Controller.getInstance().getCurrentWebView()).getDownloadListener();

        // A null URL is rejected with a toast before any name dialog opens.
        web.onDownloadStart(null, "", "", "", 0);
        assertEquals(main.getString(R.string.download_toast_downloadurl_isnull), ShadowToast.getTextOfLatestToast());
        // The content length passed here becomes the task's size, which the notification later
        // shows as 12.0MB.
        web.onDownloadStart("http://app.example/files/big.bin", "", "", "application/octet-stream", data.length);
        DialogDownloadName ask = SettingsTest.latest(DialogDownloadName.class);
        EditText name = ask.findViewById(R.id.download_custompath_name);
        assertEquals("big.bin", name.getText().toString());
        // A blank name leaves the dialog open with a hint toast, and no task is created.
        name.setText("  ");
        ask.findViewById(R.id.download_custompath_confirm).performClick();
        assertEquals(main.getString(R.string.download_custom_path_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        // a file of that name is already there: the task gets "(0)" before the extension
        File existing = new File(FileUtils.getCachePath("BrowserWukong/DOWNLOAD"), "big.bin");
        Files.write(existing.toPath(), new byte[] {1});
        name.setText("big.bin");
        ask.findViewById(R.id.download_custompath_confirm).performClick();
        assertFalse(ask.isShowing());
        DownloadItem item = Controller.getInstance().getDownloadList().get(0);
        assertEquals("big(0).bin", item.mDownloadInfo.getFilename());
        // The task id keys both the notification and the stored row, so later checks use it for
        // both.
        int id = item.mDownloadInfo.getTaskid();

        // the notification appears as the transfer starts; tapping it opens the list, tapping the row pauses
        until(() -> shadowOf(Controller.getInstance().getNotificationManager()).getNotification(id) != null, 10000);
        Notification n = shadowOf(Controller.getInstance().getNotificationManager()).getNotification(id);
        // The notification's RemoteViews are inflated against the activity so their text can be
        // read like ordinary views.
        View shown = n.contentView.apply(main, null);
        assertEquals("big(0).bin", ((TextView) shown.findViewById(R.id.download_notification_title)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.download_notification_finished)).getText().toString().endsWith("/12.0MB"));
        // Robolectric does not fire pending intents, so the saved intent is taken out and the
        // download list is built from it by hand.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Activity list = Robolectric.buildActivity(DownloadActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.downloading_listview);
        // A tap on a running row pauses it.
        rows.getChildAt(0).performClick();
        AppRun.run(500);
        AppRun.screenshot(list, "download_paused");
        DownloadInfo paused = row(list, id);
        assertEquals(1, paused.getTaskstate());
        // Some bytes must already be written, but not all of them, or the later resume would not
        // be tested.
        assertTrue(paused.getFiledone() > 0 && paused.getFiledone() < data.length);
        assertEquals(list.getString(R.string.download_tvtext_pause),
                ((TextView) rows.getChildAt(0).findViewById(R.id.download_item_speed)).getText().toString());
        // Pausing removes the task's notification.
        assertEquals(0, shadowOf(Controller.getInstance().getNotificationManager()).size());

        // resumed while the server is gone, the transfer breaks off: stored paused, shown failed
        LocalServer.stop();
        rows.getChildAt(0).performClick();
        // Both the stored state and the in-memory pause flag must agree. Thirty seconds leaves
        // time for the connection to the stopped server to fail.
        until(() -> row(list, id).getTaskstate() == 1 && item.mDownloadInfo.isPause(), 30000);
        AppRun.run(100);
        assertEquals(list.getString(R.string.download_toast_failure),
                ((TextView) rows.getChildAt(0).findViewById(R.id.download_item_finished)).getText().toString());

        // tapping again resumes from where it stopped (Range) to the same bytes as the server's
        LocalServer.start();
        rows.getChildAt(0).performClick();
        // State 2 is done. The resume sends a Range request from the stored offset, and the full
        // byte compare below proves the result matches the server's file.
        until(() -> row(list, id).getTaskstate() == 2, 30000);
        AppRun.run(300);
        assertEquals(100, row(list, id).getProgress());
        assertArrayEquals(data, Files.readAllBytes(new File(item.mDownloadInfo.getLocalpath()).toPath()));
        TextView speed = rows.getChildAt(0).findViewById(R.id.download_item_speed);
        assertEquals(list.getString(R.string.download_topbartext_ed), speed.getText().toString());
        rows.getChildAt(0).performClick();
        // A tap on a finished row opens the file with a view intent carrying its file URI.
        assertEquals(Uri.fromFile(new File(item.mDownloadInfo.getLocalpath())), started(list, Intent.ACTION_VIEW).getData());

        // long press selects it; delete task and file
        rows.getChildAt(0).performLongClick();
        list.findViewById(R.id.download_btn_delete).performClick();
        // The warning dialog offers a choice; this button removes both the task and its file.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_deletewarn_taskandfile).performClick();
        assertEquals(0, Controller.getInstance().getDownloadList().size());
        assertEquals(null, row(list, id));
        assertFalse(new File(item.mDownloadInfo.getLocalpath()).exists());
        // Only the task's own renamed file is deleted, and the earlier big.bin with the same base
        // name survives.
        assertTrue(existing.exists());
    }

    @Test
    public void aDownloadThatFailsToStartShowsItAndATapStartsItAgain() throws Exception {
        MainActivity main = AppRun.startMain();
        shadowOf(Controller.getInstance().getCurrentWebView()).getDownloadListener()
                .onDownloadStart("http://app.example/files/big.bin", "", "", "application/octet-stream", 0);
        // The suggested name is accepted unchanged.
        SettingsTest.latest(DialogDownloadName.class).findViewById(R.id.download_custompath_confirm).performClick();
        DownloadInfo info = Controller.getInstance().getDownloadList().get(0).mDownloadInfo;
        String failed = main.getString(R.string.download_toast_failure);
        // A failed task reports failure through its finished text, which the list row then shows.
        until(() -> failed.equals(info.getFinished()), 10000);
        Activity list = SettingsTest.menu(main, "download");
        View row = ((ListView) list.findViewById(R.id.downloading_listview)).getChildAt(0);
        assertEquals(failed, ((TextView) row.findViewById(R.id.download_item_finished)).getText().toString());

        // the server has the file now: a tap on the failed row downloads it
        byte[] data = "served after a failure".getBytes();
        Files.write(big.toPath(), data);
        // A tap on a failed row starts the download again rather than opening anything.
        row.performClick();
        until(() -> info.getProgress() == 100, 10000);
        assertArrayEquals(data, Files.readAllBytes(new File(info.getLocalpath()).toPath()));
    }

    @Test
    public void restartRestoresTasksAndResumesTheUnfinishedOnesFromTheirOffset() throws Exception {
        byte[] apk = Files.readAllBytes(new File(SERVED, "browser-3.2.apk").toPath());
        Activity first = AppRun.start();
        String dir = FileUtils.getCachePath("BrowserWukong/DOWNLOAD");
        // as a run that stopped with the process left them: one running (30 bytes in), one paused, one done
        byte[] part = Arrays.copyOf(Arrays.copyOf(apk, 30), apk.length);
        Files.write(new File(dir, "a.apk").toPath(), part);
        Files.write(new File(dir, "b.apk").toPath(), part);
        Files.write(new File(dir, "c.apk").toPath(), apk);
        DownloadDao dao = new DownloadDao(first);
        // Arguments are file name, task id, bytes done, state and size. This one is running, that
        // is, it was cut off mid-transfer.
        dao.insert(task(dir, "a.apk", 11, 30, 0, apk.length));
        dao.insert(task(dir, "b.apk", 12, 30, 1, apk.length));
        dao.insert(task(dir, "c.apk", 13, apk.length, 2, apk.length));

        MainActivity main = AppRun.startMainFrom(first);
        // The restore and its resume prompt need about this much run time before the dialog can be
        // found.
        AppRun.run(1600);
        Dialog prompt = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof DialogDownloadPrompt).findFirst().get();
        assertTrue(prompt.isShowing());
        assertEquals(3, Controller.getInstance().getDownloadList().size());
        // Index 2 is c.apk, the finished task, whose speed text shows the done label.
        assertTrue(Controller.getInstance().getDownloadList().get(2).mDownloadInfo.getSpeed()
                .equals(main.getString(R.string.download_topbartext_ed)));
        // Confirming the prompt resumes tasks that were running; the paused one must stay paused.
        prompt.findViewById(R.id.confirm_dialog_bt_confirm).performClick();
        until(() -> dao.query(11).getTaskstate() == 2, 10000);
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "a.apk").toPath()));
        assertEquals(1, dao.query(12).getTaskstate());
        assertTrue(Controller.getInstance().getDownloadList().get(1).mDownloadInfo.isPause());
        // Finishing the apk starts a view intent for it.
        assertNotNull(started(main, Intent.ACTION_VIEW));
    }

    @Test
    public void reusedRowsShowTheirOwnItemsProgressAndTicks() throws Exception {
        // A one-megabyte file is enough for the running task to report progress while the list is
        // scrolled.
        Files.write(big.toPath(), new byte[1024 * 1024]);
        Activity first = AppRun.start();
        String dir = FileUtils.getCachePath("BrowserWukong/DOWNLOAD");
        DownloadDao dao = new DownloadDao(first);
        // The running task starts at 0 bytes and is sized to the served file; its path is then
        // pointed at big.bin.
        DownloadInfo running = task(dir, "running.bin", 30, 0, 0, big.length());
        running.setPath("http://app.example/files/big.bin");
        dao.insert(running);
        // Nineteen finished tasks (ids 31 to 49) make twenty rows, too many to fit, so the list
        // must reuse row views when it scrolls.
        for (int i = 1; i < 20; i++) dao.insert(task(dir, "done" + i + ".apk", 30 + i, 10, 2, 10));
        MainActivity main = AppRun.startMainFrom(first);
        AppRun.run(1600);
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DialogDownloadPrompt).findFirst().get()
                .findViewById(R.id.confirm_dialog_bt_confirm).performClick();
        Activity list = SettingsTest.menu(main, "download");
        ListView rows = list.findViewById(R.id.downloading_listview);

        // the running task is ticked, then its row is reused for others and it reports progress
        rows.getChildAt(0).performLongClick();
        rows.setSelection(19);
        AppRun.run(300);
        assertTrue(rows.getFirstVisiblePosition() > 0);
        // A progress event for the running item, now scrolled off screen, must update only that
        // item. It must not update whichever row view it used to occupy.
        DownloadEventController.getInstance().fireDownloadEvent(DownloadItem.DOWNLOAD_PROGRESS, rows.getItemAtPosition(0));
        AppRun.run(300);
        // Every visible row must show its own item's title and no tick; a stale tick or progress
        // from the running task would show up here.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View shown = rows.getChildAt(i);
            DownloadItem item = (DownloadItem) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i);
            assertEquals(item.mDownloadInfo.getFilename(),
                    ((TextView) shown.findViewById(R.id.download_item_title)).getText().toString());
            assertFalse(((CheckBox) shown.findViewById(R.id.download_item_checkbox)).isChecked());
        }
    }

    /**
     * Builds a stored task record. Progress is done * 100 / size in whole percent: 30 bytes of a
     * 300-byte file gives 10, and done equal to size gives 100. Size must not be zero, or the
     * division throws.
     */
    private static DownloadInfo task(String dir, String name, int id, long done, int state, long size) {
        DownloadInfo d = new DownloadInfo();
        d.setTaskid(id);
        d.setPath("http://app.example/files/browser-3.2.apk");
        d.setFilename(name);
        d.setLocalpath(dir + File.separator + name);
        d.setFilesize(size);
        d.setFiledone(done);
        d.setTaskstate(state);
        d.setTasktime("2026/01/01 10:00");
        // The finished text is the byte count followed by B, for example 30B.
        d.setFinished(done + "B");
        d.setProgress((int) (done * 100 / size));
        return d;
    }
}
