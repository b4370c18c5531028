/*
 * Binds the views of a photo backup status screen to fields of a PBStatusActivity, routes their
 * clicks and check changes to its handler methods, and undoes all of it on unbind. The constructor
 * looks up each id under one root view, stores the view on the target, and attaches listeners that
 * call back into the target. The binder keeps its own reference to each view that got a listener,
 * so that unbind can detach those listeners later. unbind works once per instance; a second call
 * throws.
 */
package com.zalvono.moments.photobackup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.moments.R;

public class PBStatusActivity_ViewBinding implements Unbinder {
    /**
     * Activity whose fields are filled and whose handlers are called; unbind sets it to null,
     * which is how a repeated unbind is detected.
     */
    private PBStatusActivity target;
    /**
     * These twelve fields hold only the views that received a listener, so unbind can remove it;
     * views bound only to activity fields are not kept here.
     */
    private View cbUploadOnlyWifiView;
    private View cbUploadOnlyPhotoView;
    private View cbUploadOnlyChargeView;
    private View photoBackupEnableView;
    private View photoBackupDisableView;
    private View chooseFolderLayoutView;
    private View releaseSpaceLayoutView;
    private View backupStatusDescriptionView;
    private View uploadOnlyWifiView;
    private View uploadOnlyPhotoView;
    private View uploadOnlyChargeView;
    private View backupWithDuplicateFileLayoutView;

    @UiThread
    public PBStatusActivity_ViewBinding(PBStatusActivity target) {
        // Uses the window's decor view as the root, so ids are searched across the whole window;
        // the activity's content must already be set, or the required lookups below find nothing
        // and fail.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PBStatusActivity_ViewBinding(final PBStatusActivity target, View source) {
        // Stored before any lookup so that unbind can later reach the same activity.
        this.target = target;

        // Reused as a scratch holder for each lookup below.
        View view;
        // The description string only names the field in the error raised when the id is absent;
        // mEmptyView and mActivatedView are taken as plain View with no type check.
        view = Utils.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
        target.mEmptyView = view;
        view = Utils.findRequiredView(source, R.id.activated_view, "field 'mActivatedView'");
        target.mActivatedView = view;
        // The typed lookup also checks the view's class, so a layout that puts a different widget
        // under this id fails here instead of at first use.
        target.ivBackupImage = Utils.findRequiredViewAsType(source, R.id.iv_uploading_photo, "field 'ivBackupImage'", ImageView.class);
        target.ivUploadStatusIcon = Utils.findRequiredViewAsType(source, R.id.iv_upload_status_icon, "field 'ivUploadStatusIcon'", ImageView.class);
        target.pbFileProgress = Utils.findRequiredViewAsType(source, R.id.pb_file_progress, "field 'pbFileProgress'", ProgressBar.class);
        target.tvUploadStatus = Utils.findRequiredViewAsType(source, R.id.tv_upload_status, "field 'tvUploadStatus'", TextView.class);
        target.tvStrBackupProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvStrBackupProgress'", TextView.class);
        target.ivBackupError = Utils.findRequiredViewAsType(source, R.id.iv_backup_error, "field 'ivBackupError'", ImageView.class);
        target.tvSrcText = Utils.findRequiredViewAsType(source, R.id.src_config, "field 'tvSrcText'", TextView.class);
        // The checkbox is found once as a plain View, cast for the field, and the same object is
        // kept for unbind, so the field and the listener always refer to one view.
        view = Utils.findRequiredView(source, R.id.cb_upload_only_wifi, "field 'cbIsOnlyWifi' and method 'onCheckedChangedUploadOnlyWifi'");
        target.cbIsOnlyWifi = Utils.castView(view, R.id.cb_upload_only_wifi, "field 'cbIsOnlyWifi'", CheckBox.class);
        cbUploadOnlyWifiView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton p0, boolean p1) {
                        target.onCheckedChangedUploadOnlyWifi(p1);
                    }
                });
        // Same pattern as the wifi checkbox: field, kept reference and check-change listener all
        // share one lookup.
        view = Utils.findRequiredView(source, R.id.cb_upload_only_photo, "field 'cbIsOnlyPhoto' and method 'onCheckedChangedUploadOnlyPhoto'");
        target.cbIsOnlyPhoto = Utils.castView(view, R.id.cb_upload_only_photo, "field 'cbIsOnlyPhoto'", CheckBox.class);
        cbUploadOnlyPhotoView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton p0, boolean p1) {
                        target.onCheckedChangedUploadOnlyPhoto(p1);
                    }
                });
        // Same pattern again, forwarding the charge checkbox state to
        // onCheckedChangedUploadOnlyCharge.
        view = Utils.findRequiredView(source, R.id.cb_upload_only_charge, "field 'cbIsOnlyCharge' and method 'onCheckedChangedUploadOnlyCharge'");
        target.cbIsOnlyCharge = Utils.castView(view, R.id.cb_upload_only_charge, "field 'cbIsOnlyCharge'", CheckBox.class);
        cbUploadOnlyChargeView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton p0, boolean p1) {
                        target.onCheckedChangedUploadOnlyCharge(p1);
                    }
                });
        // Bound as a field only; no listener is attached to this id.
        target.tvDuplicateFile = Utils.findRequiredViewAsType(source, R.id.tv_upload_with_duplicate_file, "field 'tvDuplicateFile'", TextView.class);
        view = Utils.findRequiredView(source, R.id.photo_backup_enable, "method 'onClickEnablePhotoBackup'");
        photoBackupEnableView = view;
        // The debouncing listener ignores a click that arrives before the previous debounced click
        // has been handled, so a fast double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickEnablePhotoBackup();
            }
        });
        view = Utils.findRequiredView(source, R.id.photo_backup_disable, "method 'onClickDisablePhotoBackup'");
        photoBackupDisableView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDisablePhotoBackup();
            }
        });
        // Each of these click targets is a separate id from the checkboxes, so a tap on the row
        // and a toggle of the checkbox reach different handler methods.
        view = Utils.findRequiredView(source, R.id.choose_folder_layout, "method 'onClickChangeSrc'");
        chooseFolderLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickChangeSrc();
            }
        });
        view = Utils.findRequiredView(source, R.id.release_space_layout, "method 'onClickReleaseSpace'");
        releaseSpaceLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickReleaseSpace();
            }
        });
        view = Utils.findRequiredView(source, R.id.backup_status_description, "method 'onStatDescAreaClicked'");
        backupStatusDescriptionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onStatDescAreaClicked();
            }
        });
        // The row at upload_only_wifi has its own click handler, separate from
        // onCheckedChangedUploadOnlyWifi on the checkbox; note the handler name's capitalisation
        // must match the activity's method exactly.
        view = Utils.findRequiredView(source, R.id.upload_only_wifi, "method 'onCLickUploadOnlyWifi'");
        uploadOnlyWifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCLickUploadOnlyWifi();
            }
        });
        view = Utils.findRequiredView(source, R.id.upload_only_photo, "method 'onCLickUploadOnlyPhoto'");
        uploadOnlyPhotoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCLickUploadOnlyPhoto();
            }
        });
        view = Utils.findRequiredView(source, R.id.upload_only_charge, "method 'onCLickUploadOnlyCharge'");
        uploadOnlyChargeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCLickUploadOnlyCharge();
            }
        });
        // Last binding; a missing id anywhere above stops construction before this point, leaving
        // earlier listeners attached.
        view = Utils.findRequiredView(source, R.id.backup_with_duplicate_file_layout, "method 'onClickDuplicateRule'");
        backupWithDuplicateFileLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDuplicateRule();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PBStatusActivity target = this.target;
        // Guards against a second unbind, since the target reference is the only record of the
        // bound state.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before any teardown so the binder no longer holds the activity even if a later
        // step throws.
        this.target = null;

        // Nulls every view field on the activity so it stops holding views after unbind; then each
        // kept view has its listener removed before its reference is dropped, since the listeners
        // capture the activity.
        target.mEmptyView = null;
        target.mActivatedView = null;
        target.ivBackupImage = null;
        target.ivUploadStatusIcon = null;
        target.pbFileProgress = null;
        target.tvUploadStatus = null;
        target.tvStrBackupProgress = null;
        target.ivBackupError = null;
        target.tvSrcText = null;
        target.cbIsOnlyWifi = null;
        target.cbIsOnlyPhoto = null;
        target.cbIsOnlyCharge = null;
        target.tvDuplicateFile = null;

        ((CompoundButton) cbUploadOnlyWifiView).setOnCheckedChangeListener(null);
        cbUploadOnlyWifiView = null;
        ((CompoundButton) cbUploadOnlyPhotoView).setOnCheckedChangeListener(null);
        cbUploadOnlyPhotoView = null;
        ((CompoundButton) cbUploadOnlyChargeView).setOnCheckedChangeListener(null);
        cbUploadOnlyChargeView = null;
        // Click listeners are removed by passing null, which replaces the debouncing listener set
        // in the constructor.
        photoBackupEnableView.setOnClickListener(null);
        photoBackupEnableView = null;
        photoBackupDisableView.setOnClickListener(null);
        photoBackupDisableView = null;
        chooseFolderLayoutView.setOnClickListener(null);
        chooseFolderLayoutView = null;
        releaseSpaceLayoutView.setOnClickListener(null);
        releaseSpaceLayoutView = null;
        backupStatusDescriptionView.setOnClickListener(null);
        backupStatusDescriptionView = null;
        uploadOnlyWifiView.setOnClickListener(null);
        uploadOnlyWifiView = null;
        uploadOnlyPhotoView.setOnClickListener(null);
        uploadOnlyPhotoView = null;
        uploadOnlyChargeView.setOnClickListener(null);
        uploadOnlyChargeView = null;
        // Final teardown step; after this the binder holds no views and no target.
        backupWithDuplicateFileLayoutView.setOnClickListener(null);
        backupWithDuplicateFileLayoutView = null;
    }
}
