/*
 * Takes the file extension from a URL, for naming downloaded files.
 */
package cn.jpush.android.util;

import android.net.Uri;

public final class UrlUtil {
	private UrlUtil() {
	}

	/** The extension of the last segment of the URL's path, with its dot; "" when it has none. */
	public static String getFileSuffix(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		if (null == segment) {
			return "";
		}
		int dot = segment.lastIndexOf('.');
		// Only the last dot counts: "a.tar.gz" gives ".gz".
		return dot < 0 ? "" : segment.substring(dot);
	}
}
