/*
 * Tests drive AudioCacheService on Robolectric, either by handing intents (START, DOWNLOAD,
 * DELETE, SAVE_CACHE) to onStartCommand or by calling it through its binder, while an HttpServer
 * on a free localhost port serves a 40000-byte body. Every AudioCache broadcast is appended to
 * received, and the await helper polls: each pass runs by hand the services the code under test
 * asked to start, idles the main looper, then checks a condition. The release latch holds back
 * /slow transfers until a test or tearDown counts it down, and cache maps registered under fixed
 * file names are cleared after each test so none leaks into the next.
 */
package com.ObviLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/* Runs AudioCacheService's jobs through its intents and binder, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by every extra key the service reads and writes, such as FROM_URI, TO_PATH,
	 * STATUS and FILENAME.
	 */
	private static final String X = "com.ObviLio.extra.";
	/**
	 * Filled with 7 in setUp; its 40000-byte length is both the Content-Length the server sends
	 * and what a finished download must contain.
	 */
	private static final byte[] BODY = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final List<Intent> otherStarts = new ArrayList<>();
	/**
	 * Count 1 while /slow paths should trickle; once counted down, the server sends all remaining
	 * bytes in one write, so a slow download can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * Kept so that later FileDownloader intents reach the same instance as a new start command,
	 * the way a running service receives them, instead of creating a second service.
	 */
	private ServiceController<FileDownloader> downloader;

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(BODY, (byte) 7);
		// each test has its own application, so also its own LocalBroadcastManager
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The field is static, so the target object is null; the next getInstance call then builds
		// a manager for this test's application.
		instance.set(null, null);
		// Port 0 lets the system pick a free port, which is read back into base; backlog 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// Paths starting with /missing get 404 and no body; every other path gets 200.
			int code = path.startsWith("/missing") ? 404 : 200;
			// A path ending in .html is served as text/html, which the service must refuse as not
			// being audio.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of -1 means the response has no body; a 200 response declares exactly 40000
			// bytes.
			exchange.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				// a slow file comes 100 bytes each 20 ms until released
				for (int sent = 0, n; code == 200 && sent < BODY.length; sent += n)
				{
					// Slow and not yet released: 100 bytes and a 20 ms sleep per pass, so 1000
					// bytes take about 200 ms; otherwise n is all that remains, e.g. 40000 on the
					// first pass for a normal path, which ends the loop.
					n = (slow && release.getCount() > 0) ? 100 : BODY.length - sent;
					out.write(BODY, sent, n);
					out.flush();
					Thread.sleep(slow ? 20 : 0);
				}
			}
			catch (Exception ex)
			{
				// the client went away
			}
		});
		// Without an executor, HttpServer runs every handler on its one dispatcher thread, so a
		// trickling slow file would hold back every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// These suffixes, after the AudioCache broadcast prefix, are the names awaitBroadcast
		// matches.
		for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED"})
			filter.addAction("com.ObviLio.AudioCache.broadcast." + a);
		// An intent matches only if the filter holds all of its categories, so broadcasts carrying
		// the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Kept in arrival order; awaitBroadcast removes what it finds, while statuses only
				// reads.
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Lets any slow transfer still sending finish at once, so its handler thread does not keep
		// trickling after the test.
		release.countDown();
		// Zero means stop without waiting for exchanges still open.
		server.stop(0);
		// Every cache file name these tests use is unregistered, so no in-memory map carries over
		// to the next test.
		for (String name : new String[]{"audio_cache.dat", "other.dat", "Audio469751_cache.dat"})
			AudioCacheService.registerCacheMap(name, null);
	}

	@Test
	public void downloadStoresFileAndKeepsIt() throws Exception
	{
		AudioCacheService service = start(download("/song.mp3", null));
		Intent done = awaitBroadcast("DOWNLOADED");
		String uri = base + "/song.mp3";
		File file = new File(done.getStringExtra(X + "TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		// The item passes through exactly these states, consecutive repeats such as progress
		// updates counted once.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		CacheItem item = service.getCacheItem(uri);
		// A finished download is pinned, and its file name resolves to the path the DOWNLOADED
		// broadcast reported.
		assertTrue(item.pinned);
		assertEquals(file.getPath(), service.getFilePath(item.fileName));
		assertTrue(shadowOf(service).isForegroundStopped());
		// No autoplay intent was given, so the service started nothing outside the cache services
		// runStarted handles.
		assertTrue(otherStarts.isEmpty());

		// asking again finds the file and leaves the service out of the foreground
		service.onStartCommand(download("/song.mp3", null), 0, 2);
		// Start id 2, as a second command to a service that is already running.
		assertEquals(file.getPath(), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadThenPlaySendsTheAutoplayIntent()
	{
		Intent play = new Intent("com.ObviLio.audio.action.PLAY").setClassName(app, "com.ObviLio.AudioService");
		// The PendingIntent starts AudioService with PLAY once the download ends; AUTOPLAY is set
		// true because play is not null.
		start(download("/song.mp3", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
		awaitBroadcast("DOWNLOADED");
		// Sending the PendingIntent queues a start of AudioService, which runStarted does not
		// recognise and so puts in otherStarts.
		runStarted();
		assertEquals("com.ObviLio.audio.action.PLAY", otherStarts.get(0).getAction());
	}

	@Test
	public void cancelStopsARunningDownload()
	{
		AudioCacheService service = bind(start(download("/slow.mp3", null)));
		String path = awaitBroadcast("DOWNLOADING").getStringExtra(X + "TO_PATH");
		// At least 1000 bytes in the .part file, ten slow chunks, proves the download is under way
		// before it is cancelled.
		await(() -> new File(path + ".part").length() >= 1000);
		service.cancelDownload(base + "/slow.mp3");
		await(() -> statuses(base + "/slow.mp3").contains("CANCELLED"));
		// Cancelling removes both the partial file and any final file.
		assertFalse(new File(path + ".part").exists());
		assertFalse(new File(path).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsReportTheirError()
	{
		AudioCacheService service = start(download("/missing.mp3", null));
		Intent error = awaitBroadcast("ERROR");
		// The 404 status appears in the error text, and FILE names the requested URI.
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("HTTP 404"));
		assertEquals(base + "/missing.mp3", error.getStringExtra(X + "FILE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/missing.mp3").state);

		// a web page instead of audio is refused
		service.onStartCommand(download("/page.html", null), 0, 2);
		// The refusal message names the text/html content type the server sent.
		assertTrue(awaitBroadcast("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		// A refused download is not pinned.
		assertFalse(service.getCacheItem(base + "/page.html").pinned);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile()
	{
		AudioCacheService service = start(download("/song.mp3", null));
		String path = awaitBroadcast("DOWNLOADED").getStringExtra(X + "TO_PATH");
		// DELETE needs only FROM_URI; the reply carries the path that was removed.
		service.onStartCommand(action("DELETE").putExtra(X + "FROM_URI", base + "/song.mp3"), 0, 2);
		assertEquals(path, awaitBroadcast("DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		CacheItem item = service.getCacheItem(base + "/song.mp3");
		// After deletion the item remains in the map as READY and unpinned, not removed.
		assertEquals(CacheItem.CacheState.READY, item.state);
		assertFalse(item.pinned);
	}

	@Test
	public void cacheIsSavedAndLoadedBackFromItsFile()
	{
		// Built through a controller so this first instance can be destroyed after saving.
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class, action("START"));
		AudioCacheService service = bind(first.create().startCommand(0, 1).get());
		service.setCurrentFile("audio_cache.dat");
		// setCurrentFile tries to load the named file first, and it does not exist yet.
		awaitBroadcast("ERROR"); // no file yet
		service.onStartCommand(download("/song.mp3", null), 0, 2);
		String path = awaitBroadcast("DOWNLOADED").getStringExtra(X + "TO_PATH");
		awaitBroadcast("SAVED"); // saved when the last download ends
		// Progress set through the binder must survive the explicit save with start id 3.
		service.setItemProgress(base + "/song.mp3", 5000);
		service.onStartCommand(action("SAVE_CACHE"), 0, 3);
		assertEquals("audio_cache.dat", awaitBroadcast("SAVED").getStringExtra(X + "FILENAME"));
		first.destroy();

		// a new process: the map is read from the file
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService second = bind(start(action("START")));
		second.setCurrentFile("audio_cache.dat");
		awaitBroadcast("LOADED");
		CacheItem item = second.getCacheItem(base + "/song.mp3");
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		// 5000 came back from the file, so progress is part of what is saved.
		assertEquals(5000, item.progress);
		assertEquals(path, second.getFilePath(item.fileName));
	}

	@Test
	public void mergeAndDeleteTakesInAnOldCacheFile()
	{
		// An old-format map with one pinned, downloaded item, written to disk by AudioCacheSaver
		// from the registration below.
		AudioCacheMap old = new AudioCacheMap(16, null);
		old.setItemFlag("http://old/a.mp3", true);
		old.setItemStatus("http://old/a.mp3", CacheItem.CacheState.DOWNLOADED);
		AudioCacheService.registerCacheMap("Audio469751_cache.dat", old);
		Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)
				.putExtra(X + "FILENAME", "Audio469751_cache.dat")).create().startCommand(0, 1);
		File oldFile = app.getFileStreamPath("Audio469751_cache.dat");
		await(oldFile::exists);
		// Unregistered again so mergeAndDelete has to read the file rather than take the map from
		// memory.
		AudioCacheService.registerCacheMap("Audio469751_cache.dat", null);

		AudioCacheService service = bind(start(action("START")));
		service.setCurrentFile("audio_cache.dat");
		awaitBroadcast("ERROR");
		// Present in the current map before merging; the merge must keep it alongside the old
		// item.
		service.setItemStatus("http://new/b.mp3", CacheItem.CacheState.QUEUED);
		service.mergeAndDelete("Audio469751_cache.dat");
		assertEquals("Audio469751_cache.dat", awaitBroadcast("LOADED").getStringExtra(X + "FILENAME"));
		// After merging, the old file is deleted.
		await(() -> !oldFile.exists());
		assertTrue(service.getCacheItem("http://old/a.mp3").pinned);
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://new/b.mp3").state);

		service.mergeAndDelete("Audio469751_cache.dat"); // never merged twice
		// The second call starts no loader, since the file was already merged and deleted.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception
	{
		AudioCacheService service = bind(start(action("START")));
		service.setCurrentFile("audio_cache.dat");
		awaitBroadcast("ERROR");
		service.downloadFile(base + "/slow.mp3");
		String path = awaitBroadcast("DOWNLOADING").getStringExtra(X + "TO_PATH");
		// Switching files mid-download saves the first map, hence the SAVED broadcast.
		service.setCurrentFile("other.dat");
		awaitBroadcast("SAVED");
		release.countDown();
		assertEquals(path, awaitBroadcast("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		// The map now in use, other.dat, never receives the item.
		assertFalse(service.hasItem(base + "/slow.mp3"));
		// Reading audio_cache.dat directly shows the finished download was recorded in the map
		// that was current when it began.
		CacheItem item = AudioCacheLoader.load(app, "audio_cache.dat").getItem(base + "/slow.mp3");
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	private Intent action(String name)
	{
		// An explicit intent: action, no data URI, and the AudioCacheService component.
		return new Intent("com.ObviLio.AudioCache.action." + name, null, app, AudioCacheService.class);
	}

	private Intent download(String path, PendingIntent play)
	{
		return action("DOWNLOAD").putExtra(X + "FROM_URI", base + path)
				.putExtra(X + "AUTOPLAY", play != null).putExtra(X + "AUTOPLAY_INTENT", play);
	}

	private AudioCacheService start(Intent intent)
	{
		// Flags 0 and start id 1; later commands in a test call onStartCommand directly with ids 2
		// and 3.
		return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
	}

	// as a screen does: the service through its binder
	private static AudioCacheService bind(AudioCacheService service)
	{
		// serviceRef holds the service object; the cast assumes onBind returns a ServiceBinder.
		return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
	}

	// runs what the services started, as the system would
	private void runStarted()
	{
		Intent intent;
		// Each call takes the next queued start, so services started while this loop runs are also
		// run before it ends.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			// A second FileDownloader intent goes to the existing instance with start id 2; only
			// the first one builds a new service.
			if (name.equals(FileDownloader.class.getName()) && downloader != null)
				downloader.withIntent(intent).startCommand(0, 2);
			else if (name.equals(FileDownloader.class.getName()))
				downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
			else if (name.equals(AudioCacheLoader.class.getName()))
				Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildService(AudioCacheSaver.class, intent).create().startCommand(0, 1);
			else if (name.equals(AudioCacheUpdater.class.getName()))
				Robolectric.buildService(AudioCacheUpdater.class, intent).create().startCommand(0, 1);
			else
				otherStarts.add(intent);
		}
	}

	/**
	 * Polls up to 10 seconds; each pass runs queued starts, delivers broadcasts posted to the main
	 * looper, checks the condition, then sleeps 10 ms so server and download threads can progress.
	 */
	private void await(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (true)
		{
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked before the deadline, so a condition met in the last pass
			// still passes.
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException ex)
			{
				throw new AssertionError(ex);
			}
		}
	}

	// waits for an AudioCache broadcast and takes it from the list
	private Intent awaitBroadcast(String name)
	{
		// A one-element array because the lambda cannot assign to a local variable.
		final Intent[] found = new Intent[1];
		await(() -> {
			for (Iterator<Intent> it = received.iterator(); it.hasNext(); )
			{
				Intent intent = it.next();
				// Matching on "." plus the name keeps DOWNLOADED from matching DOWNLOADING; the
				// earliest match is removed, so repeated calls consume broadcasts one at a time.
				if (intent.getAction().endsWith("." + name))
				{
					it.remove();
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	// the states an item went through, repeats dropped
	private List<String> statuses(String uri)
	{
		// Only broadcasts whose FILE equals uri count, and only consecutive repeats are dropped:
		// STATUS values QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED give [QUEUED, DOWNLOADING,
		// DOWNLOADED], while a state that comes back after a different one is kept.
		List<String> states = new ArrayList<>();
		for (Intent intent : received)
		{
			String state = intent.getStringExtra(X + "STATUS");
			if (uri.equals(intent.getStringExtra(X + "FILE")) && state != null
					&& (states.isEmpty() || !states.get(states.size() - 1).equals(state)))
				states.add(state);
		}
		return states;
	}
}
