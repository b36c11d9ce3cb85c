/*
 * Runs the given DownloadRunnable as its target and keeps it for getRunnable; setRunnable changes
 * only that reference, not what the thread runs.
 */
package com.velvino.khachack.sbdownloadmanager.threadUtils;

public class DownloaderThread extends Thread {

	private DownloadRunnable mRunnable;
	
	public DownloadRunnable getRunnable() {
		return mRunnable;
	}

	public void setRunnable(DownloadRunnable _runnable) {
		mRunnable = _runnable;
	}

	public DownloaderThread(DownloadRunnable _task) {

		super(_task);
		mRunnable = _task;
	}
}
