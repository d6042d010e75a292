/*
 * Declares one callback that receives a download event name together with an untyped payload.
 */
package com.valrodex.events;

public interface IDownloadEventsListener {
	
	public void onDownloadEvent(String eventName, Object data);
	
}
