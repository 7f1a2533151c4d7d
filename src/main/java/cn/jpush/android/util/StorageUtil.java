/*
 * Builds the download folder paths without creating any folder: two shared folders, plus one
 * folder per id for URL-named files.
 */
package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

/**
 * The folders, under the app's files folder, that downloads go into.
 */
public final class StorageUtil {
	private StorageUtil() {
	}

	public static String getSuffixedFileDir(Context context) {
		return new File(context.getFilesDir(), "suffixed").getPath();
	}

	public static String getPlainFileDir(Context context) {
		return new File(context.getFilesDir(), "plain").getPath();
	}

	/** A folder of its own for each id. */
	public static String getUrlNamedFileDir(Context context, String id) {
		// For id "id2" this gives files/urlnamed/id2, so two ids never share a folder.
		return new File(new File(context.getFilesDir(), "urlnamed"), id).getPath();
	}
}
