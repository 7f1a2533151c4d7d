/*
 * Runs a self-repeating progress report on the given looper: each message 0 reads the downloader's
 * byte counters, passes them to the callback and queues the next message 0.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Reports a downloader's progress to its callback every two seconds.
 */
public class DownloadHandler extends Handler {
	private final FileDownloader downloader;
	private final DownloadCallback callback;

	public DownloadHandler(FileDownloader downloader, Looper looper,
			DownloadCallback callback) {
		super(looper);
		this.downloader = downloader;
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if (0 == msg.what) {
			callback.onProgress(downloader.downloaded, downloader.total);
			// The handler never stops this cycle itself; it goes on until message 0 is removed
			// from the queue or the looper stops.
			sendEmptyMessageDelayed(0, 2000);
		}
	}
}
