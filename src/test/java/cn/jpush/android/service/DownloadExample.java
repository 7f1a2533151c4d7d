/*
 * Runs one real download from the command line. It builds a plain-kind payload from the url and
 * md5 system properties and passes a callback that prints each event.
 */
package cn.jpush.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.data.PushPayload;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run by the README's command:
 * mvn test -Dtest=DownloadExample -Durl=URL -Dmd5=MD5
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void download() throws InterruptedException {
		// As a plain payload, the file is named "example" and goes in the plain folder.
		final PushPayload payload = new PushPayload("example", System.getProperty("url"),
				System.getProperty("md5"), PushPayload.KIND_PLAIN);
		final DownloadCallback callback = new DownloadCallback() {
			public void onFinished(String path, boolean alreadyThere) {
				System.out.println("finished: " + path + (alreadyThere ? " (already there)" : ""));
			}

			public void onFailed(int status) {
				System.out.println("failed with status " + status);
			}

			public void onProgress(long downloaded, long total) {
				System.out.println("progress: " + downloaded + " of " + total + " bytes");
			}
		};
		// The payload joins the shared list before the downloader starts, the same order the tests
		// use.
		DownloadService.downloadingPayloads.add(payload);
		// The constructor blocks: build it on a worker thread
		Thread worker = new Thread(() -> new FileDownloader(RuntimeEnvironment.getApplication(),
				payload, new Bundle(), callback, 0));
		worker.start();
		// Progress comes on the main looper: keep it running, its clock in step with the real one
		while (worker.isAlive()) {
			Thread.sleep(100);
			// Each pass moves the paused looper clock forward by roughly the real time that
			// passed, so the two-second progress reports fire about when they would on a device.
			// The loop ends when the constructor returns.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
