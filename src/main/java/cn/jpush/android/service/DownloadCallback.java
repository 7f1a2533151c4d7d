package cn.jpush.android.service;

/**
 * What a download reports; the library's caller implements it.
 */
public interface DownloadCallback {
	/** The file is at path; alreadyThere when it was whole before the download began. */
	void onFinished(String path, boolean alreadyThere);

	/** The download ended without the file: 1 cancelled, 2 failed, 3 not found. */
	void onFailed(int status);

	/** Every two seconds while downloading, on the main looper. */
	void onProgress(long downloaded, long total);
}
