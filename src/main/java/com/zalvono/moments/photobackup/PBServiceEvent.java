package com.zalvono.moments.photobackup;

/**
 * What the backup service posts on the EventBus for the status screen: a new status, or the
 * progress of the current upload.
 */
public class PBServiceEvent {
    public enum Type {
        STATUS, PROGRESS
    }

    private final Type mType;
    private final int mProgress;

    private PBServiceEvent(Type type, int progress) {
        mType = type;
        mProgress = progress;
    }

    public static PBServiceEvent upadateStatus() {
        return new PBServiceEvent(Type.STATUS, 0);
    }

    public static PBServiceEvent upadateProgress(int progress) {
        return new PBServiceEvent(Type.PROGRESS, progress);
    }

    public Type getType() {
        return mType;
    }

    public int getProgress() {
        return mProgress;
    }
}
