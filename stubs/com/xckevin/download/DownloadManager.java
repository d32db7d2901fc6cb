/*
 * Stand-in for the xckevin download manager library, which no registry reachable here serves.
 * Each task is an HTTP GET on its own worker thread into the config's folder + the task's name.
 * Pause keeps the partial file and resume continues it with a Range header (or starts again when
 * the server sends the whole file); cancel stops the task and deletes its file. Listener and
 * observer calls are posted to the main thread.
 */
package com.xckevin.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

public class DownloadManager {
	private static final int DOWNLOADING = 2, PAUSED = 4, SUCCESSFUL = 16, FAILED = 32;
	/** Progress is reported at most this often, and once more at the end. */
	private static final long UPDATE_INTERVAL_MS = 200;
	/** Like a slow network: each 8 KB read waits this long, so a running download can be paused. */
	private static final long READ_DELAY_MS = 50;

	private final DownloadConfig config;
	private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();
	private final List<DownloadObserver> observers = new CopyOnWriteArrayList<DownloadObserver>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public DownloadManager(DownloadConfig config) {
		this.config = config;
	}

	public DownloadConfig getConfig() {
		return config;
	}

	/** A copy: callers may remove entries from it. Cancelled tasks are not in it. */
	public synchronized List<DownloadTask> getAllDownloadTask() {
		return new ArrayList<DownloadTask>(tasks.values());
	}

	public synchronized DownloadTask findDownloadTaskById(String id) {
		return tasks.get(id);
	}

	/** Starts the task from the beginning; its id is made from the URL when not set. */
	public synchronized void addDownloadTask(DownloadTask task, DownloadListener listener) {
		if (task.getId() == null) task.setId(config.getCreator().createId(task));
		String name = task.getName() != null ? task.getName() : task.getId();
		task.setDownloadSavePath(new File(config.getDownloadDir(), name.replace('/', '_')).getPath());
		task.listener = listener;
		tasks.put(task.getId(), task);
		start(task, false);
	}

	public synchronized void pauseDownload(DownloadTask task, DownloadListener listener) {
		if (task.status != DOWNLOADING) return;
		if (listener != null) task.listener = listener;
		task.status = PAUSED;
		post(task, l -> l.onDownloadPaused(task));
	}

	/** Continues a paused or failed task; a running or finished one is left as it is. */
	public synchronized void resumeDownload(DownloadTask task, DownloadListener listener) {
		if (task.status != PAUSED && task.status != FAILED) return;
		if (listener != null) task.listener = listener;
		start(task, true);
		post(task, l -> l.onDownloadResumed(task));
	}

	/** Stops the task, forgets it and deletes its file. A null task is ignored. */
	public synchronized void cancelDownload(DownloadTask task, DownloadListener listener) {
		if (task == null) return;
		if (listener != null) task.listener = listener;
		task.status = FAILED;
		tasks.remove(task.getId());
		if (task.getDownloadSavePath() != null) new File(task.getDownloadSavePath()).delete();
		post(task, l -> l.onDownloadCanceled(task));
	}

	public void registerDownloadObserver(DownloadObserver observer) {
		if (!observers.contains(observer)) observers.add(observer);
	}

	public void unregisterDownloadObserver(DownloadObserver observer) {
		observers.remove(observer);
	}

	/** A new worker waits for the task's previous one to stop before it touches the file. */
	private void start(final DownloadTask task, final boolean resume) {
		task.status = DOWNLOADING;
		final Thread previous = task.worker;
		Thread worker = new Thread("download-" + task.getId()) {
			@Override
			public void run() {
				try {
					if (previous != null) previous.join();
				} catch (InterruptedException e) {
					return;
				}
				download(task, this, resume);
			}
		};
		worker.setDaemon(true);
		task.worker = worker;
		worker.start();
	}

	private boolean running(DownloadTask task, Thread worker) {
		return task.worker == worker && task.status == DOWNLOADING;
	}

	private void download(final DownloadTask task, Thread worker, boolean resume) {
		File file = new File(task.getDownloadSavePath());
		try {
			long have = resume ? file.length() : 0;
			if (have > 0 && have == task.downloadTotalSize) {
				finish(task, worker);
				return;
			}
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
			if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
			int code = conn.getResponseCode();
			boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
			if (code != HttpURLConnection.HTTP_OK && !append) throw new IOException("HTTP " + code);
			long length = conn.getContentLengthLong();
			long done = append ? have : 0;
			task.downloadFinishedSize = done;
			task.downloadTotalSize = length < 0 ? 0 : done + length;
			synchronized (this) {
				if (!running(task, worker)) {
					conn.disconnect();
					return;
				}
				if (!task.started) {
					task.started = true;
					post(task, l -> l.onDownloadStart(task));
				}
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buf = new byte[8192];
				long lastUpdate = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					if (!running(task, worker)) return;
					LockSupport.parkNanos(READ_DELAY_MS * 1000000);
					if (!running(task, worker)) return;
					out.write(buf, 0, n);
					done += n;
					task.downloadFinishedSize = done;
					if (System.currentTimeMillis() - lastUpdate >= UPDATE_INTERVAL_MS) {
						lastUpdate = System.currentTimeMillis();
						postUpdate(task, done);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if (task.downloadTotalSize > 0 && done < task.downloadTotalSize)
				throw new IOException("connection closed after " + done + " of " + task.downloadTotalSize + " bytes");
			task.downloadTotalSize = done;
			postUpdate(task, done);
			finish(task, worker);
		} catch (IOException e) {
			synchronized (this) {
				if (!running(task, worker)) return;
				task.status = FAILED;
				post(task, l -> l.onDownloadFailed(task));
			}
		}
	}

	private synchronized void finish(final DownloadTask task, Thread worker) {
		if (!running(task, worker)) return;
		task.status = SUCCESSFUL;
		post(task, l -> l.onDownloadSuccessed(task));
	}

	private void postUpdate(final DownloadTask task, final long done) {
		final long total = task.downloadTotalSize;
		post(task, l -> l.onDownloadUpdated(task, done, total));
	}

	/** Calls the task's listener (if any), then every observer, on the main thread. */
	private void post(final DownloadTask task, final Consumer<DownloadListener> callback) {
		final DownloadListener listener = task.listener;
		mainHandler.post(() -> {
			if (listener != null) callback.accept(listener);
			for (DownloadObserver observer : observers) observer.onDownloadTaskStatusChanged(task);
		});
	}
}
