package com.zalvono.moments.photobackup;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvono.moments.App;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The backup settings. A folder is tracked once it is in the backup set or the all-sources set
 * (the folders the user has decided on); camera (DCIM) folders are backed up when first found.
 */
public class PBConfig {
    private static final String PREF_BACKUP_ACTIVATED = "pref_backup_activated";
    private static final String PREF_UPLOAD_WIFI_ONLY = "pref_upload_wifi_only";
    private static final String PREF_UPLOAD_PHOTO_ONLY = "pref_upload_photo_only";
    private static final String PREF_UPLOAD_CHARGE_ONLY = "pref_upload_charge_only";
    private static final String PREF_BACKUP_SOURCE_MODE = "pref_backup_source_mode";
    private static final String PREF_BACKUP_FOLDER_SET_EXTERNAL = "pref_backup_folder_set_external";
    private static final String PREF_BACKUP_CUSTOM_FOLDER_SET_EXTERNAL = "pref_backup_custom_folder_set_external";
    private static final String PREF_ALL_EXTERNAL_SOURCE_SET = "pref_all_external_source_set";

    /**
     * In source mode 3 a folder with media that no set tracks is offered as a new source.
     */
    private static final int DEFAULT_BACKUP_SOURCE_MODE = 3;

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    private static Set<String> getSet(String key) {
        return new HashSet<>(getPreferences().getStringSet(key, new HashSet<String>()));
    }

    private static void setSet(String key, Set<String> set) {
        getPreferences().edit().putStringSet(key, new HashSet<>(set)).apply();
    }

    private static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBackupActivatedpref() {
        return getPreferences().getBoolean(PREF_BACKUP_ACTIVATED, false);
    }

    public static void setBackupActivatedpref(boolean activated) {
        setBoolean(PREF_BACKUP_ACTIVATED, activated);
    }

    public static boolean getUploadWifipref() {
        return getPreferences().getBoolean(PREF_UPLOAD_WIFI_ONLY, false);
    }

    public static void setUploadWifipref(boolean wifiOnly) {
        setBoolean(PREF_UPLOAD_WIFI_ONLY, wifiOnly);
    }

    public static boolean getUploadPhotoOnlyPref() {
        return getPreferences().getBoolean(PREF_UPLOAD_PHOTO_ONLY, false);
    }

    public static void setUploadPhotoOnlyPref(boolean photoOnly) {
        setBoolean(PREF_UPLOAD_PHOTO_ONLY, photoOnly);
    }

    public static boolean getUploadChargeOnlyPref() {
        return getPreferences().getBoolean(PREF_UPLOAD_CHARGE_ONLY, false);
    }

    public static void setUploadChargeOnlyPref(boolean chargeOnly) {
        setBoolean(PREF_UPLOAD_CHARGE_ONLY, chargeOnly);
    }

    public static int getBackupSourceMode() {
        return getPreferences().getInt(PREF_BACKUP_SOURCE_MODE, DEFAULT_BACKUP_SOURCE_MODE);
    }

    public static void setBackupSourceMode(int mode) {
        getPreferences().edit().putInt(PREF_BACKUP_SOURCE_MODE, mode).apply();
    }

    public static Set<String> getBackupFolderSetExternal() {
        return getSet(PREF_BACKUP_FOLDER_SET_EXTERNAL);
    }

    public static void setBackupFolderSetExternal(Set<String> folders) {
        setSet(PREF_BACKUP_FOLDER_SET_EXTERNAL, folders);
    }

    public static Set<String> getBackupCustomFolderSetExternal() {
        return getSet(PREF_BACKUP_CUSTOM_FOLDER_SET_EXTERNAL);
    }

    public static void setBackupCustomFolderSetExternal(Set<String> folders) {
        setSet(PREF_BACKUP_CUSTOM_FOLDER_SET_EXTERNAL, folders);
    }

    public static Set<String> getAllExternalSourceSet() {
        return getSet(PREF_ALL_EXTERNAL_SOURCE_SET);
    }

    public static void setAllExternalSourceSet(Set<String> folders) {
        setSet(PREF_ALL_EXTERNAL_SOURCE_SET, folders);
    }

    /**
     * The folders of the media store that hold files of the source.
     */
    public static Set<String> getMediaStoreFolders(PBUtils.MediaStoreSource source) {
        Set<String> folders = new HashSet<>();
        for (String path : PBUtils.loadPaths(App.getContext(), source, null, null)) {
            folders.add(new File(path).getParent());
        }
        return folders;
    }

    /**
     * Gives the media store folders of the source that no set tracks yet. Those that are camera
     * (DCIM) folders are put in the backup set and so tracked from now on.
     */
    public static synchronized Set<String> updateUploadSourceList(PBUtils.MediaStoreSource source) {
        Set<String> untracked = getMediaStoreFolders(source);
        Set<String> backupFolders = getBackupFolderSetExternal();
        Set<String> allSources = getAllExternalSourceSet();
        untracked.removeAll(backupFolders);
        untracked.removeAll(allSources);

        boolean isCameraFolderFound = false;
        for (String folder : untracked) {
            if (PBUtils.isDCIMPath(folder)) {
                backupFolders.add(folder);
                allSources.add(folder);
                isCameraFolderFound = true;
            }
        }
        // each scan comes here: the settings are written only when a camera folder is new
        if (isCameraFolderFound) {
            setBackupFolderSetExternal(backupFolders);
            setAllExternalSourceSet(allSources);
        }
        return untracked;
    }
}
