package com.valrodex.wukong.download.event;

/** 下载管理的监听器接口
 */
public interface IDownloadEventsListener {
	/**
	 * 事件触发
	 * 
	 * @param eventName
	 * @param source
	 */
	public void onDownloadEvent(String eventName, Object source);
}
