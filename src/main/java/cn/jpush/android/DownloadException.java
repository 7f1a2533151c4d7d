/*
 * Checked exception that ends a download, carrying the reason as its message.
 */
package cn.jpush.android;

/**
 * A download that can't go on: the reason is in the message.
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownloadException(String message) {
		super(message);
	}
}
