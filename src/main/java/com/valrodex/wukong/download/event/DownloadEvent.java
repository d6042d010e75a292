/*
 * Performs the byte transfer for one DownloadItem on a background thread. It writes the response
 * body into the preallocated local file at the offset already downloaded and saves progress to the
 * task database after every chunk. Pause and resume use the shared DownloadInfo pause flag, with
 * the DownloadDao object as a monitor. When paused, the worker waits on that monitor after a
 * chunk; resumeDownload clears the flag and notifies it, and the worker then issues a new Range
 * request from the saved offset. Progress, completion and failure go back to the DownloadItem
 * through mHandler.
 */
package com.valrodex.wukong.download.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valrodex.wukong.R;
import com.valrodex.wukong.download.DownloadItem;
import com.valrodex.wukong.download.entity.DownloadInfo;
import com.valrodex.wukong.download.utils.DownloadDao;
import com.valrodex.wukong.download.utils.DownloadUtils;

import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

@SuppressLint("HandlerLeak")
public class DownloadEvent implements Runnable {
	/**
	 * Message codes posted from the worker thread to mHandler.
	 */
	private static final int DOWNLOADING = 0;
	private static final int DOWNLOADED = 1;
	private static final int FAILED = 2;
	private Context mContext;
	private DownloadItem mDownloadItem;
	private DownloadDao mDownloadDao;

	public DownloadEvent(Context context, DownloadItem downloadItem) {
		mContext = context;
		mDownloadItem = downloadItem;
		mDownloadDao = new DownloadDao(context);
	}

	@Override
	public void run() {
		HttpClient httpclient = null;
		HttpGet httpget = null;
		HttpResponse response = null;		
		RandomAccessFile mRandomAccessFile = null;
		InputStream in = null;
		
		// 每次下载时先判断本地任务库中该APP的已下载大小
		DownloadInfo downloadInfo = mDownloadDao.query(mDownloadItem.mDownloadInfo.getTaskid());
		if (downloadInfo != null) {
			mDownloadItem.mDownloadInfo.setTaskid(downloadInfo.getTaskid());
			mDownloadItem.mDownloadInfo.setFiledone(downloadInfo.getFiledone());
		} else {
			// 如果信息库中并没有该APP的下载信息,则添加到任务库
			mDownloadItem.mDownloadInfo.setFinished("0MB/"
					+ DownloadUtils.bytes2kb(mDownloadItem.mDownloadInfo.getFilesize()));
			mDownloadItem.mDownloadInfo.setProgress(0);
			mDownloadItem.mDownloadInfo.setFiledone(0L);
			mDownloadItem.mDownloadInfo.setTaskstate(DownloadDao.DOWNLOAD_MARK_ING);
			mDownloadItem.mDownloadInfo.setTasktime(DownloadUtils
					.getDownloadTime());
			// First run: a new row with zero bytes done, marked as downloading.
			mDownloadDao.insert(mDownloadItem.mDownloadInfo);
		}
		
		// 起始位置
		Long start = mDownloadItem.mDownloadInfo.getFiledone();
		// 结束位置
		Long end = mDownloadItem.mDownloadInfo.getFilesize();		
		
		try {
			httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 20000);// 设置连接超时
			httpget = new HttpGet(mDownloadItem.mDownloadInfo.getPath());
			// 设置获取资源中那一段数据
			httpget.setHeader("Range","bytes=" + start + "-" + end);
			response = httpclient.execute(httpget);
			// 服务器忽略Range时(200)返回整个文件,从头写起
			if (response.getStatusLine().getStatusCode() == 200) {
				start = 0L;
				mDownloadItem.mDownloadInfo.setFiledone(start);
			}

			// 打开文件
			mRandomAccessFile = new RandomAccessFile(mDownloadItem.mDownloadInfo.getLocalpath(), "rws");
			// Writes land at the byte position the request started from, leaving earlier bytes of
			// the preallocated file in place.
			mRandomAccessFile.seek(start);
			in = response.getEntity().getContent();
			byte buffer[] = new byte[10240];
			int len = 0;
			// A read result of -1 means the body is exhausted, which counts as completion.
			while ((len = in.read(buffer)) != -1) {
				mRandomAccessFile.write(buffer, 0, len);
				mDownloadItem.mDownloadInfo.setFiledone(mDownloadItem.mDownloadInfo.getFiledone()
								+ len);
				mDownloadItem.mDownloadInfo
						.setFinished(DownloadUtils
								.bytes2kb(mDownloadItem.mDownloadInfo
										.getFiledone())
								+ "/"
								+ DownloadUtils
										.bytes2kb(mDownloadItem.mDownloadInfo
												.getFilesize()));
				// Integer percentage: 512000 bytes done of 2048000 gives 51200000 / 2048000 = 25.
				mDownloadItem.mDownloadInfo
						.setProgress((int) ((mDownloadItem.mDownloadInfo.getFiledone() * 100) / mDownloadItem.mDownloadInfo.getFilesize()));
				mDownloadItem.mDownloadInfo.setTasktime(DownloadUtils.getDownloadTime());
				// Saving after every chunk keeps the database offset equal to the bytes written,
				// and a later restart resumes from that offset.
				mDownloadDao.update(mDownloadItem.mDownloadInfo);
				// Sent for every chunk; DownloadItem.duringDownload throttles the resulting UI
				// updates.
				mHandler.sendEmptyMessage(DOWNLOADING);
				
				// 暂停时等待继续,然后从已下载的位置重新请求
				if (mDownloadItem.mDownloadInfo.isPause()) {
					// Locking the DAO uses the same monitor that resumeDownload notifies and
					// removeDownload locks.
					synchronized(mDownloadDao) {
						try {
							// 等待前再看一次暂停标记,暂停后立即继续时不会错过notify
							while (mDownloadItem.mDownloadInfo.isPause()) {
								mDownloadDao.wait();
							}
							// A new connection replaces the paused one and requests the range from
							// the current offset; a 200 reply restarts the file from byte 0.
							httpclient = new DefaultHttpClient();
							httpget = new HttpGet(mDownloadItem.mDownloadInfo.getPath());
							httpget.setHeader("Range","bytes=" + mDownloadItem.mDownloadInfo.getFiledone()
									+ "-" + end);
							response = httpclient.execute(httpget);
							if (response.getStatusLine().getStatusCode() == 200) {
								mDownloadItem.mDownloadInfo.setFiledone(0L);
							}
							mRandomAccessFile.seek(mDownloadItem.mDownloadInfo.getFiledone());
							in = response.getEntity().getContent();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}				
			}
			in.close();
			mRandomAccessFile.close();
			// Runs on the worker thread; the UI-side completion follows through the DOWNLOADED
			// message.
			finishedDownload();
		} catch (Exception e) {
			e.printStackTrace();
			// 下载中断: 任务按已下载的位置存为暂停,并显示下载失败
			mDownloadItem.mDownloadInfo.setFinished(mContext.getString(R.string.download_toast_failure));
			pauseDownload();
			mHandler.sendEmptyMessage(FAILED);
		}
	}

	/**
	 * Created during construction, which happens inside DownloadItem's start handler, so these
	 * callbacks run on that handler's thread rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOADING:
				mDownloadItem.duringDownload();
				break;
			case DOWNLOADED:
				mDownloadItem.finishedDownload();
				break;
			case FAILED:
				mDownloadItem.failedDownload();
				break;
			}
		}
	};

	/**
	 * 完成下载
	 */
	public void finishedDownload() {
		mDownloadItem.mDownloadInfo.setTaskstate(DownloadDao.DOWNLOAD_MARK_ED);
		mDownloadItem.mDownloadInfo.setTasktime(DownloadUtils.getDownloadTime());
		mDownloadItem.mDownloadInfo.setFinished(DownloadUtils.bytes2kb(mDownloadItem.mDownloadInfo.getFilesize()));
		mDownloadItem.mDownloadInfo.setSpeed(mContext.getString(R.string.download_topbartext_ed));
		mDownloadItem.mDownloadInfo.setProgress(100);
		mDownloadDao.update(mDownloadItem.mDownloadInfo);
		mHandler.sendEmptyMessage(DOWNLOADED);
	}

	/**
	 * 暂停下载
	 */
	public void pauseDownload() {
		// Called by DownloadItem when the user pauses and by run on failure; the worker notices
		// the flag only after its current chunk.
		mDownloadItem.mDownloadInfo.setPause(true);
		mDownloadItem.mDownloadInfo.setTaskstate(DownloadDao.DOWNLOAD_MARK_PAUSE);
		mDownloadItem.mDownloadInfo.setTasktime(DownloadUtils.getDownloadTime());
		mDownloadItem.mDownloadInfo.setSpeed(mContext.getString(R.string.download_tvtext_pause));
		mDownloadDao.update(mDownloadItem.mDownloadInfo);
	}

	/**
	 * 继续下载
	 */
	public void resumeDownload() {
		mDownloadItem.mDownloadInfo.setPause(false);
		mDownloadItem.mDownloadInfo.setTaskstate(DownloadDao.DOWNLOAD_MARK_ING);
		mDownloadItem.mDownloadInfo.setTasktime(DownloadUtils
				.getDownloadTime());
		mDownloadDao.update(mDownloadItem.mDownloadInfo);
		// The flag is cleared before notifyAll, so the worker's while check lets it leave the
		// wait.
		synchronized(mDownloadDao) {
			mDownloadDao.notifyAll();
		}
	}

	/**
	 * 删除下载任务
	 * 
	 * @param id
	 */
	public void removeDownload(int id) {
		// The pause flag makes the worker wait after its next chunk; the row is deleted while
		// holding the shared monitor.
		mDownloadItem.mDownloadInfo.setPause(true);
		synchronized(mDownloadDao) {
			mDownloadDao.removeById(id);
		}
	}
}
