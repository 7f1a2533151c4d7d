/*
 * Holds one process-wide list of the payloads being downloaded, shared by every downloader and
 * caller.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.PushPayload;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService {
	/** The payloads being downloaded; safe to change from worker threads. */
	public static final List<PushPayload> downloadingPayloads = new CopyOnWriteArrayList<PushPayload>();
}
