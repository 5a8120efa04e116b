/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the URI, destination and options from the
 * intent extras. downloadFile holds a WiFi lock around DownloadManager.download, and the nested
 * ProgressReporter relays progress. Cancel requests are handled at once in onStartCommand on the
 * main thread by setting the volatile cancelled flags, which the worker and reporter read. Every
 * broadcast copies the request's extras so receivers can match it to the request.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by onStartCommand or onDestroy on the main thread and read by the worker after the
	 * download returns; volatile makes that write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * URI and timestamp of the request being handled, kept so a cancel request can be matched
	 * against them.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download, so a cancel reaches the reporter of the transfer now running.
	 */
	volatile ProgressReporter reporter;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the downloaded file, or the existing file when overwrite is false and it already
	 * exists. Returns null when uri or destination is null or an IOException occurs. A directory
	 * destination gets a file name guessed from the URI; a null guess throws
	 * IllegalArgumentException out to onHandleIntent.
	 */
	private File downloadFile(String uri, String destination, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		File file = null;
		if (uri != null && destination != null) {
			file = new File(destination);
			if (file.isDirectory()) {
				String filename = URLUtil.guessFileName(uri, null, null);
				if (filename != null)
					file = new File(file, filename);
				else
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			
			// Returning here skips the lock and the DOWNLOADING broadcast, so the caller then
			// reports DOWNLOADED for the existing file.
			if (!overwrite && file.exists())
				return file;
			
			// Acquire a WiFi Lock
			WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
		    
		    try {
		        if (wifiLock != null) {
		        	// Not reference counted, so the one release in finally frees the lock
		        	// regardless of how many times it was acquired.
		        	wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch(UnsupportedOperationException uop) {
						uop.printStackTrace();
					}
		        }

				String name = file.getAbsolutePath();
				// Announces the start and the absolute target path before any bytes are fetched.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					broadcastIntent.putExtras(sourceIntent.getExtras());
				broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", uri);
				broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH", name);
				broadcastManager.sendBroadcast(broadcastIntent);
			    // A fresh reporter starts with a cleared cancel flag and a zero total.
			    reporter = new ProgressReporter(uri, new Intent(sourceIntent));
				DownloadManager.download(uri, file, acceptHeader, unacceptableMimeTypes, reporter);
			}
			catch (IOException io) {
				// The error goes out as an ERROR broadcast, and the null result stops
				// onHandleIntent from sending DOWNLOADED.
				io.printStackTrace();
				broadcastError(uri, io.getMessage(), sourceIntent);
				// a failed download yields no file
				file = null;
			}
			finally {
				// Checked with isHeld because acquire above may have failed.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		
		return file;
	}
	
	/**
	 * Carries the original request extras plus the URI so receivers can tell which download was
	 * cancelled.
	 */
	private void broadcastCancelled(String uri, Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", uri);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Same shape as the cancel broadcast with ERROR_MESSAGE added; the message is null when the
	 * exception carried none.
	 */
	private void broadcastError(String uri, String message, Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE", message);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent arrives, since onStartCommand and onHandleIntent both broadcast
		// through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags the running download so its reporter stops sending progress and the worker reports
		// CANCELLED instead of DOWNLOADED.
		cancelled = true;
		if (reporter != null)
			reporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has already handled a cancel request; it is no download.
		if ("com.fenrevio.KicauLovebirdOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// Kept in fields so onStartCommand, on the main thread, can match cancel requests against
		// the active download.
		currentUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.fenrevio.KicauLovebirdOffline.extra.TIMESTAMP", 0);
		String destination = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fenrevio.KicauLovebirdOffline.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so a request without this extra replaces an existing file.
		boolean overwrite = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.OVERWRITE", true);

		// A missing URI or path is reported as ERROR, and the URI in that broadcast may be null.
		if (currentUri == null || destination == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// Cancellation is checked only after downloadFile returns, so a cancel during the transfer
		// yields CANCELLED even if a file was produced.
		File file = downloadFile(currentUri, destination, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// check if we've been cancelled
		if (cancelled)
			broadcastCancelled(currentUri, intent);
		else if (file != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", currentUri);
			broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH", file.getAbsolutePath());
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.fenrevio.KicauLovebirdOffline.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
				long ts = intent.getLongExtra("com.fenrevio.KicauLovebirdOffline.extra.TIMESTAMP", 0);
				// A zero timestamp on either side counts as a match; otherwise an older cancel is
				// ignored, e.g. cancel 100 against current 200 gives false, while 200 or 300
				// match.
				boolean sameTimestamp = true;
				if (ts != 0 && timestamp != 0) {
					if (ts < timestamp)
						sameTimestamp = false;
				}
				// A null URI cancels whatever is running; otherwise the URI must be non-empty and
				// equal the current one.
				if (uri == null || 
						(uri.length() > 0 && uri.equals(currentUri) && sameTimestamp)) {
					cancelled = true;
					if (reporter != null)
						reporter.cancelled = true;
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}
		
		// Cancel intents are still queued here, and onHandleIntent drops them when they arrive.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Turns DownloadManager callbacks into PROGRESS broadcasts tagged with the request's extras
	 * and URI.
	 */
	final class ProgressReporter implements DownloadManager.DownloadCallback {
		private String uri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;
		
		ProgressReporter(String fromUri, Intent theIntent) {
			uri = fromUri;
			intent = theIntent;
		}
		
		@Override
		public final int getUpdateThreshold() {
			// Larger of 5 percent of the total and 2 MiB: 100,000,000 bytes gives 5,000,000, while
			// 10,000,000 gives 500,000, so 2,097,152 wins; before setTotalBytes it is 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public final boolean onProgress(long progressBytes) {
			// Sends nothing once cancelled, and returns the flag so the caller learns of the
			// cancel.
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.PROGRESS");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", uri);
				broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PROGRESS_BYTES", progressBytes);
				broadcastIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TOTAL_BYTES", totalBytes);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
