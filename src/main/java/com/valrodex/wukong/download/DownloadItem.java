/*
 * Drives one download task on the UI side. startDownload asks the server for the file size on a
 * background thread and preallocates the local file, then mStartDownloadHandler hands control to a
 * DownloadEvent that does the transfer. The DownloadEvent reports back through duringDownload,
 * finishedDownload and failedDownload. Each of these, like pause, resume and remove, fires a named
 * event through DownloadEventController and updates a status-bar notification keyed by the task
 * id. mDownloadInfo is the state both classes share: progress, pause flag and display text.
 * mDownloadEvent stays null until the size request succeeds and is set back to null on failure, so
 * the next resume starts over from the size request.
 */
package com.valrodex.wukong.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.valrodex.wukong.R;
import com.valrodex.wukong.controllers.Controller;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.event.DownloadEvent;
import com.valrodex.wukong.download.utils.DownloadDao;
import com.valrodex.wukong.download.utils.DownloadEventController;
import com.valrodex.wukong.download.utils.DownloadOpenFile;
import com.valrodex.wukong.download.utils.DownloadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

@SuppressLint("HandlerLeak")
public class DownloadItem {
	private Context mContext;
	private DownloadEvent mDownloadEvent;
	private Notification mNotification;
	public DownloadInfo mDownloadInfo;
	/**
	 * Bytes done and wall-clock time at the last speed sample; getDownloadSpeed measures against
	 * them and then moves them forward.
	 */
	private double recordDone;
	private long recordTime;

	// 下载任务是否正在下载的状态码
	private static final int STATE_CREATE = 0;
	private static final int STATE_DURING = 1;
	private static final int STATE_PAUSE = 2;
	private static final int STATE_FINISH = 3;

	/**
	 * Event names fired to DownloadEventController listeners, each time with this item as the
	 * source.
	 */
	public static final String DOWNLOAD_START = "DOWNLOAD_START";
	public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
	public static final String DOWNLOAD_RESUME = "DOWNLOAD_RESUME";
	public static final String DOWNLOAD_PAUSE = "DOWNLOAD_PAUSE";
	public static final String DOWNLOAD_FINISHED = "DOWNLOAD_FINISHED";
	public static final String DOWNLOAD_REMOVE = "DOWNLOAD_REMOVE";
	public static final String DOWNLOAD_RESETLIST = "DOWNLOAD_RESETLIST";

	public DownloadItem(Context context, DownloadInfo downloadInfo) {
		mContext = context;
		mDownloadInfo = downloadInfo;
		// The file is first built from the filename; startDownload replaces it with one built from
		// the local path once the size is known.
		mDownloadInfo.setFile(new File(downloadInfo.getFilename()));
		mDownloadInfo.setTaskid(downloadInfo.getTaskid());
		recordDone = 0;
		// Starts the speed clock at construction, so the first speed sample covers the time since
		// this item was created.
		recordTime = System.currentTimeMillis();
	}

	/**
	 * 获取文件大小并创建本地文件,成功后开始下载
	 * 
	 * @throws Exception
	 */
	public void startDownload() throws Exception {
		// HttpClient.execute blocks, so the size request runs on its own thread; its outcome comes
		// back through mStartDownloadHandler as message 0 or -1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(
						httpclient.getParams(), 20000);

				HttpGet httpget = new HttpGet(mDownloadInfo.getPath());

				HttpResponse response = null;
				try {
					response = httpclient.execute(httpget);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Only a 200 reply counts; an exception from execute leaves response null and
				// takes the failure branch. The entity's content length becomes the total size
				// used for the Range end and for progress.
				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					mDownloadInfo.setFiledone(0L);
					mDownloadInfo.setFilesize(response.getEntity().getContentLength());
					mDownloadInfo.setFile(new File(mDownloadInfo.getLocalpath()));
					mDownloadInfo.setFinished("0MB/"
							+ DownloadUtils.bytes2kb(mDownloadInfo.getFilesize()));
					RandomAccessFile file = null;

					try {
						// Mode rws writes content and metadata through to storage on every update.
						file = new RandomAccessFile(mDownloadInfo.getLocalpath(),"rws");
						file.setLength(mDownloadInfo.getFilesize());//预先给文件指定大小
						file.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Sent even if preallocation threw, since those exceptions are only printed.
					mStartDownloadHandler.sendEmptyMessage(0);
				} else {
					mStartDownloadHandler.sendEmptyMessage(-1);
				}

			}
		}).start();
	}

	/**
	 * 开始下载或下载失败后的处理
	 */
	private Handler mStartDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handler() with no Looper argument binds to the thread that constructs this item, so
			// this runs there. The DownloadEvent created here binds its own handler to that same
			// thread.
			switch (msg.what) {
			case 0:
				mDownloadEvent = new DownloadEvent(mContext, DownloadItem.this);
				// The transfer gets its own thread; from here on mDownloadEvent is non-null, which
				// sends later pause and resume calls to it.
				new Thread(mDownloadEvent).start();
				mDownloadInfo.setFinished(DownloadUtils.bytes2kb(mDownloadInfo.getFiledone())+ "/"+ DownloadUtils.bytes2kb(mDownloadInfo.getFilesize()));
				mDownloadInfo.setProgress(0);
				mDownloadInfo.setSpeed("0B/S");
				break;
			case -1:
				// A failed start counts as paused, so a tap on its row starts it again
				mDownloadInfo.setPause(true);
				mDownloadInfo.setFinished(mContext.getString(R.string.download_toast_failure));
				mDownloadInfo.setProgress(0);
				mDownloadInfo.setSpeed("");
				break;
			}
			// Both outcomes redraw the notification; after a failure its finished field shows the
			// failure text.
			updateNotification(STATE_CREATE);
		}
	};

	/**
	 * 下载过程中刷新进度和通知
	 */
	public void duringDownload() {
		// DownloadEvent posts a progress message after every 10240-byte chunk, and this check
		// limits UI and notification refreshes to one per 1.2 seconds. recordTime moves only in
		// getDownloadSpeed, so while paused the window stays open and the first chunk after
		// resuming refreshes at once.
		if ((System.currentTimeMillis() - recordTime) >= 1200) {// 每1.2秒刷新一次界面
			if (!mDownloadInfo.isPause()) {
				mDownloadInfo.setSpeed(getDownloadSpeed(mDownloadInfo.getFiledone()));
				DownloadEventController.getInstance().fireDownloadEvent(DOWNLOAD_PROGRESS, DownloadItem.this);
				updateNotification(STATE_DURING);
			}
		}
	}

	/**
	 * 暂停下载
	 */
	public void pauseDownload() {
		DownloadEventController.getInstance().fireDownloadEvent(DOWNLOAD_PAUSE, DownloadItem.this);
		// The worker checks this flag after each chunk and waits while it is set.
		mDownloadInfo.setPause(true);
		// Until the size request has answered there is no transfer to pause
		if (mDownloadEvent != null) {
			mDownloadEvent.pauseDownload();
		}
		// STATE_PAUSE cancels the task's notification rather than redrawing it.
		updateNotification(STATE_PAUSE);
	}

	/**
	 * 继续下载,尚未开始时重新开始下载
	 */
	public void resumeDownload() {
		DownloadEventController.getInstance().fireDownloadEvent(DOWNLOAD_RESUME, DownloadItem.this);
		mDownloadInfo.setPause(false);
		// Null means no transfer exists yet or the last one failed, so the whole start sequence
		// runs again and the task is marked as downloading in the database. DownloadEvent.run
		// later restores the saved byte count.
		if (mDownloadEvent == null) {
			try {
				startDownload();
				mDownloadInfo.setTaskstate(DownloadDao.DOWNLOAD_MARK_ING);
				DownloadDao mDownloadDao = new DownloadDao(mContext);
				mDownloadDao.updateTaskState(mDownloadInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Wakes the worker thread waiting in its pause loop.
			mDownloadEvent.resumeDownload();
		}
	}

	/**
	 * 下载完成,apk文件则直接打开
	 */
	public void finishedDownload() {
		DownloadEventController.getInstance().fireDownloadEvent(DOWNLOAD_FINISHED,DownloadItem.this);
		updateNotification(STATE_FINISH);
		String filePath = mDownloadInfo.getLocalpath();
		// Only files whose local path ends in .apk are opened automatically.
		if(filePath.endsWith(".apk")){
			DownloadOpenFile.openFile(mContext,filePath);
		}
	}
	
	/**
	 * 下载中断,继续时重新开始请求
	 */
	public void failedDownload() {
		// Dropping the event makes the next resumeDownload go through startDownload instead of
		// waking a worker that has already exited.
		mDownloadEvent = null;
		// Fires a progress event rather than a finished one, so listeners redraw the row with the
		// failure text and paused state that DownloadEvent set.
		DownloadEventController.getInstance().fireDownloadEvent(DOWNLOAD_PROGRESS, DownloadItem.this);
		updateNotification(STATE_PAUSE);
	}

	/**
	 * 删除下载
	 */
	public void removeDownload() {
		DownloadEventController.getInstance().fireDownloadEvent(DOWNLOAD_REMOVE,DownloadItem.this);
		updateNotification(STATE_PAUSE);
		// mDownloadEvent is null before the size request succeeds or after a failure. The
		// exception from calling it then is logged, and the pause flag has already been set.
		try {
			mDownloadInfo.setPause(true);
			mDownloadEvent.pauseDownload();
		} catch (Exception ex) {
			Log.e("暂停下载时出现异常", "异常", ex);
		}
	}

	/**
	 * 对于notification的更新
	 * @param flag 
	 */
	@SuppressWarnings("deprecation")
	private void updateNotification(int flag) {
		// STATE_CREATE and STATE_DURING build a non-clearable notification from scratch and post
		// it under the task id, replacing the previous one; STATE_PAUSE and STATE_FINISH cancel
		// it.
		switch (flag) {
		case STATE_CREATE:
		case STATE_DURING:// 继续下载中
			mNotification = null;
			mNotification = new Notification(R.drawable.ic_launcher,
					mDownloadInfo.getFilename(), System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
			RemoteViews mContentViews = new RemoteViews(
					mContext.getPackageName(), R.layout.download_notification_item);
			if (flag == STATE_PAUSE) {
				mContentViews.setTextViewText(R.id.download_notification_speed,
						mContext.getResources().getString(R.string.download_tvtext_pause));
			} else {
				mContentViews.setTextViewText(R.id.download_notification_speed,
						mDownloadInfo.getSpeed());
			}
			mContentViews.setTextViewText(R.id.download_notification_title,
					mDownloadInfo.getFilename());
			mContentViews.setTextViewText(R.id.download_notification_finished,
					mDownloadInfo.getFinished());
			
			if (mNotification != null) {
				mNotification.contentView = mContentViews;
				Intent mIntent = new Intent(this.mContext, DownloadActivity.class);
				// Tapping opens DownloadActivity; FLAG_ONE_SHOT lets the pending intent be used
				// only once.
				PendingIntent mPendingIntent = PendingIntent.getActivity(mContext,0, mIntent, PendingIntent.FLAG_ONE_SHOT);
				mNotification.contentIntent = mPendingIntent;
				Controller.getInstance().getNotificationManager().notify(mDownloadInfo.getTaskid(), mNotification);
			}
			break;
		case STATE_PAUSE:// 暂停下载
			Controller.getInstance().getNotificationManager().cancel(mDownloadInfo.getTaskid());
			break;
		case STATE_FINISH:// 完成下载
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			Controller.getInstance().getNotificationManager().cancel(mDownloadInfo.getTaskid());
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取下载速度
	 * 
	 * @param done 已完成的文件大小
	 * @return 下载速度文本
	 */
	public String getDownloadSpeed(Long done) {
		String rate = "";
		// Speed is KB per second over the time since the last sample. For 2,048,000 new bytes over
		// 1250 ms: 2048000/1024 = 2000 KB, 2000/1250 = 1.6, and 1.6*1000 = 1600. The trailing
		// space is trimmed when the text is parsed back below.
		rate = String
				.valueOf((((done - recordDone) / 1024) / (System
						.currentTimeMillis() - recordTime)) * 1000)
				+ " ";
		double rateDouble = Double.valueOf(rate.toString()).doubleValue();
		// Rounds to two decimals. Above 1000 K/S the rounded value is divided by 1024 with no
		// further rounding, so 1600 becomes 1.5625 M/S.
		rateDouble = Math.round(rateDouble * 100) / 100.0d;
		if (rateDouble > 1000) {
			rate = String.valueOf(rateDouble / 1024) + "";
			rate = rate.concat(" M/S");
		} else {
			rate = String.valueOf(rateDouble);
			rate = rate.concat(" K/S");
		}
		// Moves the sample point so the next call measures only the following interval.
		recordDone = done;
		recordTime = System.currentTimeMillis();
		return rate;
	}

}
