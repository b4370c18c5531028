/*
 * Locates one connection's file, named by mObjectFileName, inside a connections folder under the
 * app's files directory. Set the name through the constructor, setObjectFileName or
 * setupObjectFileName before calling getConnectionFile or clearConnectionFile, because new File
 * with a null child name throws NullPointerException.
 */
package com.zalvono.sylib.syapi.webapi.net;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Locates the file that stores the connection information
 */
public class ConnectionDataStore {

    private String mObjectFileName;
    private Context mContext;

    public ConnectionDataStore(Context context) {
        this.mContext = context;
    }

    public ConnectionDataStore(Context context, String objectFileName) {
        this.mContext = context;
        this.setObjectFileName(objectFileName);
    }

    protected Context getContext() {
        return this.mContext;
    }

    public String getObjectFileName() {
        return this.mObjectFileName;
    }

    public void setObjectFileName(String objectFileName) {
        this.mObjectFileName = objectFileName;
    }

    public void setupObjectFileName() {
        // A random UUID string gives each connection its own file name.
        UUID uuid = UUID.randomUUID();
        String objectFileName = uuid.toString();
        setObjectFileName(objectFileName);
    }

    protected File getConnectionsDir() {
        File filesDir = getContext().getFilesDir();
        File connectionsDir = new File(filesDir, "connections");
        // The folder is created on first use, and later calls find it and skip mkdir.
        if (!connectionsDir.exists()) {
            connectionsDir.mkdir();
        }

        return connectionsDir;
    }

    public void clearConnectionFile() {
        // The boolean from delete is ignored, so clearing when no file exists does nothing.
        getConnectionFile().delete();
    }

    public File getConnectionFile() {
        return new File(getConnectionsDir(), this.mObjectFileName);
    }

}
