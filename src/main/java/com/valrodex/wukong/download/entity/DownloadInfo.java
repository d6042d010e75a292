/*
 * Plain mutable holder for one download task's state, with getter and setter pairs; nothing here
 * derives one field from another. progress, finished and speed are independent of filesize and
 * filedone, so the code that updates a task must keep them in step itself.
 */
package com.valrodex.wukong.download.entity;

import java.io.File;
import java.net.URL;

/**
 * 一个下载任务的信息，也是 download.db 的一行(speed、pause、file、url 不保存)
 */
public class DownloadInfo {

	private int taskid;
	private String path; // 下载地址
	private String localpath; // 本地文件的绝对路径
	private String filename;
	private long filesize;
	private long filedone; // 已下载字节数
	/**
	 * The setter accepts any int, not only the three listed states.
	 */
	private int taskstate; // 0 下载中, 1 暂停, 2 完成
	private String tasktime;
	private String finished; // 显示用 "x MB/y MB" 或失败提示
	/**
	 * Nothing clamps it, so a value outside 0 to 100 is stored as given.
	 */
	private int progress; // 0~100
	private String speed; // 显示用速度文字
	private boolean pause;
	/**
	 * file and url have setters but no getters in this class, so they can't be read back through
	 * it.
	 */
	private File file;
	private URL url;

	public int getTaskid() {
		return taskid;
	}

	public void setTaskid(int taskid) {
		this.taskid = taskid;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLocalpath() {
		return localpath;
	}

	public void setLocalpath(String localpath) {
		this.localpath = localpath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public long getFiledone() {
		return filedone;
	}

	public void setFiledone(long filedone) {
		this.filedone = filedone;
	}

	public int getTaskstate() {
		return taskstate;
	}

	public void setTaskstate(int taskstate) {
		this.taskstate = taskstate;
	}

	public String getTasktime() {
		return tasktime;
	}

	public void setTasktime(String tasktime) {
		this.tasktime = tasktime;
	}

	public String getFinished() {
		return finished;
	}

	public void setFinished(String finished) {
		this.finished = finished;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
}
