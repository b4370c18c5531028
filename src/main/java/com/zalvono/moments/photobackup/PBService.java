/*
 * Backs up photos and videos in the background. Media-store observers, start commands and binder
 * calls scan the configured folders into a task queue, and a single uploader thread takes the
 * files from that queue one at a time and sends them through the connection manager. The threads
 * share the status, the volatile isPaused flag and the token monitor. resume() and any merge that
 * adds jobs notify token, and the uploader waits on it while paused or while the queue is empty.
 * Network, charging and permission checks pause the service with a specific status. A failed
 * session test starts a delayed reconnect chain on the main-thread handler, which resumes the
 * service once a test succeeds.
 */
package com.zalvono.moments.photobackup;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.zalvono.moments.App;
import com.zalvono.moments.Common;
import com.zalvono.moments.R;
import com.zalvono.moments.model.ImageModel;
import com.zalvono.moments.network.ConnectionManager;
import com.zalvono.moments.util.NetworkUtil;
import com.zalvono.moments.util.PermissionUtil;
import com.zalvono.moments.util.SchedulerProvider;
import com.zalvono.moments.util.SynoLog;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

public class PBService extends Service {
	private static final String LOG_TAG = PBService.class.getSimpleName();
	private static final int RECONNECT = 0;
	private static final int FINISH = 1;
	/**
	 * In milliseconds. It delays the first scan in onStartCommand, and it is also the quiet period
	 * used to debounce media-store change notifications.
	 */
	private static final int DELAY_LOAD_JOBS_DURATION = 6000;
	/**
	 * doLoginAction stops once count exceeds this. A chain started with startReconnect(1)
	 * therefore tests the session at counts 1, 2 and 3, so at most three times.
	 */
	private static final int TEST_COUNT_MAX = 3;
	private static String ACTION_ADD_SOURCE = "action_add_source";
	private static String ACTION_IGNORE_SOURCE = "action_ignore_source";
	private static String INTENT_KEY_FOLDER_PATH = "intent_key_folder_path";

	/**
	 * Used as the fixed delay between reconnect attempts, and also carried in the message's arg1.
	 */
	public static final int RETRY_DELAY_START = 2 * 1000;   // 2 s
	public static final int RETRY_DELAY_MAX = 120 * 1000;   // 2 min

	/**
	 * Written from the main thread, binder threads and scan threads, and read by the uploader
	 * loop. Because it is volatile, those writes are seen without holding the token lock.
	 */
	private volatile boolean isPaused = false;
	public static final String ACTION_UPDATE_STATUS = PBService.class.getName() + ".ACTION_UPDATE_STATUS";
	public static final String ACTION_UPDATE_UPLOAD_PROGRESS = PBService.class.getName() + ".ACTION_UPDATE_UPLOAD_PROGRESS";
	public static final String ACTION_UPDATE_LOAD_JOB_PROGRESS = PBService.class.getName() + ".ACTION_UPDATE_LOAD_JOB_PROGRESS";
	/**
	 * Receives the debounced media-change runnables so that the observers' callbacks only schedule
	 * work and never scan themselves.
	 */
	private final HandlerThread mObserveMediaChangeThread = new HandlerThread("ObserveMediaChange");
	private Handler mObserveMediaChangeHandler;


	/**
	 * The task peeked from the head of the queue. It stays queued until the uploader polls it or
	 * reports its outcome to taskMgr.
	 */
	private PBTask currentTask;
	private String lastFailedTaskPath;

	private PBTaskManager taskMgr;
	/**
	 * Last position reported by the upload body's progress callback. The binder returns it only
	 * while the status is UPLOADING.
	 */
	private int progress = 0;
	private Common.ServiceStatus status = Common.ServiceStatus.STOP;
	private String extraFailMsg = "";
	/**
	 * Monitor the uploader waits on. resume() and mergeJob notify it; mergeJob does so only when
	 * at least one task was added.
	 */
	private final Object token = new Object();
	/**
	 * One lock per media source, so at most one scan per source runs at a time. A scan that cannot
	 * take the lock returns at once instead of waiting.
	 */
	private Map<PBUtils.MediaStoreSource, Lock> addJobLocks = new HashMap<>();

	private NotificationManager mNotiMgr;
	private PhotosUploader photosUploader = null;

	private String subError = null;
	
	/**
	 * EXTRA_PLUGGED value from the sticky battery intent. 0 means running on battery, and -1 is
	 * the default when the extra is absent.
	 */
	private int chargePlug;

	private ContentObserver externalImageObserver;
	private ContentObserver externalVideoObserver;

	/**
	 * Every connectivity change re-runs checkNetwork, which either pauses with NO_NETWORK or
	 * NO_WIFI, or resumes the service.
	 */
	private final BroadcastReceiver mConnectionStatusListener = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SynoLog.i(LOG_TAG, "mConnectionStatusListener onReceive : action = "+action);
			checkNetwork();
		}
	};

	/**
	 * Re-reads the sticky battery intent before checkCharge runs, so the check sees the new plug
	 * state rather than the stale field.
	 */
	private final BroadcastReceiver mPowerStatusListenter = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SynoLog.i(LOG_TAG, "mPowerStatusListenter onReceive : action = "+action);
			getBatteryStatus();
			checkCharge();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		SynoLog.i(LOG_TAG, "onBind");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		SynoLog.i(LOG_TAG, "onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		SynoLog.i(LOG_TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SynoLog.i(LOG_TAG, "onStartCommand");

		if(photosUploader == null){
			photosUploader = new PhotosUploader();
		}
		if (photosUploader.getState().equals(Thread.State.NEW)) {
			photosUploader.start();
		}
		if (photosUploader.getState().equals(Thread.State.TERMINATED)) {
			photosUploader = new PhotosUploader();
			photosUploader.start();
		}

		// These two actions come from the buttons of the askToAddNewSource notification.
		// Cancelling id 0 removes that prompt. Both actions add the path to the set of all
		// external sources, but only the add action also puts it into both backup sets and
		// rescans.
		String action = (intent == null) ? "" : intent.getAction();
		if (ACTION_ADD_SOURCE.equals(action) || ACTION_IGNORE_SOURCE.equals(action)) {
			mNotiMgr.cancel(0);
			Bundle extras = intent.getExtras();
			String path = extras.getString(INTENT_KEY_FOLDER_PATH);
			boolean isAddSource = ACTION_ADD_SOURCE.equals(action);
			Set<String> allSourceSet = PBConfig.getAllExternalSourceSet();
			allSourceSet.add(path);
			PBConfig.setAllExternalSourceSet(allSourceSet);
			if (isAddSource) {
				Set<String> backupPathSet = PBConfig.getBackupFolderSetExternal();
				backupPathSet.add(path);
				PBConfig.setBackupFolderSetExternal(backupPathSet);

				Set<String> backupCustomPathSet = PBConfig.getBackupCustomFolderSetExternal();
				backupCustomPathSet.add(path);
				PBConfig.setBackupCustomFolderSetExternal(backupCustomPathSet);

				loadAllJobs();
			}
		}

		// With backup deactivated the service reports STOP and stops itself. Otherwise, unless an
		// upload is running, a network check and a scan run 6 s later on the main looper, and the
		// alarm is reset.
		if(!PBConfig.getBackupActivatedpref()) {
			SynoLog.i(LOG_TAG, "stopSelf");
			updateStatus(Common.ServiceStatus.STOP);
			stopSelf();
		} else {
			if (status != Common.ServiceStatus.UPLOADING) {
				Handler loadAllJobsHandler = new Handler(getMainLooper());
				loadAllJobsHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkNetwork();
						loadAllJobs();
						SynoLog.d(LOG_TAG, "loadAllJobs()");
					}
				}, DELAY_LOAD_JOBS_DURATION);
			}
			PBServiceAlarm.resetServiceAlarm();
		}

		SynoLog.i(LOG_TAG, status.name());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SynoLog.i(LOG_TAG, "onCreate");
	

		// The observers have no handler of their own. Their onChange only posts to this thread's
		// handler, which is why the thread must be started before they are registered.
		mObserveMediaChangeThread.start();
		mObserveMediaChangeHandler = new Handler(mObserveMediaChangeThread.getLooper());
		externalImageObserver = new MediaObserver(PBUtils.MediaStoreSource.EXTERNAL_IMAGE);
		externalVideoObserver = new MediaObserver(PBUtils.MediaStoreSource.EXTERNAL_VIDEO);
		// The locks must be in the map before any loadJobs call, because loadJobs calls tryLock on
		// whatever the map returns for its source.
		addJobLocks.put(PBUtils.MediaStoreSource.EXTERNAL_IMAGE, new ReentrantLock());
		addJobLocks.put(PBUtils.MediaStoreSource.EXTERNAL_VIDEO, new ReentrantLock());
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalImageObserver);
		getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, externalVideoObserver);

		//added for receiving connectivity change
		registerReceiver(mConnectionStatusListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Reads the charge state once, so chargePlug holds a real value before the first
		// checkCharge.
		getBatteryStatus();
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_POWER_CONNECTED);
		f.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(mPowerStatusListenter, f);

		// taskMgr must be assigned before updateStatus, because updateStatus forwards every status
		// to it.
		taskMgr = PBTaskManager.getInstance(this);
		updateStatus(Common.ServiceStatus.STARTED);
		// onStartCommand uses this manager to cancel the prompt, and onCreate always runs before
		// onStartCommand.
		mNotiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	}

	@Override
	public void onDestroy(){

		SynoLog.i(LOG_TAG, "onDestroy");
		// Pausing sets isPaused and cancels the running upload. Setting STOP makes the uploader's
		// outer loop exit, and the interrupt wakes the thread if it is waiting on token.
		taskMgr.clear();
		pause();
		updateStatus(Common.ServiceStatus.STOP);

		if(photosUploader != null && photosUploader.isAlive()){
			photosUploader.interrupt();
			photosUploader = null;
		}
		unregisterReceiver(mConnectionStatusListener);
		unregisterReceiver(mPowerStatusListenter);
		getContentResolver().unregisterContentObserver(externalImageObserver);
		getContentResolver().unregisterContentObserver(externalVideoObserver);
		mObserveMediaChangeThread.quit();
		super.onDestroy();
	}
	
	private void mergeJob(List<PBTask> newScannedTasks) {
		int jobAdded = taskMgr.mergeJob(newScannedTasks);
		if (jobAdded > 0) {
			synchronized (token) {
				token.notify();				
			}
		}
	}

	/**
	 * Called from the main, binder, scan and uploader threads. Each change goes to taskMgr and is
	 * published both as a broadcast and as an EventBus event.
	 */
	private void updateStatus(Common.ServiceStatus s){
		SynoLog.d(LOG_TAG, "updateStatus : "+s.name());

		this.status = s;

		taskMgr.updateStatus(s);
		sendBroadcast(new Intent(ACTION_UPDATE_STATUS));
		EventBus.getDefault().post(PBServiceEvent.upadateStatus());
	}

	private void checkCharge(){
        if(isValidCharge()) {
            // Charging resumes the service only when it is neither reconnecting nor in an error
            // status, so being plugged in never overrides an error or a reconnect in progress.
            if (status != Common.ServiceStatus.RECONNECTING && !status.isError()) {
                resume();
            }
        } else {
			pausePhotoBackup(Common.ServiceStatus.NO_CHARGE);
        }
    }
	
	/**
	 * Example: with charge-only on and chargePlug 0, the result is false. With chargePlug -1 (no
	 * extra present), the device counts as plugged and the result is true.
	 */
	private boolean isValidCharge() {
		boolean pref_charge_only = PBConfig.getUploadChargeOnlyPref();
		boolean isOnBattery = (chargePlug == 0);
		return !(pref_charge_only && isOnBattery);
	}
	
	private void getBatteryStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the current sticky battery intent; nothing is
		// registered.
		Intent batteryStatus = registerReceiver(null, ifilter);
		if (batteryStatus != null) {
			chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		}
	}

	private boolean checkNetwork() {
        // Example: with wifi-only on, mobile data up and wifi down, network_enabled is false while
        // hasNetwork is true, so the status becomes NO_WIFI. Every false result pauses the service
        // with one of the two statuses.
        boolean hasNetwork = NetworkUtil.isNetworkConnected(this);
        boolean pref_wifi = PBConfig.getUploadWifipref();
		boolean hasWifi = NetworkUtil.isWifiConnected(this);
        boolean network_enabled = (pref_wifi) ? hasWifi : hasNetwork;

        if (network_enabled) {
            // The same guard as in checkCharge. During a reconnect this returns true without
            // resuming, which lets doReconnect go on to the session test.
            if(status != Common.ServiceStatus.RECONNECTING && !status.isError()) {
                resume();
            }
            return true;
        } else {
			if (!hasNetwork) {
				pausePhotoBackup(Common.ServiceStatus.NO_NETWORK);
			} else if (!hasWifi) {
				pausePhotoBackup(Common.ServiceStatus.NO_WIFI);
			}
            return false;
        }
    }

	/**
	 * Removing pending RECONNECT messages keeps only one attempt scheduled. The message just
	 * obtained is not yet queued, so it survives the removal. arg2 carries the attempt count, and
	 * the attempt fires after 2 s.
	 */
	private void startReconnect(int count){
		SynoLog.d(LOG_TAG, "startReconnect");

		updateStatus(Common.ServiceStatus.RECONNECTING);
		Message message = mHandler.obtainMessage(RECONNECT);
		mHandler.removeMessages(RECONNECT);
		message.arg1 = RETRY_DELAY_START;
		message.arg2 = count;
		mHandler.sendMessageDelayed(message, RETRY_DELAY_START);
	}

	private void pause() {
		SynoLog.d(LOG_TAG, "pause");
		isPaused = true;
		taskMgr.pause();
		// Cancels an upload that is in flight. The uploader sees isPaused when doPhotoBackup
		// returns and discards that result.
		ConnectionManager.getInstance().cancelPhotoBackup();
	}

	private void resume(){
		SynoLog.d(LOG_TAG, "resume");
		isPaused = false;
		taskMgr.resume();
		// Wakes an uploader that is waiting either because it was paused or because the queue was
		// empty.
		synchronized (token) {
			token.notify();
		}
	}

	protected void loadJobs(final PBUtils.MediaStoreSource source) {
		// Each call scans on a new thread. updateUploadSourceList returns the paths not yet
		// tracked, and each configured backup folder is scanned and merged into the queue.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Lock lock = addJobLocks.get(source);
				if (!lock.tryLock()) {
					return;
				}
				try {
					SynoLog.d(LOG_TAG, "loadJobs, uri = " + source.getUri());
					Set<String> untrackedPathSet = PBConfig.updateUploadSourceList(source);
					Set<String> targetSet = PBConfig.getBackupFolderSetExternal();
					for(String path: targetSet) {
						List<PBTask> taskList = PBService.this.taskMgr.getUploadJobListForFolder(path, PBService.this, source);
						PBService.this.mergeJob(taskList);
					}
					// Only in this mode are folders outside DCIM that hold files for this source
					// offered through the add-source notification.
					if (PBConfig.getBackupSourceMode() == 3) {
						for (String untrackedPath: untrackedPathSet) {
							if (!PBUtils.isDCIMPath(untrackedPath)) {
								List<PBTask> taskList = PBService.this.taskMgr.getUploadJobListForFolder(untrackedPath, PBService.this, source);
								if (taskList.size() > 0) {
									askToAddNewSource(untrackedPath);
								}
							}
						}
					}
					// Resumes whenever the service is paused. The uploader then re-runs its
					// permission, network and charge checks on its next pass and pauses again if
					// one of them fails.
					if(PBService.this.isPaused){
						resume();
					}
				} catch (SecurityException e) {
					pausePhotoBackup(Common.ServiceStatus.ERROR_NO_STORAGE_PERMISSION);
				} finally {
					lock.unlock();
				}
			}
		}).start();
	}

	/**
	 * Starts two independent scan threads, one for each source.
	 */
	private void loadAllJobs() {
		loadJobs(PBUtils.MediaStoreSource.EXTERNAL_IMAGE);
		loadJobs(PBUtils.MediaStoreSource.EXTERNAL_VIDEO);
	}
	
	private void doReconnect(int delay, final int count) {
		SynoLog.d(LOG_TAG, " doReconnect count " + count);

		// If backup was turned off during the reconnect, the chain ends with STOP. Otherwise the
		// session is tested only when checkNetwork passes.
		boolean backupActivated = PBConfig.getBackupActivatedpref();
		if(!backupActivated) {
			updateStatus(Common.ServiceStatus.STOP);
			return;
		}

		if(checkNetwork()) {
			doLoginAction(delay, count);
		}
	}
	
	private void doLoginAction(int delay, final int count) {

		// Ends the chain and leaves the status at RECONNECTING. Example: the test fails at count
		// 3, startReconnect(4) schedules one more attempt, and that attempt returns here.
		if(count > TEST_COUNT_MAX) {
			return;
		}
		
		// defer builds a new testSession call for each subscription. The call runs on the io
		// scheduler, and its result is handled on the ui scheduler.
		Completable.defer(new Callable<CompletableSource>() {

			@Override
			public CompletableSource call() throws Exception {
				return ConnectionManager.getInstance().testSession(true);
			}
		}).
		subscribeOn(SchedulerProvider.io()).
		observeOn(SchedulerProvider.ui()).
		subscribe(new Action() {
			@Override
			public void run() throws Exception {
				SynoLog.d(LOG_TAG, " session valid ");

				Message message = mHandler.obtainMessage(FINISH);
				mHandler.removeMessages(FINISH);
				mHandler.sendMessage(message);
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				// A failed test schedules the next attempt after 2 s with the count raised by one.
				startReconnect(count + 1);
			}
		});
	}

	/**
	 * Created without a looper, so it binds to the looper of the thread that constructs the
	 * service. Reconnect and finish messages are therefore handled there.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RECONNECT:
					// A pause for another reason since the attempt was scheduled changes the
					// status, and the pending attempt is then dropped.
					if (status == Common.ServiceStatus.RECONNECTING) {
						doReconnect(msg.arg1, msg.arg2);
					}
					break;
				case FINISH:
					// A valid session sets the status back to STARTED and wakes the uploader.
					updateStatus(Common.ServiceStatus.STARTED);
					resume();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Observes the media store and reloads the jobs of its source on changes.
	 * */
	private class MediaObserver extends ContentObserver {
    	/**
    	 * Each observer reuses one instance, so removeCallbacks can cancel it. A burst of changes
    	 * yields a single scan 6 s after the last change.
    	 */
    	private final Runnable mLoadJobsRunnable = new Runnable() {
    		@Override
    		public void run() {
				loadJobs(mSource);
    		}
    	};
    	private final PBUtils.MediaStoreSource mSource;

		public MediaObserver(PBUtils.MediaStoreSource source) {
			super(null);
			mSource = source;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// (1) remove all Runnables and (2) post a new Runnable with a delay
			mObserveMediaChangeHandler.removeCallbacks(mLoadJobsRunnable);
			mObserveMediaChangeHandler.postDelayed(mLoadJobsRunnable, DELAY_LOAD_JOBS_DURATION);
		}
    }

	private class PhotosUploader extends Thread{

		//Constructor
		public PhotosUploader(){
			super(new PhotoUploadRunnable(), "PhotosUploader");
		}
	}


	private class PhotoUploadRunnable implements Runnable{
		
		/**
		 * Reads the modified and added columns from the media store, in that order, and converts
		 * seconds to milliseconds. The added time is used only when the modified time is -1.
		 * Example: modified 100 gives 100000.
		 */
		private long getFileModifiedTimeStamp(String path, PBUtils.MediaStoreSource source) {
			List<String> columns = new ArrayList<>();
			columns.add(MediaStore.Images.ImageColumns.DATE_MODIFIED);
			columns.add(MediaStore.Images.ImageColumns.DATE_ADDED);
			List<String> times = PBUtils.loadDBDataByPath(PBService.this, source, path, columns);
			long mTime = Long.parseLong(times.get(0));
			long aTime = Long.parseLong(times.get(1));
			return mTime != -1 ? mTime * 1000 : aTime * 1000;
		}

		@Override
		public void run() {
			updateStatus(Common.ServiceStatus.STARTED);
			// Runs until the status becomes STOP. While paused, the thread waits on token before
			// touching the queue.
			while(status != Common.ServiceStatus.STOP){

				SynoLog.d(LOG_TAG, "photosUploader run");

				while(isPaused) {
					synchronized (token) {
						try {
							SynoLog.d(LOG_TAG, " isPaused, waiting");
							// Checked again under the lock, so a resume since the loop's check is
							// not missed.
							if (isPaused) {
								token.wait();
							}
						} catch (InterruptedException e) {
							// Only onDestroy interrupts the uploader, after pausing it, so it ends.
							return;
						}
					}
				}

				// The task is only peeked here, so it stays at the head of the queue. Skipped
				// files are removed with poll, and upload outcomes are reported to taskMgr.
				currentTask = taskMgr.peek();
				if(null != currentTask)
					SynoLog.d(LOG_TAG, "Polled: "+ currentTask.getPath());

				// Pausing sets isPaused, so the next pass waits in the paused loop until something
				// resumes the service.
				if(!PermissionUtil.hasPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)){
					pausePhotoBackup(Common.ServiceStatus.ERROR_NO_STORAGE_PERMISSION);
				} else if(currentTask == null) {

					// An interrupt during this wait is ignored. onDestroy sets STOP before it
					// interrupts, so the outer loop still ends.
					updateStatus(Common.ServiceStatus.WAITING);

					synchronized (token) {
						try {
							SynoLog.d(LOG_TAG, " no currentTask, waiting");
							// Checked again under the lock, so tasks merged since the peek are
							// not missed.
							if (taskMgr.peek() == null) {
								token.wait();
							}
						} catch (InterruptedException e) {
							// Do Nothing
						}
					}

				} else {

					boolean backupActivated = PBConfig.getBackupActivatedpref();
					if(!backupActivated) {
						// Turning backup off empties the queue, and STOP ends the loop.
						taskMgr.clear();
						updateStatus(Common.ServiceStatus.STOP);
					} else {
						// PhotoBackup process
						boolean networkEnabled = checkNetwork();
						// checkNetwork has already paused the service with NO_NETWORK or NO_WIFI,
						// so the next pass simply waits.
						if (!networkEnabled) {
							SynoLog.d(LOG_TAG, " no network, pause");
						} else if (!isValidCharge()) {
							SynoLog.d(LOG_TAG, " no charge, pause");
							pausePhotoBackup(Common.ServiceStatus.NO_CHARGE);
						} else {
							String path = currentTask.getPath();
							PBUtils.MediaStoreSource source = currentTask.getSource();
							File file = new File(path);
							if (file.exists()) {
								long modifiedTimeStamp = getFileModifiedTimeStamp(path, source);
								updateStatus(Common.ServiceStatus.UPLOADING);

								// Build the item to upload
								BackupItem item = getUploadItem(path, source, modifiedTimeStamp);

								// getUploadItem returns null when the file stays empty for about a
								// second or vanishes. Such a task is removed rather than retried.
								if (item == null || item.getFileBody().getFileSize() == 0) {
									SynoLog.d(LOG_TAG, "photosUploader remove null job : " + path);
									taskMgr.poll();
								} else {
									boolean isToLoadPhotoOnly = PBConfig.getUploadPhotoOnlyPref();
									boolean isVideo = !source.isImage();
									
									// A read or digest failure stores the marker "FILE_DELETED".
									// That marker is never looked up in the backup records, so
									// such a file is never treated as a duplicate.
									String MD5;
									try {
										MD5 = PBUtils.readFileMD5(new File(path), true);
									} catch (IOException | NoSuchAlgorithmException e) {
										MD5 = "FILE_DELETED";
										e.printStackTrace();
									}
									
									// Videos are skipped when photo-only is set. They are still
									// recorded with their MD5 before being polled, and continue
									// skips the rest of the pass.
									if (isToLoadPhotoOnly && isVideo) {
										SynoLog.d(LOG_TAG, "The option to upload only photos is set " +
												"and the file " + path + " is not a photo");
										// update database
										updateLastUploadTimeStamp(currentTask, MD5);
										// remove this task from taskList
										taskMgr.poll();
										continue;
									}
									// Do upload
									if (!isPaused) {
										int result;
										// An MD5 already in the backup records gives result 6
										// without any upload. DCIM files go to "DCIM", and other
										// files go to a folder named after their parent folder.
										if (! "FILE_DELETED".equals(MD5) && BackupRecordsUtil.getInstance().queryMD5Exist(MD5)) {
											result = 6;
										} else if (PBUtils.isDCIMPath(path)) {
											result = ConnectionManager.getInstance().doPhotoBackup("DCIM", item);
										} else {
											// upload to sub folder, if the source folder is not "DCIM"
											result = ConnectionManager.getInstance().doPhotoBackup(PBUtils.getFolderNameOfFilePath(path), item);
										}

										if (!isPaused) {
											if (currentTask != null) {
												checkUploadResult(result, item, MD5);
											} else {
												SynoLog.w(LOG_TAG, " currentTask is null, can't do checkUploadResult ");
											}
											SynoLog.d(LOG_TAG, "photosUploader result = " + result);
										} else {
											SynoLog.d(LOG_TAG, "photosUploader paused");
										}

										// Cleared so the next pass peeks the queue again.
										currentTask = null;
									}
								}
							} else {
								// A file deleted after it was queued leaves the queue.
								taskMgr.poll();
							}
						}
					}
				}
			}
		}
		
		/**
		 * 0 reports the task done, records it and stores its local path against the image id.
		 * Every non-zero result is remembered as the last failed path and resets the progress for
		 * listeners.
		 */
		private void checkUploadResult(int result, BackupItem item, String MD5){
			SynoLog.d(LOG_TAG, " checkUploadResult result = " + result);
			if (result == 0) {
				taskMgr.hasDoneUpload(currentTask, 0);
				updateLastUploadTimeStamp(currentTask, MD5);

				//add the file path to database
				ImageModel.getInstance().addLocalPath(item.getImageId(), currentTask.getPath(), getFileModifiedTimeStamp(currentTask.getPath(), currentTask.getSource()));

				// While in foreground, update the diff every PERIOD_UPDATE_DIFF uploaded files
				taskCount++;
				if (App.getInstance().isForeground() && taskCount >= PERIOD_UPDATE_DIFF) {
					taskCount = 0;
					ImageModel.getInstance().updateDiff(ConnectionManager.DiffTarget.ITEM_ONLY, false, null);
				}
				lastFailedTaskPath = null;
			} else {
				lastFailedTaskPath = currentTask.getPath();
				// 6 is handled like a success, without the path or diff updates. 2 starts a
				// reconnect chain at count 1 unless already paused. 1, 3, 4, 5 and 7 pause with a
				// matching status. Any other code changes nothing but the notifications below.
				if (result == 6) {
					taskMgr.hasDoneUpload(currentTask, 6);
					updateLastUploadTimeStamp(currentTask, MD5);
				} else if (result == 3) {
					pausePhotoBackup(Common.ServiceStatus.ERROR_BAD_PATH);
				} else if (result == 4) {
					pausePhotoBackup(Common.ServiceStatus.ERROR_NO_PERMISSION);
				} else if (result == 2) {
					if (!isPaused) {
						pause();
						startReconnect(1);
					}
				} else if (result == 1) {
					pausePhotoBackup(Common.ServiceStatus.ERROR_UNKNOWN);
				} else if (result == 5) {
					pausePhotoBackup(Common.ServiceStatus.ERROR_EXCEED_QUOTA);
				} else if (result == 7) {
					pausePhotoBackup(Common.ServiceStatus.ERROR_SUBPATH_NO_PERMISSION);
				}

				Intent intent = new Intent(ACTION_UPDATE_UPLOAD_PROGRESS);
				intent.putExtra("name", "");
				intent.putExtra("position", 0);
				sendBroadcast(intent);
				EventBus.getDefault().post(PBServiceEvent.upadateProgress(0));
				EventBus.getDefault().post(PBServiceEvent.upadateStatus());
			}
		}
		
		/**
		 * loadATMtime must return three values in the order used here. Long.parseLong throws on
		 * any missing or non-numeric entry.
		 */
		private void updateLastUploadTimeStamp(final PBTask task, String MD5) {
			/* Update last upload time stamp */
			List<String> times = PBUtils.loadATMtime(PBService.this, task.getPath(), task.getSource());
			long aTime = Long.parseLong(times.get(0));
			long tTime = Long.parseLong(times.get(1));
			long mTime = Long.parseLong(times.get(2));
			BackupRecordsUtil.getInstance().addEntry(task.getPath(), aTime, tTime, mTime, MD5, PBUtils.MediaStoreSourceToInt(task.getSource()));
		}
	}

	@Nullable
	private BackupItem getUploadItem(String path, PBUtils.MediaStoreSource source, long modifiedTimeStamp) {
		SynoLog.d(LOG_TAG, "getUploadItem : " + path);

		BackupItem item = null;
		final File file = new File(path);

		if(file.exists()) {
			final Uri uri =  Uri.fromFile(file);
			String suffix = "";
			String filenameNoSuffix = PBUtils.getFileNameNoExtensionFromPath(path);
			int count = 1;
			
			// add delay to the case that some files have 0 size at startup
			long file_size = 0;
			// Waits for files that are still empty. Example: with the size stuck at 0, the check
			// sees count reach 11 on the eleventh read and stops, after 10 sleeps of 100 ms. The
			// loop also ends if the file disappears, and in either case null is returned.
			do {
				file_size = file.length();
				if (file_size != 0 || count > WAIT_FILE_COUNT) {
					break;
				} else {
					count++;
				}
				try {
					Thread.sleep(WAIT_FILE_TIME);
					SynoLog.d(LOG_TAG, "sleep(" + WAIT_FILE_TIME + "), count = " + count);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (file.exists());
			
			if (file_size == 0){
				return null;
			}
			SynoLog.d(LOG_TAG, "get file size = " + file_size);
			
			// The suffix is the text after the last '.' in the path, or empty when the path has
			// none.
			int indexPoint = path.lastIndexOf(".");
			if(indexPoint >= 0){
				suffix = path.substring(indexPoint + 1);
			}

			BackupFileBody fileBody = new BackupFileBody(
					file,
					uri.toString(),
					file_size,
					path,
					new BackupFileBody.OnProgressChange() {
						@Override
						public void onProgressChange(int position) {
							Intent intent = new Intent(ACTION_UPDATE_UPLOAD_PROGRESS);
							intent.putExtra("name", file.getPath());
							intent.putExtra("position", position);
							sendBroadcast(intent);
							EventBus.getDefault().post(PBServiceEvent.upadateProgress(position));
							progress = position;
						}
					});
			item = new BackupItem(fileBody, filenameNoSuffix, suffix);
		}
		
		return item;
	}

	/**
	 * Counts successful uploads since the last diff refresh. It is reset only by
	 * checkUploadResult.
	 */
	private int taskCount = 0;
	private static int PERIOD_UPDATE_DIFF = 10;
	private static final int WAIT_FILE_TIME = 100;
	private static final int WAIT_FILE_COUNT = 10;


	/**
	 * Called on binder threads. startUpload restarts the uploader thread the same way
	 * onStartCommand does, then scans and re-checks network and charging.
	 */
	private final IPBService.Stub mBinder = new IPBService.Stub() {

		public void startUpload() throws RemoteException {
			SynoLog.d(LOG_TAG, " startUpload");
			if(photosUploader == null){
				photosUploader = new PhotosUploader();
			}
			if (photosUploader.getState().equals(Thread.State.NEW)) {
				photosUploader.start();
			}
			if (photosUploader.getState().equals(Thread.State.TERMINATED)) {
				photosUploader = new PhotosUploader();
				photosUploader.start();
			}

			loadAllJobs();
			checkNetwork();
			PBService.this.checkCharge();
		}

		public void resume() throws RemoteException {
			PBService.this.resume();
		}

		public String getServiceStatusName() throws RemoteException {
			return status.name();
		}

		public String getStatusDescription() throws RemoteException {
			// The stored extra message replaces the status string only for ERROR_LOGIN_FAILED, and
			// only when that message is not empty.
			if (status == Common.ServiceStatus.ERROR_LOGIN_FAILED && !TextUtils.isEmpty(extraFailMsg)) {
				return extraFailMsg;
			} else {
				return getString(status.getStringId());
			}
		}
	
		public String getStatusSubError() throws RemoteException {
			return subError;
		}

		public int getUploadProgress() throws RemoteException {
			// Returns 0 outside UPLOADING, so a stale position from a finished or failed upload is
			// never reported.
			return status == Common.ServiceStatus.UPLOADING ? progress : 0;
		}

		public void checkWifiPref() throws RemoteException {
			checkNetwork();
		}
		
		public void checkCharge() throws RemoteException {
			PBService.this.checkCharge();
		}

		public boolean isError() { return status.isError(); }
		public boolean isPathError() { return status.isPathError(); }
		public boolean isPaused() { return isPaused; }
		public boolean isStatusNoWifi() { return status.isStatusNoWifi(); }
		public boolean isStatusNoNetwork() { return status.isStatusNoNetwork(); }
		public boolean isStatusNoCharge() { return status.isStatusNoCharge(); }
		public boolean hasStoragePermissionError() { return status.hasStoragePermissionError(); }
	};

	private void pausePhotoBackup(Common.ServiceStatus newStatus) {
		pausePhotoBackup(newStatus, "");
	}

	/**
	 * An empty message clears any earlier one. The pause happens before the status update, so
	 * listeners notified of the new status already see isPaused as true.
	 */
	private void pausePhotoBackup(Common.ServiceStatus newStatus, String extraMessage) {
		if (TextUtils.isEmpty(extraMessage)) {
			extraFailMsg = "";
		} else {
			extraFailMsg = extraMessage;
		}
		pause();
		updateStatus(newStatus);
	}

	private void askToAddNewSource(String path) {
		// Both pending intents use request code 0 but carry different actions, so they stay
		// distinct. FLAG_UPDATE_CURRENT puts the latest path into their extras.
		Intent ignoreIntent = new Intent(this, PBService.class);
		ignoreIntent.setAction(ACTION_IGNORE_SOURCE);
		ignoreIntent.putExtra(INTENT_KEY_FOLDER_PATH, path);
		PendingIntent piIgnoreSource = PendingIntent.getService(this, 0, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent addIntent = new Intent(this, PBService.class);
		addIntent.setAction(ACTION_ADD_SOURCE);
		addIntent.putExtra(INTENT_KEY_FOLDER_PATH, path);
		PendingIntent piAddSource = PendingIntent.getService(this, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String folderName = PBUtils.getFolderNameOfFolderPath(path);
		String bigText = getString(R.string.str_ask_to_add_source);
		// The "{0}" placeholder in the localized text is replaced with the folder's name.
		bigText = bigText.replace("{0}", folderName);
		NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notification_icon)
				.setColor(getResources().getColor(R.color.primary_color))
				.setContentTitle(getString(R.string.str_photo_backup))
				.setContentText(getString(R.string.str_found_new_source))
				.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
						.bigText(bigText))
				.addAction(R.drawable.bt_no, getString(R.string.str_no), piIgnoreSource)
				.addAction(R.drawable.bt_yes, getString(R.string.str_yes), piAddSource);
		// A fixed id of 0 means each new prompt replaces the previous one, and onStartCommand
		// cancels this id when either button is pressed.
		mNotiMgr.notify(0, builder.build());
	}

}
