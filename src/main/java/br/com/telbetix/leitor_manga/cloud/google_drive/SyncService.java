/*
 * Keeps Google Drive book lists in sync, running as a single receiver for local broadcasts.
 * getInstance builds and registers the receiver once. Its constructor prepares the drive_backup
 * folder, reads the interval preferences, may start a list fetch, and starts a PeriodicSyncTask
 * thread. updateOnlineFilesImpl queues OnlineFilesCallable on a one-thread executor and sends its
 * success or failure to handlers on the main thread. DownloadBatch threads fill and read the
 * backup folder through resolveBackupFile and deleteStaleFiles. onReceive turns SyncRequest extras
 * into a fetch or a pause, and release undoes the registration.
 */
package br.com.telbetix.leitor_manga.cloud.google_drive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga.utils.Utils;
import br.com.telbetix.leitor_manga.views.widget.CircleButton;
import br.com.telbetix.leitor_manga_pro.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import common.Checks;
import com.google.api.services.drive.Drive;
import drivesync.OnlineFilesCallable;
import panel.PanelVisibilityTask;
import panel.SyncPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.ListErrorHandler;
import callbacks.ListResultHandler;
import callbacks.UiTask;

import tasks.CallRunnable;
import tasks.FailureCallback;
import tasks.MainExecutors;
import tasks.MainThreadExecutor;
import tasks.PendingTask;
import tasks.SuccessCallback;

/**
 * Syncs with Google Drive, caching downloaded files in the drive_backup folder.
 */
public class SyncService extends BroadcastReceiver {
    /**
     * Shared by every caller: getInstance sets it once and release clears it.
     */
    public static SyncService instance;

    public FragmentActivity activity;
    /**
     * With a single worker thread, queued list fetches run one at a time, in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Drive driveService;
    /**
     * backupDir ends with a slash. deviceHash depends only on the model, brand and product
     * strings, so it stays the same on a given device across runs.
     */
    public String currentTitle,
			backupDir, deviceHash;
	public ArrayList<com.google.api.services.drive.model.File> pendingBooks = new ArrayList<>();
	public HashMap<String, com.google.api.services.drive.model.File> bookMap = new HashMap<>();
	public HashMap<String, String> fileNames = new HashMap<>();
	public String bookListPrefix = "book_list_";
	/**
	 * The value 10 stays in place when the stored interval index is outside 0 to 4, because
	 * loadSyncInterval has no default branch.
	 */
	public int syncIntervalSeconds = 10, retryCount = 0;
	public boolean syncEnabled = true;
	public SyncStatus status = SyncStatus.WAITING;

	/**
	 * Static, so it outlives any single instance; release dismisses it and sets it to null.
	 */
	public static SyncPanel syncPanel;

	public enum SyncStatus {
		/**
		 * Each code equals the constant's position in this list.
		 */
		WAITING(0), ERROR(1), PAUSED(2),
		GETTING_LIST(3), DOWNLOADING(4), UPLOADING(5), UPDATING_LOCAL(6);
		public int code;

		SyncStatus(int code) {
			this.code = code;
		}
	}

	/**
	 * Sent as a serializable extra under the key "SyncService" and read back in onReceive.
	 */
	public enum SyncRequest {
		REQUEST_FULL_SYNC, REQUEST_PAUSE_SYNC,
		REQUEST_BOOKMARK_SYNC, REQUEST_FAVORITES_SYNC
	}

	// double-checked locking, the receiver is registered only once
	public static SyncService getInstance(FragmentActivity activity,
														Drive driveService) {
		if (instance == null) {
			synchronized(SyncService.class) {
				if (instance == null) {
					instance = new SyncService(driveService, activity);
					IntentFilter filter = new IntentFilter(
							"br.com.example.leitor_manga.SYNC_SERVICE");
					// release unregisters through the application context of its own argument,
					// which matches this registration.
					LocalBroadcastManager.getInstance(
							activity.getApplicationContext())
							.registerReceiver(instance, filter);
				}
			}
		}
		// Once an instance exists, later calls ignore their activity and driveService arguments.
		return instance;
	}

	/**
	 * Has an effect only while a registered instance exists; onReceive then sets the status to
	 * PAUSED.
	 */
	public static void requestPause(Context context) {
		Intent intent = new Intent("br.com.example.leitor_manga.SYNC_SERVICE");
		intent.putExtra("SyncService", SyncRequest.REQUEST_PAUSE_SYNC);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public SyncService(Drive driveService, FragmentActivity activity) {
		this.driveService = driveService;
		this.activity = activity;
		backupDir = activity.getFilesDir().getAbsolutePath() +"/drive_backup/";
		deviceHash = Utils.MD5(Build.MODEL + Build.BRAND + Build.PRODUCT);
		if (!new File(backupDir).exists()) {
			new File(backupDir).mkdirs();
		}
		loadSyncInterval();
		// The preference defaults to true, so unless it is turned off, construction starts a list
		// fetch right away; otherwise it only shows the checked cloud icon.
		if (KuroReaderApp.getInstance().preferences.getBoolean("gd_app_start", true)) {
			updateOnlineFilesImpl();
		}
		else {
			CircleButton btn = activity.findViewById(R.id.sync_status);
			btn.setIcon(R.drawable.ic_cloud_check_outline);
		}
		// The on/off flag uses the "gd_sync_interval" key, while the interval length uses
		// "gd_sync_interval_time".
		syncEnabled = KuroReaderApp.getInstance().preferences.getBoolean("gd_sync_interval", true);
		// The thread receives this instance before the constructor returns.
		Thread syncThread = new Thread(new PeriodicSyncTask(this));
		syncThread.start();
	}
	
	public final void release(Context context) {
		try {
			if (syncPanel != null) {
				syncPanel.dismiss();
			}
			syncPanel = null;
			// The static field is cleared before unregistering, so the next getInstance creates
			// and registers a fresh receiver, and the periodic task of this one ends. Its list
			// executor is shut down. Failures are only logged.
			SyncService receiver = instance;
			instance = null;
			LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
			// A fetch already queued can still finish, but after shutdown updateOnlineFilesImpl on
			// this instance can no longer submit work.
			executor.shutdown();
		}
		catch (Exception ex) {
			KuroReaderApp.getInstance().log("SyncService -> destroy() : "+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Keep
	public void updateOnlineFilesImpl() {
		OnlineFilesCallable callable = new OnlineFilesCallable(this);
		Checks.checkNotNull(executor, "Executor must not be null");
		// The work is queued before any listener is attached, and notifyListeners is called after
		// each addition.
		PendingTask task = new PendingTask<>();
		executor.execute(new CallRunnable(task, callable));
		SyncPanel panel = syncPanel;
		if (panel != null) {
			View panelView = panel.view;
			if (panelView != null) {
				// View.post puts the visibility change on the UI thread, whichever thread called
				// this method.
				panelView.post(new PanelVisibilityTask(panel, true));
			}
		}
		setStatus(SyncStatus.GETTING_LIST);
		ListResultHandler resultHandler = new ListResultHandler(this, 4);
		MainThreadExecutor mainExecutor = MainExecutors.mainThread;
		task.listeners.add(new SuccessCallback(mainExecutor, resultHandler));
		task.notifyListeners();
		ListErrorHandler errorHandler = new ListErrorHandler(this, 4);
		task.listeners.add(new FailureCallback(mainExecutor, errorHandler));
		task.notifyListeners();
	}

    // downloads each file unless a copy is already cached in backupDir
    public class DownloadBatch extends Thread {
		/**
		 * Keeps the caller's list itself rather than a copy.
		 */
		public final ArrayList<com.google.api.services.drive.model.File> books;
		public DownloadBatch(ArrayList<com.google.api.services.drive.model.File> books) {
			this.books = books;
		}
		@Override public final void run() {
			try {
				for (com.google.api.services.drive.model.File book : books) {
					ByteArrayOutputStream outputStream =
							new ByteArrayOutputStream();
					// Returns null for names that resolve outside backupDir, such as "../prefs",
					// and such books are skipped.
					File target = resolveBackupFile(book.getName());
					if (target == null) {
						KuroReaderApp.getInstance().log("SyncService::DownloadBatch -> run() : invalid file name "+ book.getName());
						continue;
					}
					// A cached copy is passed to handleContent without contacting Drive.
					if (target.exists()) {
						try {
							handleContent(Utils.readString(new FileInputStream(target)));
						}
						catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						continue;
					}
					try {
						// execute the download request
						driveService.files()
								.get(book.getId())
								.executeMediaAndDownloadTo(outputStream);
						// Converts the downloaded bytes to text with the platform's default
						// charset.
						String content = outputStream.toString();
						// The target was just checked not to exist, so append mode here creates a
						// new file.
						Writer writer = new FileWriter(target, true);
						writer.append(content);
						writer.close();
						handleContent(content);
						// Runs only after a successful write, removing older variants that share
						// this name's prefix.
						deleteStaleFiles(book.getName());
					}
					catch (Exception e) {
						KuroReaderApp.getInstance().log(e.getMessage());
						setStatus(SyncStatus.ERROR);
						e.printStackTrace();
						KuroReaderApp.getInstance().log("SyncService::DownloadBatch -> run() -> Loop : "+ e.getMessage());
					}
				}
				// Runs even when some books failed, but not when an exception reaches the outer
				// catch.
				onBatchComplete();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				KuroReaderApp.getInstance().log("SyncService::DownloadBatch -> run() : "+ ex.getMessage());
			}
		}

		public void handleContent(String content) {
			throw null;
		}

		public void onBatchComplete() {
			throw null;
		}
	}

	/**
	 * Canonicalizes both paths and accepts only paths strictly inside the base. For example,
	 * "a.json" gives base/a.json, while "../x" and the empty name, which resolves to the base
	 * itself, both give null.
	 */
	private File resolveBackupFile(String name) {
		try {
			File base = new File(backupDir).getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			if (file.getPath().startsWith(base.getPath() + File.separator)) {
				return file;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Names of 42 characters or fewer are left alone. For a 50-character name, every other file
	 * that starts with its first 41 characters is deleted. The method is synchronized, so
	 * concurrent batches cannot interleave deletions.
	 */
	public final synchronized void deleteStaleFiles(String fileHash) {
		if (fileHash.length() <= 42) {
			return;
		}
		File[] files = (new File(backupDir)).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// other files sharing the same 41-character prefix
			if (!f.getName().equals(fileHash) &&
					f.getName().startsWith(fileHash.substring(
							0, 41))) {
				f.delete();
			}
		}
	}
	
	/***********************************************
	 ***** BROADCAST RECEIVER CALLBACK METHODS *****
	 ***********************************************/
	
    @Override public final void onReceive(Context context, Intent intent) {
		// Every intent must carry a SyncRequest under this key, because a switch on a null value
		// throws NullPointerException.
		SyncRequest syncRequest = (SyncRequest) intent.getSerializableExtra("SyncService");
		switch(syncRequest) {
			case REQUEST_FULL_SYNC:
				updateOnlineFilesImpl();
				break;
			// Favorites and bookmark requests are accepted here but do nothing.
			case REQUEST_FAVORITES_SYNC:
				break;
			case REQUEST_BOOKMARK_SYNC:
				break;
			case REQUEST_PAUSE_SYNC:
				// Sets the field directly instead of calling setStatus, so no UiTask is posted for
				// the pause.
				status = SyncStatus.PAUSED;
				break;
			default:
		}
    }
	
	/*********************************************************
	 ***** UI METHODS					    		        *****
	 *********************************************************/

	public final void setStatus(SyncStatus status) {
		this.status = status;
		// The view is looked up only to check that it is present. The field is updated either way,
		// and the UI change runs through runOnUiThread.
		View view = activity.findViewById(R.id.sync_status);
		if (view != null) {
			activity.runOnUiThread(new UiTask(
					this, status ,4));
		}
	}

	public final void loadSyncInterval() {
		// Indexes 0 to 4 map to 10, 30, 60, 300 and 600 seconds; for example, index 3 gives 60*5 =
		// 300.
		int val = KuroReaderApp.getInstance().preferences.getInt("gd_sync_interval_time", 0);
		switch(val) {
			case 0:
				syncIntervalSeconds = 10;
				break;
			case 1:
				syncIntervalSeconds = 30;
				break;
			case 2:
				syncIntervalSeconds = 60;
				break;
			case 3:
				syncIntervalSeconds = 60*5;
				break;
			case 4:
				syncIntervalSeconds = 60*10;
				break;
		}
	}
}
