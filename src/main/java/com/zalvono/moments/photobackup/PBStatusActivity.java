/*
 * Shows and controls the backup service from stored settings and, while bound, from the service
 * itself. Backup on or off is kept in PBConfig; the screen binds only while started and backup is
 * on, and until the binding connects it shows status from preferences alone. Status is refreshed
 * on connect, on an ACTION_UPDATE_STATUS broadcast and on STATUS EventBus events, while PROGRESS
 * events update only the bar and text. The folder dialog, the free-space job and the error area
 * act on PBConfig, the image model or the service.
 */
package com.zalvono.moments.photobackup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvono.moments.R;
import com.zalvono.moments.model.ImageModel;
import com.zalvono.moments.network.ConnectionManager;
import com.zalvono.moments.network.vo.ItemListVo;
import com.zalvono.moments.util.DateUtilities;
import com.zalvono.moments.util.SchedulerProvider;
import com.zalvono.moments.util.SynoLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * The backup status screen: turns backup on and off, shows the service's status and progress, and
 * holds the backup settings.
 */
public class PBStatusActivity extends Activity {
    private static final String LOG_TAG = PBStatusActivity.class.getSimpleName();
    /**
     * Must match the code checked in onRequestPermissionsResult, or a granted permission will not
     * resume the service.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;

    View mEmptyView;
    View mActivatedView;
    ImageView ivBackupImage;
    ImageView ivUploadStatusIcon;
    ProgressBar pbFileProgress;
    TextView tvUploadStatus;
    TextView tvStrBackupProgress;
    ImageView ivBackupError;
    TextView tvSrcText;
    CheckBox cbIsOnlyWifi;
    CheckBox cbIsOnlyPhoto;
    CheckBox cbIsOnlyCharge;
    TextView tvDuplicateFile;

    private Unbinder mUnbinder;
    private IPBService mService;
    /**
     * True only after bindService returned true; unbindService is called only then, since
     * unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean mIsBound = false;

    /**
     * Arrives on the main thread some time after bindService; until then mService stays null and
     * updateStatus takes its no-service path.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IPBService.Stub.asInterface(binder);
            updateStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; clearing mService sends later calls
            // down the no-service path instead of to a dead binder.
            mService = null;
        }
    };

    /**
     * Lives only between onStart and onStop, which register and unregister it.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pb_status);
        mUnbinder = ButterKnife.bind(this);

        cbIsOnlyWifi.setChecked(PBConfig.getUploadWifipref());
        cbIsOnlyPhoto.setChecked(PBConfig.getUploadPhotoOnlyPref());
        cbIsOnlyCharge.setChecked(PBConfig.getUploadChargeOnlyPref());
        tvDuplicateFile.setText(R.string.str_duplicate_rule);
        updateView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        registerReceiver(mStatusReceiver, new IntentFilter(PBService.ACTION_UPDATE_STATUS));
        // Binds only when backup is on, because BIND_AUTO_CREATE would otherwise create a service
        // the user has turned off just by opening this screen.
        if (PBConfig.getBackupActivatedpref()) {
            bindPBService();
        }
        updateView();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mStatusReceiver);
        // Also clears mService, so nothing calls the service while the screen is stopped.
        unbindPBService();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mUnbinder.unbind();
        super.onDestroy();
    }

    private void bindPBService() {
        if (!mIsBound) {
            // bindService returns false when the service cannot be bound; mIsBound keeps that, so
            // onStop does not unbind it.
            mIsBound = bindService(new Intent(this, PBService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindPBService() {
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
        // Cleared even when not bound, so no stale binder remains after backup is turned off.
        mService = null;
    }

    /**
     * MAIN delivery puts the event on the UI thread whatever thread posted it, so views can be
     * changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPBServiceEvent(PBServiceEvent event) {
        if (event.getType() == PBServiceEvent.Type.PROGRESS) {
            pbFileProgress.setProgress(event.getProgress());
            tvStrBackupProgress.setText(getString(R.string.str_uploading_progress, event.getProgress()));
        } else {
            updateStatus();
        }
    }

    private void updateView() {
        boolean activated = PBConfig.getBackupActivatedpref();
        mEmptyView.setVisibility(activated ? View.GONE : View.VISIBLE);
        mActivatedView.setVisibility(activated ? View.VISIBLE : View.GONE);
        updateStatus();
    }

    /**
     * Collecting into a TreeSet shows folder names sorted and lists a name once even if two
     * folders share it.
     */
    private void updateStatus() {
        // the service takes new camera folders into the backup set as it finds them
        Set<String> names = new TreeSet<>();
        for (String folder : PBConfig.getBackupFolderSetExternal()) {
            names.add(PBUtils.getFolderNameOfFolderPath(folder));
        }
        tvSrcText.setText(names.isEmpty() ? getString(R.string.str_no_folder) : android.text.TextUtils.join(", ", names));
        long lastUpload = PBUtils.getLastUploadTime();
        // 0 means no upload yet; otherwise the value is read as milliseconds for Date.
        tvStrBackupProgress.setText(lastUpload == 0 ? getString(R.string.str_no_backup_yet)
                : getString(R.string.str_last_backup, DateUtilities.getBriefDateTimeText(new Date(lastUpload))));
        // Without a connection the text comes only from the stored on/off setting, and no error
        // icon is shown.
        if (mService == null) {
            tvUploadStatus.setText(PBConfig.getBackupActivatedpref() ? R.string.status_started : R.string.status_stop);
            ivBackupError.setVisibility(View.GONE);
            return;
        }
        try {
            boolean isError = mService.isError();
            tvUploadStatus.setText(mService.getStatusDescription());
            ivBackupError.setVisibility(isError ? View.VISIBLE : View.GONE);
            ivUploadStatusIcon.setVisibility(isError ? View.GONE : View.VISIBLE);
            int progress = mService.getUploadProgress();
            pbFileProgress.setProgress(progress);
            // At 0 the last-backup text set above is kept instead of "0%".
            if (progress > 0) {
                tvStrBackupProgress.setText(getString(R.string.str_uploading_progress, progress));
            }
        } catch (RemoteException e) {
            SynoLog.e(LOG_TAG, "updateStatus", e);
        }
    }

    void onClickEnablePhotoBackup() {
        PBConfig.setBackupActivatedpref(true);
        // Starting as well as binding keeps the service alive after this screen unbinds in onStop;
        // a service only bound is destroyed with its last unbind.
        startService(new Intent(this, PBService.class));
        bindPBService();
        updateView();
    }

    void onClickDisablePhotoBackup() {
        PBConfig.setBackupActivatedpref(false);
        // Unbinding before stopService matters: a service that is still bound is not destroyed by
        // stopService.
        unbindPBService();
        stopService(new Intent(this, PBService.class));
        updateView();
    }

    void onCheckedChangedUploadOnlyWifi(boolean isChecked) {
        PBConfig.setUploadWifipref(isChecked);
        try {
            if (mService != null) {
                // The pref is saved first, so the service rechecks against the new value; with no
                // connection only the saved pref changes.
                mService.checkWifiPref();
            }
        } catch (RemoteException e) {
            SynoLog.e(LOG_TAG, "checkWifiPref", e);
        }
    }

    void onCheckedChangedUploadOnlyPhoto(boolean isChecked) {
        // The service is not told; the setting takes effect wherever the service next reads it.
        PBConfig.setUploadPhotoOnlyPref(isChecked);
    }

    void onCheckedChangedUploadOnlyCharge(boolean isChecked) {
        PBConfig.setUploadChargeOnlyPref(isChecked);
        try {
            if (mService != null) {
                mService.checkCharge();
            }
        } catch (RemoteException e) {
            SynoLog.e(LOG_TAG, "checkCharge", e);
        }
    }

    void onCLickUploadOnlyWifi() {
        // Clicks on a whole row flip its checkbox.
        cbIsOnlyWifi.toggle();
    }

    void onCLickUploadOnlyPhoto() {
        cbIsOnlyPhoto.toggle();
    }

    void onCLickUploadOnlyCharge() {
        cbIsOnlyCharge.toggle();
    }

    /**
     * Picks, from the folders the media store has, those to back up.
     */
    void onClickChangeSrc() {
        // Image folders come first in sorted order; video-only folders follow in set order. E.g.
        // images in A and C and videos in B and C give A, C, B.
        final List<String> folders = new ArrayList<>(new TreeSet<>(PBConfig.getMediaStoreFolders(PBUtils.MediaStoreSource.EXTERNAL_IMAGE)));
        for (String folder : PBConfig.getMediaStoreFolders(PBUtils.MediaStoreSource.EXTERNAL_VIDEO)) {
            if (!folders.contains(folder)) {
                folders.add(folder);
            }
        }
        Set<String> backupFolders = PBConfig.getBackupFolderSetExternal();
        String[] names = new String[folders.size()];
        // Final so the dialog listeners share it: the choice listener writes each tick and the OK
        // listener reads the final state.
        final boolean[] checked = new boolean[folders.size()];
        for (int i = 0; i < folders.size(); i++) {
            names[i] = PBUtils.getFolderNameOfFolderPath(folders.get(i));
            checked[i] = backupFolders.contains(folders.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_choose_folders)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Set<String> chosen = new HashSet<>();
                        for (int i = 0; i < folders.size(); i++) {
                            if (checked[i]) {
                                chosen.add(folders.get(i));
                            }
                        }
                        // The chosen folders replace both the backup set and the custom set rather
                        // than adding to them.
                        PBConfig.setBackupFolderSetExternal(chosen);
                        PBConfig.setBackupCustomFolderSetExternal(chosen);
                        Set<String> allSources = PBConfig.getAllExternalSourceSet();
                        // Every listed folder, ticked or not, joins the all-sources set, so
                        // updateUploadSourceList no longer treats an unticked camera folder as new
                        // or adds it back on its own.
                        allSources.addAll(folders);
                        PBConfig.setAllExternalSourceSet(allSources);
                        updateView();
                        try {
                            if (mService != null) {
                                // Asks the bound service to upload now with the new folders.
                                mService.startUpload();
                            }
                        } catch (RemoteException e) {
                            SynoLog.e(LOG_TAG, "startUpload", e);
                        }
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }

    /**
     * After a confirmation, deletes the local files whose items the NAS holds.
     */
    void onClickReleaseSpace() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_start_free_up_space)
                .setMessage(R.string.str_free_up_space_desc)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releaseSpace();
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }

    /**
     * Runs on an io thread: updateDiff is called before the item list is read, then each item's
     * local copy is deleted. An item with no local path, or whose delete fails, is not counted, so
     * the count is the number of files actually removed.
     */
    private void releaseSpace() {
        Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() {
                ImageModel imageModel = ImageModel.getInstance();
                imageModel.updateDiff(ConnectionManager.DiffTarget.ITEM_ONLY, true, null);
                int count = 0;
                for (ItemListVo.ItemVo item : imageModel.getItems()) {
                    String path = imageModel.getLocalPath(item.getId());
                    if (path != null && new File(path).delete()) {
                        count++;
                    }
                }
                return count;
            }
        }).subscribeOn(SchedulerProvider.io()).observeOn(SchedulerProvider.ui()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) {
                // Back on the UI thread; "{0}" in the message is replaced by that count.
                Toast.makeText(PBStatusActivity.this, getString(R.string.str_toast_free_up_space_done)
                        .replace("{0}", String.valueOf(count)), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * In an error state, acts on it: asks for the storage permission, or resumes.
     */
    void onStatDescAreaClicked() {
        try {
            // Does nothing while unbound or not in error.
            if (mService == null || !mService.isError()) {
                return;
            }
            // A storage permission error needs the user's grant first; any other error is handled
            // by resuming.
            if (mService.hasStoragePermissionError()) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            } else {
                mService.resume();
            }
        } catch (RemoteException e) {
            SynoLog.e(LOG_TAG, "onStatDescAreaClicked", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, so its length is checked before
        // reading the first entry.
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && mService != null) {
            try {
                mService.resume();
            } catch (RemoteException e) {
                SynoLog.e(LOG_TAG, "resume", e);
            }
        }
    }

    /**
     * Only shows the duplicate-rule explanation; nothing is changed.
     */
    void onClickDuplicateRule() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_duplicate_file)
                .setMessage(R.string.str_duplicate_rule_desc)
                .setPositiveButton(R.string.str_ok, null)
                .show();
    }
}
