/*
 * Holds the event-name strings for download start, progress and finish; each constant's value
 * equals its own name.
 */
package com.valrodex.events;

public class EventConstants {

	// Download event strings
	public static final String EVT_DOWNLOAD_ON_START = "EVT_DOWNLOAD_ON_START";
	public static final String EVT_DOWNLOAD_ON_PROGRESS = "EVT_DOWNLOAD_ON_PROGRESS";
	public static final String EVT_DOWNLOAD_ON_FINISHED = "EVT_DOWNLOAD_ON_FINISHED";
	
}
