/*
 * Singleton that holds download listeners and passes each named event and its source object to all
 * of them, in registration order, on the calling thread.
 */
package com.valrodex.wukong.download.utils;

import com.valrodex.wukong.download.event.IDownloadEventsListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载事件的分发(单例)
 */
public class DownloadEventController {

	private static DownloadEventController mInstance;
	/**
	 * Copy-on-write, so a listener may add or remove listeners during fireDownloadEvent without a
	 * ConcurrentModificationException; the loop sees the list as it was when it began.
	 */
	private List<IDownloadEventsListener> mListeners = new CopyOnWriteArrayList<IDownloadEventsListener>();

	public static synchronized DownloadEventController getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadEventController();
		}
		return mInstance;
	}

	public void addDownloadListener(IDownloadEventsListener listener) {
		// Uses equals, so registering the same listener twice keeps one entry.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeDownloadListener(IDownloadEventsListener listener) {
		mListeners.remove(listener);
	}

	public void fireDownloadEvent(String eventName, Object source) {
		for (IDownloadEventsListener listener : mListeners) {
			listener.onDownloadEvent(eventName, source);
		}
	}
}
