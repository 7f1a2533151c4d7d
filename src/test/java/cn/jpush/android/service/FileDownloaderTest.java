/*
 * Drives the downloader end to end against a local HTTP server that serves one fixed 5000-byte
 * body. The tests check where files land, how broken downloads resume or fail, and how progress is
 * reported. Each test builds the downloader on a worker thread and waits for it. The recorder
 * captures what the callback hears, and ranges logs every request's Range header so tests can
 * count and check requests. Every downloader gets the same store bundle, which must be empty after
 * a success.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.data.PushPayload;
import cn.jpush.android.util.StorageUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Bytes sent before /cut breaks off or /hold pauses; a resume should ask from exactly this
	 * offset.
	 */
	private static final int HALF = 2000;
	private final byte[] body = new byte[5000];
	/**
	 * One entry per request in arrival order, holding "null" when no Range header was sent.
	 */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	/**
	 * Lets a held /hold request finish; counted down by the progress test or by tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final Bundle store = new Bundle();
	private Context context;
	private HttpServer server;
	private String md5;

	/** A file server honouring "Range: bytes=N-"; /cut cuts its first answer off, /hold holds back half, /chunked sends no length. */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(String.valueOf(range));
		if (path.startsWith("/missing") || path.startsWith("/error")) {
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 500, -1);
			exchange.close();
			return;
		}
		// "bytes=2000-" gives 2000; a request with no header starts at 0.
		int from = null == range ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
		if (null != range) {
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		// A length of 0 makes the server send chunked with no Content-Length. Otherwise the length
		// is what remains, for example 3000 after a resume from 2000.
		exchange.sendResponseHeaders(null == range ? 200 : 206, path.startsWith("/chunked") ? 0 : body.length - from);
		OutputStream out = exchange.getResponseBody();
		// The && binds first, so /cut breaks only the test's first request and its retry is served
		// whole, while /hold pauses every time.
		if (path.startsWith("/cut") && 1 == ranges.size() || path.startsWith("/hold")) {
			out.write(body, 0, HALF);
			out.flush();
			if (path.startsWith("/cut")) {
				// Throwing after the flush drops the connection with 3000 of the announced 5000
				// bytes unsent.
				throw new IOException("cut off");
			}
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			from = HALF;
		}
		out.write(body, from, body.length - from);
		exchange.close();
	}

	@Before
	public void setUp() throws Exception {
		// The fixed seed gives the same body, and so the same MD5, in every run.
		new Random(7).nextBytes(body);
		// Zero-padded lowercase hex, 32 digits, the same format Md5Util builds.
		md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		// A thread pool rather than one thread, so a request held in /hold doesn't block other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void tearDown() {
		// Frees any held /hold request before stopping, so its handler thread isn't left waiting
		// up to 20 seconds.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static class Recorder implements DownloadCallback {
		/**
		 * The fields are volatile because the callback runs on other threads than the one that
		 * asserts.
		 */
		volatile String path;
		volatile boolean alreadyThere;
		volatile int status;
		final List<long[]> progress = new CopyOnWriteArrayList<long[]>();

		public void onFinished(String path, boolean alreadyThere) {
			this.path = path;
			this.alreadyThere = alreadyThere;
		}

		public void onFailed(int status) {
			this.status = status;
		}

		public void onProgress(long downloaded, long total) {
			progress.add(new long[] { downloaded, total });
		}
	}

	private Thread start(PushPayload payload, Recorder recorder) {
		DownloadService.downloadingPayloads.add(payload);
		// The constructor returns only when the download ends, so it runs on its own thread.
		Thread worker = new Thread(() -> new FileDownloader(context, payload, store, recorder, 0));
		worker.start();
		return worker;
	}

	private Recorder download(PushPayload payload) throws InterruptedException {
		Recorder recorder = new Recorder();
		// After 60 seconds the test goes on anyway, and the empty recorder then fails the
		// assertions.
		start(payload, recorder).join(60000);
		return recorder;
	}

	@Test
	public void freshDownloadOfEachKindLandsInItsFolder() throws Exception {
		String[] dirs = { StorageUtil.getSuffixedFileDir(context), StorageUtil.getPlainFileDir(context),
				StorageUtil.getUrlNamedFileDir(context, "id2") };
		// Kind 0 gets the downloader's ".apk", kind 1 the bare id, and kind 2 the id plus the
		// URL's ".bin" in a folder of its own.
		String[] names = { "id0.apk", "id1", "id2.bin" };
		for (int kind = 0; kind < 3; kind++) {
			Recorder recorder = download(new PushPayload("id" + kind, url("/file.bin"), md5, kind));
			File file = new File(dirs[kind], names[kind]);
			assertEquals(file.getAbsolutePath(), recorder.path);
			assertFalse(recorder.alreadyThere);
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		}
		assertTrue(store.isEmpty());
	}

	@Test
	public void cutOffDownloadResumesWithRange() throws Exception {
		Recorder recorder = download(new PushPayload("cut", url("/cut"), md5, PushPayload.KIND_PLAIN));
		// The first request has no Range header. The retry asks from byte 2000, where the cut
		// happened, so the two parts join into the whole body.
		assertEquals(Arrays.asList("null", "bytes=" + HALF + "-"), ranges);
		assertArrayEquals(body, Files.readAllBytes(new File(recorder.path).toPath()));
		assertTrue(store.isEmpty());
	}

	@Test
	public void wholeFileIsAlreadyThere() throws Exception {
		File file = new File(StorageUtil.getPlainFileDir(context), "there");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		// A whole file with the right MD5 already sits where the plain payload "there" goes. It is
		// reported as already there and left unchanged.
		Recorder recorder = download(new PushPayload("there", url("/there"), md5, PushPayload.KIND_PLAIN));
		assertEquals(file.getAbsolutePath(), recorder.path);
		assertTrue(recorder.alreadyThere);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failuresEndInTheirStatus() throws Exception {
		PushPayload missing = new PushPayload("missing", url("/missing"), md5, PushPayload.KIND_PLAIN);
		// A 404 gives status 3 (not found), and the payload leaves the shared list.
		assertEquals(3, download(missing).status);
		assertFalse(DownloadService.downloadingPayloads.contains(missing));
		assertEquals(2, download(new PushPayload("error", url("/error"), md5, PushPayload.KIND_PLAIN)).status);
		// An empty URL, a body with no length and a refused connection all end in status 2
		// (failed).
		assertEquals(2, download(new PushPayload("empty", "", md5, PushPayload.KIND_PLAIN)).status);
		assertEquals(2, download(new PushPayload("chunked", url("/chunked"), md5, PushPayload.KIND_PLAIN)).status);
		int closedPort;
		// Binding port 0 and closing it at once leaves a port where, most likely, nothing is
		// listening.
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		// Refused before the size is known: the retries still run out
		assertEquals(2, download(new PushPayload("refused", "http://127.0.0.1:" + closedPort + "/", md5,
				PushPayload.KIND_PLAIN)).status);

		ranges.clear();
		PushPayload corrupt = new PushPayload("corrupt", url("/corrupt"), "0" + md5.substring(1), PushPayload.KIND_PLAIN);
		Recorder recorder = download(corrupt);
		assertEquals(2, recorder.status);
		assertNull(recorder.path);
		// Three requests: each whole download fails the MD5 check and is tried again until no
		// attempts are left. Then the file is deleted and the payload leaves the list.
		assertEquals(3, ranges.size());
		assertFalse(new File(StorageUtil.getPlainFileDir(context), "corrupt").exists());
		assertFalse(DownloadService.downloadingPayloads.contains(corrupt));

		// Status 1 (cancelled) is not a failure code; 2 and 3 are.
		assertTrue(FileDownloader.isFailureCode(2));
		assertTrue(FileDownloader.isFailureCode(3));
		assertFalse(FileDownloader.isFailureCode(1));
	}

	@Test
	public void progressIsReportedEveryTwoSeconds() throws Exception {
		Recorder recorder = new Recorder();
		Thread worker = start(new PushPayload("hold", url("/hold"), md5, PushPayload.KIND_PLAIN), recorder);
		// Up to 200 rounds of waiting 50 ms of real time and then moving the looper clock 2 s
		// forward, until a report shows the 2000 bytes sent before the hold.
		for (int i = 0; i < 200 && (recorder.progress.isEmpty()
				|| recorder.progress.get(recorder.progress.size() - 1)[0] < HALF); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		int reports = recorder.progress.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// While the server holds, one more 2 s step gives exactly one report, still {2000, 5000},
		// with the total equal to the announced length.
		assertEquals(reports + 1, recorder.progress.size());
		assertArrayEquals(new long[] { HALF, body.length }, recorder.progress.get(reports));
		// Once released, the server sends the rest and the file completes.
		release.countDown();
		worker.join(30000);
		assertArrayEquals(body, Files.readAllBytes(new File(recorder.path).toPath()));
	}
}
