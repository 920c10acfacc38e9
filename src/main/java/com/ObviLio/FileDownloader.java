/*
 * Each start request other than CANCEL becomes a Download that is added to the shared downloads
 * list and queued on a single-thread executor, so downloads run one after another on a background
 * thread. A CANCEL request only sets the cancelled flag of matching entries, and the Download
 * checks that flag before it starts and between reads. When a Download ends, however it ends,
 * finished removes it and stops the service once the list is empty. The list, lastStartId and the
 * stop decision are all guarded by the downloads lock.
 */
package com.ObviLio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time in the order asked, and reports
 * through local broadcasts com.ObviLio.FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR. Each carries FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and TIMESTAMP as given.
 * Action CANCEL stops the downloads of FROM_URI asked for up to its TIMESTAMP (a running one at its
 * next read). The file is written under TO_PATH + ".part" and renamed when complete.
 */
public class FileDownloader extends Service
{
	/**
	 * Prefix of every extra key, in both the incoming requests and the outgoing broadcasts.
	 */
	private static final String EXTRA = "com.ObviLio.extra.";
	private static final String BROADCAST = "com.ObviLio.FileDownloader.broadcast.";

	private class Download implements Runnable
	{
		final Intent request;
		final String fromUri;
		final String toPath;
		final long timestamp;
		/**
		 * Written on the main thread by onStartCommand and onDestroy and read on the executor
		 * thread, hence volatile.
		 */
		volatile boolean cancelled;

		Download(Intent request)
		{
			this.request = request;
			fromUri = request.getStringExtra(EXTRA + "FROM_URI");
			toPath = request.getStringExtra(EXTRA + "TO_PATH");
			timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		}

		@Override
		public void run()
		{
			try
			{
				// A download cancelled while still queued reports CANCELLED without opening any
				// connection.
				if (cancelled)
					send(result("CANCELLED"));
				else
					download();
			}
			finally
			{
				// Runs even when download throws an Error, so the entry always leaves the list and
				// the service can still stop.
				finished(this);
			}
		}

		private void download()
		{
			File target = new File(toPath);
			File part = new File(toPath + ".part");
			InputStream in = null;
			OutputStream out = null;
			HttpURLConnection conn = null;
			try
			{
				// Unless OVERWRITE is true, an existing target ends in ERROR before DOWNLOADING is
				// ever sent.
				if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists())
					throw new IOException("the file " + toPath + " already exists");

				send(result("DOWNLOADING"));

				conn = (HttpURLConnection) new URL(fromUri).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null)
					conn.setRequestProperty("Accept", accept);

				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " " + conn.getResponseMessage());

				String type = conn.getContentType();
				List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null)
				{
					// Drops any parameters, so "audio/mpeg; charset=x" is compared as
					// "audio/mpeg", ignoring case.
					String mime = type.split(";")[0].trim();
					for (String rejected : unacceptable)
						if (rejected.equalsIgnoreCase(mime))
							throw new IOException("unacceptable content type " + mime);
				}

				// getContentLength gives -1 when the length is unknown, so a TOTAL_BYTES of 0
				// means unknown, not empty.
				long total = Math.max(conn.getContentLength(), 0);
				File dir = part.getParentFile();
				if (dir != null)
					dir.mkdirs();
				in = conn.getInputStream();
				out = new FileOutputStream(part);

				byte[] buffer = new byte[16384];
				long done = 0;
				long lastReport = 0;
				int n;
				// The flag is checked before each read, so a cancel stops the loop after the
				// buffer being read at that moment.
				while (!cancelled && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// At most one PROGRESS every 250 ms; because lastReport starts at 0, the first
					// buffer always sends one.
					if (now - lastReport >= 250)
					{
						lastReport = now;
						send(result("PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
				out.close();
				// Closing before the rename flushes the part file, and clearing out keeps the
				// catch block from closing it again.
				out = null;
				// A cancel that arrives after the last read still goes through the catch block,
				// which deletes the part file.
				if (cancelled)
					throw new IOException("cancelled");
				if (!part.renameTo(target))
					throw new IOException("unable to write " + toPath);

				Intent downloaded = result("DOWNLOADED");
				downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
				PendingIntent alarmIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
				if (alarmIntent != null)
					downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", alarmIntent);
				send(downloaded);
			}
			catch (IOException | RuntimeException ex)
			{
				// Removing the part file means a failed or cancelled download never leaves a
				// partial file behind.
				close(out);
				part.delete();
				if (cancelled)
					send(result("CANCELLED"));
				else
					send(result("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
							"Unable to download " + fromUri + ": " + ex.getMessage()));
			}
			finally
			{
				close(in);
				if (conn != null)
					conn.disconnect();
			}
		}

		// a broadcast that names this download
		private Intent result(String name)
		{
			Intent intent = new Intent(BROADCAST + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "FROM_URI", fromUri);
			intent.putExtra(EXTRA + "TO_PATH", toPath);
			intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
			intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
			return intent;
		}
	}

	// queued and running downloads; also the lock for lastStartId
	private final List<Download> downloads = new ArrayList<Download>();
	/**
	 * The id of the latest start request; Android ignores stopSelf with an older id if a newer
	 * request has arrived.
	 */
	private int lastStartId;
	private ExecutorService executor;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// A single worker thread keeps the downloads sequential and in request order.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		synchronized (downloads)
		{
			lastStartId = startId;
			if ("com.ObviLio.FileDownloader.action.CANCEL".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
				// Without a TIMESTAMP the default Long.MAX_VALUE matches every download of that
				// URI; with one, later requests for the same URI are spared.
				long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
				for (Download download : downloads)
					if (download.fromUri != null && download.fromUri.equals(fromUri) && download.timestamp <= timestamp)
						download.cancelled = true;
				// A cancel that finds nothing running must stop the service itself, because no
				// finished call will follow.
				if (downloads.isEmpty())
					stopSelf(startId);
			}
			else
			{
				Download download = new Download(intent);
				downloads.add(download);
				executor.execute(download);
			}
		}
		// A killed service is not restarted, so downloads still queued at that point are dropped.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		synchronized (downloads)
		{
			for (Download download : downloads)
				download.cancelled = true;
		}
		// shutdown still runs the queued downloads; each sees its flag set and reports CANCELLED.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void finished(Download download)
	{
		synchronized (downloads)
		{
			downloads.remove(download);
			// A request added meanwhile is already in the list under the same lock, so the service
			// is stopped only when truly idle.
			if (downloads.isEmpty())
				stopSelf(lastStartId);
		}
	}

	private void send(Intent intent)
	{
		localBroadcastManager.sendBroadcast(intent);
	}

	private static void close(Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (IOException ex)
		{
		}
	}
}
