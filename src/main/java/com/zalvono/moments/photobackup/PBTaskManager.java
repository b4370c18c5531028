package com.zalvono.moments.photobackup;

import android.content.Context;
import android.provider.MediaStore;

import com.zalvono.moments.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The queue of files to back up.
 */
public class PBTaskManager {
    private static PBTaskManager sInstance;

    private final Context mContext;
    private final LinkedList<PBTask> mTasks = new LinkedList<>();
    private Common.ServiceStatus mStatus = Common.ServiceStatus.STOP;
    private boolean mIsPaused = false;

    private PBTaskManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PBTaskManager getInstance(Context context) {
        // one a run of the app: a new application (as the host makes for each run) gets a new one
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PBTaskManager(context);
        }
        return sInstance;
    }

    /**
     * Adds the tasks not queued yet.
     *
     * @return how many were added
     */
    public synchronized int mergeJob(List<PBTask> tasks) {
        int added = 0;
        for (PBTask task : tasks) {
            if (!mTasks.contains(task)) {
                mTasks.add(task);
                added++;
            }
        }
        return added;
    }

    public synchronized PBTask peek() {
        return mTasks.peek();
    }

    public synchronized PBTask poll() {
        return mTasks.poll();
    }

    /**
     * The task is done, uploaded (0) or known already (6): it leaves the queue.
     */
    public synchronized void hasDoneUpload(PBTask task, int result) {
        mTasks.remove(task);
    }

    public synchronized void clear() {
        mTasks.clear();
    }

    public synchronized void pause() {
        mIsPaused = true;
    }

    public synchronized void resume() {
        mIsPaused = false;
    }

    public synchronized void updateStatus(Common.ServiceStatus status) {
        mStatus = status;
    }

    /**
     * The media store files of the source that lie directly in the folder and that the backup
     * records don't hold.
     */
    public List<PBTask> getUploadJobListForFolder(String folder, Context context, PBUtils.MediaStoreSource source) {
        List<PBTask> tasks = new ArrayList<>();
        for (String path : PBUtils.loadPaths(context, source, MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[]{folder + "/%"})) {
            if (folder.equals(new File(path).getParent())
                    && !BackupRecordsUtil.getInstance().queryPathExist(path)) {
                tasks.add(new PBTask(path, source));
            }
        }
        return tasks;
    }
}
