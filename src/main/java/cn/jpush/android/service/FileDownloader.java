/*
 * Downloads a payload's file over HTTP, with resuming, retries and an MD5 check, reporting to a
 * DownloadCallback. The constructor runs the whole job: it loops over attemptDownload, which
 * returns a status code, and each code leads to a retry, a pause and retry, or a final onFinished
 * or onFailed call. attemptDownload takes one of three paths. It resumes when resumeStore holds a
 * total size for the URL, re-checks an existing complete file when it does not, and otherwise
 * downloads from scratch. The downloaded and total fields are updated chunk by chunk while a
 * DownloadHandler on the main looper is scheduled alongside.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.PushPayload;
import cn.jpush.android.util.Md5Util;
import cn.jpush.android.util.PushLogger;
import cn.jpush.android.util.StorageUtil;
import cn.jpush.android.util.UrlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 通用的文件下载接口
 * 
 */
public final class FileDownloader {
	/**
	 * Filled and interned once by the static initializer; code reads fixed indexes from it.
	 */
	private static final String[] strings;
	/**
	 * Set true only at the end of the static initializer. The constructor's loop runs only while
	 * this stays true.
	 */
	public static boolean ready;
	private final static int HTTP_TIMEOUT_MS = 30 * 1000;
	private static final int MAX_LENGTH = 10 * 1024 * 1024;
	private static final int RETRY_TIMEOUT = 3 * 1000;
	/**
	 * Scheduled on the main looper. Its pending messages are removed on every exit from the
	 * constructor.
	 */
	DownloadHandler progressHandler = null;
	/**
	 * Written after each chunk in attemptDownload. On a resume it starts from the bytes already on
	 * disk.
	 */
	long downloaded = 0;
	long total = 0;
	/**
	 * Maps a URL to the total size of its unfinished download. A stored positive value is what
	 * selects the resume path.
	 */
	private Bundle resumeStore;
	/**
	 * Checked before each attempt and after each chunk read. Setting it mid-transfer makes the
	 * read loop throw, so the attempt returns -2.
	 */
	public boolean cancelled = false;

	/**
	 * Blocks the calling thread until the download succeeds or fails. Success is reported by
	 * attemptDownload via onFinished, and failure by onFailed(1) on cancel or shutdown,
	 * onFailed(3) on 404, and onFailed(2) otherwise.
	 */
	public FileDownloader(Context context, final PushPayload payload,
			Bundle store, final DownloadCallback callback,
			int connectStateReason) {
		// Counts only attempts that returned 2, meaning the file was complete but failed its
		// length or MD5 check. Three of these end the job.
		int retryCount = 0;
		PushLogger.verbose();
		cancelled = false;
		resumeStore = store;
		progressHandler = new DownloadHandler(this, context.getMainLooper(), callback);
		// The first handler message fires 2000 ms after construction.
		progressHandler.sendEmptyMessageDelayed(0, 2000);
		while (ready) {
			if (cancelled) {
				PushLogger.info();
				progressHandler.removeCallbacksAndMessages(null);
				callback.onFailed(1);
				return;
			}
			// remainingRetries is a budget shared across attempts. -1 means it is not yet sized,
			// and 0 means it is used up, which fails with code 2.
			if (payload.remainingRetries != 0) {
				if (retryCount < 3) {
					int result = attemptDownload(context, callback,
							payload);
					if (-1 == payload.remainingRetries) {
						// The size is still unknown: allow the retries of the smallest file
						payload.remainingRetries = calcRetryCount(0);
					}
					// Each attempt costs one retry, whatever it returns.
					payload.remainingRetries--;
					// Codes -1 (I/O error) and 0 (bad or reset response) fall through to the 3 s
					// sleep before the next attempt.
					if (-1 == result) {
						PushLogger.debug();
					} else if (0 == result) {
						PushLogger.debug();
					} else if (1 == result) {
						PushLogger.debug();
						progressHandler.removeCallbacksAndMessages(null);
						cancelled = true;
						return;
					} else if (2 == result) {
						PushLogger.debug();
						retryCount++;
						// Skips the sleep, so a corrupt file is re-fetched at once.
						continue;
					} else if (-3 == result) {
						cancelled = true;
						DownloadService.downloadingPayloads.remove(payload);
						progressHandler.removeCallbacksAndMessages(null);
						callback.onFailed(3);
						return;
					} else {
						PushLogger.debug();
						cancelled = true;
						DownloadService.downloadingPayloads.remove(payload);
						progressHandler.removeCallbacksAndMessages(null);
						callback.onFailed(2);
						return;
					}
				} else {
					PushLogger.warn();
					if (null != callback) {
						cancelled = true;
						DownloadService.downloadingPayloads.remove(payload);
						progressHandler.removeCallbacksAndMessages(null);
						callback.onFailed(2);
					}
					return;
				}
			} else {
				PushLogger.warn();
				if (null != callback) {
					cancelled = true;
					DownloadService.downloadingPayloads.remove(payload);
					progressHandler.removeCallbacksAndMessages(null);
					callback.onFailed(2);
				}
				return;
			}
			try {
				Thread.sleep(RETRY_TIMEOUT);
			} catch (InterruptedException e) {
			}
		}

		// Reached only when ready is false.
		PushLogger.info();
		progressHandler.removeCallbacksAndMessages(null);
		cancelled = true;
		callback.onFailed(1);
	}

	/**
	 * Scales the retry budget with file size in 10 MiB units, clamped to 1..5, then multiplies by
	 * 11. For example, 25 MiB gives 25/10 = 2, so 22 retries, while anything under 10 MiB gives 11
	 * and anything of 50 MiB or more gives 55.
	 */
	private static int calcRetryCount(long totalSize) {
		int count = (int) (totalSize / MAX_LENGTH);
		if (count < 1) {
			count = 1;
		} else if (count > 5) {
			count = 5;
		}

		return (int) (1.1 * (count * 10));
	}

	/**
	 * Makes one download try and returns 1 on success, 2 if a bad complete file was deleted, 0 or
	 * -1 to retry after a pause, -3 on 404, and -2 on an unrecoverable error.
	 */
	private int attemptDownload(Context context,
			DownloadCallback callback, PushPayload payload) {
		String url = payload.getUrl();
		String md5 = payload.getMd5();
		String path = "";
		String filename = "";
		// The payload type picks the directory and file name. If none matches, path stays empty
		// and the attempt returns -2.
		if (payload.isSuffixedFile()) {
			path = StorageUtil.getSuffixedFileDir(context);
			filename = payload.id + strings[14];
		} else if (payload.isPlainFile()) {
			path = StorageUtil.getPlainFileDir(context);
			filename = payload.id;
		} else if (payload.isUrlNamedFile()) {
			path = StorageUtil.getUrlNamedFileDir(context, payload.id);
			filename = payload.id + UrlUtil.getFileSuffix(payload.getUrl());
		}

		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)
				|| TextUtils.isEmpty(filename)) {
			PushLogger.error();
			return -2;
		}

		PushLogger.info();
		File pathDir = new File(path);
		if (!pathDir.isDirectory())
			pathDir.mkdirs();
		// The total size of an unfinished download is stored under its URL
		long totalSize = resumeStore.getLong(url, -1);
		InputStream in = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		long downloaded = 0;
		// Resume path: it asks for bytes from the current file length onward and appends them.
		if (totalSize > 0) {
			PushLogger.info();
			File file = new File(path, filename);
			// length() is 0 for a missing file, so a missing file resumes from byte 0.
			downloaded = file.length();
			PushLogger.verbose();
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException ex) {
					PushLogger.logException();
					return -2;
				}
			}

			PushLogger.info();
			if (payload.remainingRetries == -1) {
				PushLogger.debug();
				payload.remainingRetries = calcRetryCount(totalSize);
			}
			HttpGet request = buildRequest(url, downloaded);
			DefaultHttpClient httpClient = createHttpClient();
			HttpEntity httpEntity = null;

			try {
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse != null) {
					int statusCode = httpResponse.getStatusLine()
							.getStatusCode();
					// 206 is the expected partial reply. A 200 is still accepted here, but the
					// size check below usually rejects it.
					if (statusCode == 200 || statusCode == 206) {
						httpEntity = httpResponse.getEntity();
						if (httpEntity.isStreaming()) {
							// The server's remaining length plus the bytes on disk must equal the
							// stored total. For example, with a stored 1000 and 400 on disk, a
							// reply of 600 passes. A full 200 reply of 1000 gives 1400, which
							// resets the stored size and file and returns 0.
							long realSize = downloaded + getContentLength(httpResponse);
							if (realSize == totalSize) {
								in = httpEntity.getContent();
							} else {
								PushLogger.error();
								resumeStore.remove(url);
								if (!file.delete()) {
									PushLogger.error();
								}
								return 0;
							}
						} else {
							PushLogger.error();
							return -2;
						}

						if (null != in) {
							bis = new BufferedInputStream(in);
							// Opened in append mode so new bytes follow the existing partial data.
							fos = new FileOutputStream(file, true);
							bos = new BufferedOutputStream(fos);
							byte[] buf = new byte[1024];

							int length;
							while ((length = bis.read(buf)) != -1) {
								if (cancelled) {
									PushLogger.warn();
									throw new DownloadException(
											strings[15]);
								}

								bos.write(buf, 0, length);
								downloaded += length;
								// Copies the local progress into the fields after every 1024-byte
								// chunk.
								this.downloaded = downloaded;
								this.total = totalSize;
							}

							bos.flush();
							PushLogger.debug();
							// Only a file exactly as long as the stored total is hashed. A match
							// clears the resume entry so later calls start fresh.
							if (file.length() == totalSize) {

								if (Md5Util.verify(md5, file)) {
									resumeStore.remove(url);
									if (null != callback) {
										callback.onFinished(
												file.getAbsolutePath(), false);
									}

									return 1;
								} else {
									PushLogger.warn();
									if (file.delete()) {
										return 2;
									}
									PushLogger.error();
									return -2;
								}
							} else {
								PushLogger.warn();
								if (file.delete()) {
									return 2;
								}
								PushLogger.error();
								return -2;
							}
						} else {
							PushLogger.warn();
							return 0;
						}
					} else if (statusCode == 416) {
						PushLogger.error();
						resumeStore.remove(url);
						if (!file.delete()) {
							PushLogger.error();
						}
						return 0;
					} else if (statusCode == 404) {
						PushLogger.debug();
						return -3;
					} else {
						PushLogger.warn();
						return -2;
					}
				} else {
					PushLogger.warn();
					return 0;
				}
			} catch (NumberFormatException ex) {
				PushLogger.logException();
				return -2;
			} catch (ClientProtocolException cpe) {
				PushLogger.logException();
				return -2;
			} catch (IllegalStateException ise) {
				PushLogger.logException();
				return -2;
			} catch (FileNotFoundException fnfe) {
				PushLogger.logException();
				return -2;
			} catch (IOException ioe) {
				PushLogger.logIoException();
				return -1;
			} catch (DownloadException de) {
				PushLogger.logDownloadException();
				return -2;
			} finally {
				// Runs on every return from the try, including success, releasing the streams and
				// shutting down this attempt's own client.
				closeAll(in, bis, fos, bos, httpEntity);
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			File file = new File(path, filename);
			// No size is stored, but a non-empty file is on disk. Only its reported length is
			// fetched to decide whether the file is already complete.
			if (file.exists() && file.length() > 0) {
				if (file.length() > 0) {
					HttpGet request = buildRequest(url, -1);
					DefaultHttpClient httpClient = createHttpClient();

					try {
						HttpResponse httpResponse = httpClient
								.execute(request);
						totalSize = getContentLength(httpResponse);
						if (file.length() == totalSize) {

							if (Md5Util.verify(md5, file)) {
								PushLogger.debug();
								if (null != callback) {
									// The second argument is true only on this path, where no
									// bytes were transferred.
									callback.onFinished(file.getAbsolutePath(), true);
								}

								return 1;
							} else {
								PushLogger.info();
								if (file.delete()) {
									return 2;
								}
								PushLogger.error();
								return -2;
							}
						} else {
							PushLogger.info();
							if (file.delete()) {
								return 2;
							}
							PushLogger.error();
							return -2;
						}
					} catch (NumberFormatException ex) {
						PushLogger.logException();
						return -2;
					} catch (ClientProtocolException cpe) {
						PushLogger.logException();
						return -2;
					} catch (IOException ioe) {
						PushLogger.logIoException();
						return -1;
					} catch (DownloadException de) {
						PushLogger.logDownloadException();
						return -2;
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
				PushLogger.error();
				return -2;
			}

			PushLogger.verbose();
			HttpGet request = buildRequest(url, -1);
			DefaultHttpClient httpClient = createHttpClient();
			HttpEntity httpEntity = null;

			try {
				HttpResponse httpResponse = httpClient.execute(request);

				if (httpResponse != null) {
					int statusCode = httpResponse.getStatusLine()
							.getStatusCode();
					if (statusCode == 200) {
						httpEntity = httpResponse.getEntity();
						if (httpEntity.isStreaming()) {
							totalSize = getContentLength(httpResponse);

							// The size is stored before the body is read. If this transfer breaks
							// off, the next attempt finds the entry and resumes.
							resumeStore.putLong(url, totalSize);
							// Resets the retry budget from the real size, overriding whatever the
							// constructor set earlier.
							payload.remainingRetries = calcRetryCount(totalSize);
							in = httpEntity.getContent();
						} else {
							PushLogger.error();
							return -2;
						}

						if (in != null) {
							bis = new BufferedInputStream(in);
							// Any old file is replaced, and the stream below opens without append,
							// so writing starts at byte 0.
							file.delete();

							file.createNewFile();

							fos = new FileOutputStream(file);
							bos = new BufferedOutputStream(fos);
							byte[] buf = new byte[1024];

							int length;
							while ((length = bis.read(buf)) != -1) {
								if (cancelled) {
									PushLogger.warn();
									throw new DownloadException(
											strings[15]);
								}

								bos.write(buf, 0, length);
								downloaded += length;
								this.downloaded = downloaded;
								this.total = totalSize;
							}

							bos.flush();
							if (file.length() == totalSize) {

								if (Md5Util.verify(md5, file)) {
									resumeStore.remove(url);
									if (null != callback) {
										callback
												.onFinished(file.getAbsolutePath(), false);
									}

									return 1;
								} else {
									PushLogger.warn();
									if (file.delete()) {
										return 2;
									}
									PushLogger.error();
									return -2;
								}
							} else {
								PushLogger.warn();
								if (file.delete()) {
									return 2;
								}
								PushLogger.error();
								return -2;
							}
						} else {
							PushLogger.warn();
							return 0;
						}
					} else if (statusCode == 404) {
						PushLogger.debug();
						return -3;
					} else {
						PushLogger.warn();
						return -2;
					}
				} else {
					PushLogger.warn();
					return 0;
				}
			} catch (NumberFormatException ex) {
				PushLogger.logException();
				return -2;
			} catch (ClientProtocolException cpe) {
				PushLogger.logException();
				return -2;
			} catch (IllegalStateException ise) {
				PushLogger.logException();
				return -2;
			} catch (FileNotFoundException fnfe) {
				PushLogger.logException();
				return -2;
			} catch (IOException ioe) {
				PushLogger.logIoException();
				return -1;
			} catch (DownloadException de) {
				PushLogger.logDownloadException();
				return -2;
			} finally {
				closeAll(in, bis, fos, bos, httpEntity);
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Throws DownloadException when the header is missing or its value is zero or negative. A
	 * non-numeric value throws NumberFormatException, which callers map to -2.
	 */
	private static long getContentLength(HttpResponse httpResponse)
			throws DownloadException {
		Header contentLengthHeader = httpResponse
				.getFirstHeader(strings[4]);
		if (null == contentLengthHeader) {
			throw new DownloadException(strings[3]);
		}
		long totalSize = Long.parseLong(contentLengthHeader.getValue());
		if (totalSize <= 0) {
			throw new DownloadException(strings[3]);
		} else {
			return totalSize;
		}
	}

	/**
	 * A negative startPos omits the range header. For example, startPos 400 produces a header
	 * value ending in "400-", an open-ended range from byte 400.
	 */
	private static HttpGet buildRequest(String url, long startPos) {
		HttpGet request = new HttpGet(url);
		request.addHeader(strings[23], strings[24]);
		request.addHeader(strings[19], strings[20]);
		if (startPos >= 0) {
			request.addHeader(strings[22], strings[21] + startPos + "-");
		}
		return request;
	}

	/**
	 * Each attempt builds a fresh HTTP/1.1 client with TCP_NODELAY and 30 s connect and read
	 * timeouts, and callers shut it down in their finally blocks.
	 */
	private static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, strings[18]);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MS);
		return new DefaultHttpClient(params);
	}

	private static void closeAll(InputStream in, BufferedInputStream bis,
			FileOutputStream fos, BufferedOutputStream bos, HttpEntity httpEntity) {
		// The buffered output is closed before its file stream so buffered bytes are written
		// first. Close errors are ignored so every resource gets its turn.
		if (null != bos) {
			try {
				bos.close();
			} catch (IOException ex) {
			}
		}

		if (null != fos) {
			try {
				fos.close();
			} catch (IOException ex) {
			}
		}

		if (null != bis) {
			try {
				bis.close();
			} catch (IOException ex) {
			}
		}

		if (null != in) {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}

		if (null != httpEntity) {
			try {
				// Consuming the entity releases what remains of the response body.
				httpEntity.consumeContent();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * True for the two onFailed codes that end a download for good, 2 and 3. Code 1, for cancel or
	 * shutdown, is excluded.
	 */
	public static boolean isFailureCode(int status) {
		return 2 == status || 3 == status;
	}

	static {
		// Each entry is XOR-decoded with the repeating key 80, 48, 32, 90, 111
		String[] decoded = new String[] {
				"", "", "", "\023_N.\012>D\015\026\012>WT2O9C\0004\000$\020P5\0349DI,\012", "\023_N.\012>D\015\026\012>WT2",
				"", "", "", "", "",
				"", "", "", "", "~QP1",
				"\024_W4\003?QDz\0141^C?\003<UD", "", "", "\005dfwW", "\023_N4\0123DI5\001",
				"3\134O)\012", "2IT?\034m", "\002QN=\012", "\021SC?\037$\035e4\014?TI4\010", "9TE4\0339DY" };
		// Key position restarts at 0 for each string, so character i uses the key at i % 5.
		for (int n = 0; n < decoded.length; n++) {
			char[] chars = decoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 80;
					break;

				case 1:
					key = 48;
					break;

				case 2:
					key = 32;
					break;

				case 3:
					key = 90;
					break;

				default:
					key = 111;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		// Set only after every string is ready, so the constructor's loop never reads an empty
		// table.
		ready = true;
	}
}
