/*
 * Holds one download request: an id, the source URL, the expected MD5 and a kind that decides how
 * the file is named and which folder it goes to. The kind is fixed at construction and is read
 * only through the three predicates. A kind outside 0 to 2 makes all three return false.
 */
package cn.jpush.android.data;

/**
 * A push payload whose file is to be downloaded.
 */
public class PushPayload {
	/** A suffixed file: id plus the downloader's suffix. */
	public static final int KIND_SUFFIXED = 0;
	/** A plain file, named by its id. */
	public static final int KIND_PLAIN = 1;
	/** A file named by its id and the suffix of its URL, in a folder of its own. */
	public static final int KIND_URL_NAMED = 2;

	public String id;
	/** Attempts left, -1 until the file's size is known. */
	public int remainingRetries = -1;
	private final String url;
	private final String md5;
	private final int kind;

	public PushPayload(String id, String url, String md5, int kind) {
		this.id = id;
		this.url = url;
		this.md5 = md5;
		this.kind = kind;
	}

	public String getUrl() {
		return url;
	}

	public String getMd5() {
		return md5;
	}

	public boolean isSuffixedFile() {
		return KIND_SUFFIXED == kind;
	}

	public boolean isPlainFile() {
		return KIND_PLAIN == kind;
	}

	public boolean isUrlNamedFile() {
		return KIND_URL_NAMED == kind;
	}
}
