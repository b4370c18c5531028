/*
 * Builds and shows the app's alert dialogs. Most methods load strings from resources, create a
 * SimpleAlertDialog through its factory with the caller's dialog id, and show it with
 * showIfNotShowing on the activity's fragment manager. showErrorDialog and
 * showConfirmDialogAndExecute instead build an AppCompat AlertDialog directly from a Context. None
 * of them keeps a reference to the dialog after showing it.
 */
package com.zalvono.moments.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.zalvono.moments.R;
import com.zalvono.moments.network.ExceptionInterpreter;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

public class DialogHelper {

    public static void showAlbumNameDialog(final Activity activity, String title, String message, String editItemLabel, int dialogId) {
        // Title, message and field label are passed through unchanged; only the two button labels
        // are loaded here.
        SimpleAlertDialog dialog = SimpleAlertDialog.createInputDialog(dialogId, title, message, editItemLabel, 50, activity.getString(R.string.ok), activity.getString(R.string.cancel));
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showErrorDialog(final Context context, @StringRes final int titleStr, final Exception e, DialogInterface.OnClickListener positiveListener) {
        // The title comes from a resource id and the message from ExceptionInterpreter. The
        // dialog's only button is the positive one, which calls positiveListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStr);
        String errorMsg = ExceptionInterpreter.interpretException(context, e);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        builder.create().show();
    }

    @Deprecated
    public static void showConfirmDialogAndExecute(Context context, String title, String message,
                                                   @StringRes int positiveButtonText, @StringRes int negativeButtonText,
                                                   Callable<? extends CompletableSource> callable, Action onSuccess, Consumer<? super Throwable> onError) {
        // Nothing runs until the positive button is pressed, because Completable.defer calls the
        // callable only on subscription. The work runs on the io scheduler, and onSuccess or
        // onError is delivered on the ui scheduler. The negative button gets a null listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, (dialog, whichButton) -> {
                    Completable.defer(callable)
                            .subscribeOn(SchedulerProvider.io())
                            .observeOn(SchedulerProvider.ui())
                            .subscribe(onSuccess, onError);
                })
                .setNegativeButton(negativeButtonText, null)
                .create().show();
    }

    public static void showDiffOutOfSyncDialog(Activity activity, int dialogID) {
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(dialogID, 0, activity.getString(R.string.str_alert), activity.getString(R.string.session_expired_login_again),
                activity.getString(R.string.str_ok), null,
                false);
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showNoPermissionDialog(Activity activity, int dialogID) {
        // The message resource is a format string whose placeholder String.format fills with the
        // app name.
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(dialogID, 0, activity.getString(R.string.str_alert), String.format(activity.getString(R.string.str_error_no_storage_permission), activity.getString(R.string.app_name)),
                activity.getString(R.string.str_ok), null,
                false);
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showEnableStoragePermissionInSettingsDialog(Activity activity, int dialogID) {
        // Both {0} and {1} in the resource text are replaced literally with the app name, so no
        // format specifiers are parsed.
        String description = activity.getString(R.string.str_error_turnon_location_service);
        final String appCamera = activity.getString(R.string.app_name);
        description = description.replace("{0}", appCamera).replace("{1}", appCamera);
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(dialogID, 0, activity.getString(R.string.permission_denied), description,
                activity.getString(R.string.ok), null,
                false);
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showEditLiveWarningDialog(Activity activity, int dialogID) {
        // Unlike the single-button notices, this one passes both a proceed label and a cancel
        // label.
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(dialogID, 0,
                activity.getString(R.string.edit_live_warning_title),
                activity.getString(R.string.edit_live_warning),
                activity.getString(R.string.str_proceed), activity.getString(R.string.str_cancel),
                false);
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showEditLiveRemindDialog(Activity activity, int dialogID) {
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(dialogID, 0,
                activity.getString(R.string.edit_live_reminding_title),
                activity.getString(R.string.edit_live_reminding),
                activity.getString(R.string.str_got_it), null,
                false);
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showGrantPermissionDialog(Activity activity, int dialogID, boolean isLocal) {
        // isLocal selects which message resource is shown; this is the only factory call here that
        // passes true as its last argument.
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(dialogID, 0,
                activity.getString(R.string.str_start_free_up_space),
                activity.getString(isLocal ? R.string.str_grant_permission_local : R.string.str_grant_permission_sdcard),
                activity.getString(R.string.str_got_it), activity.getString(R.string.str_cancel),
                true);
        dialog.showIfNotShowing(activity.getFragmentManager());
    }

    public static void showNaviToDownloadKailashDialog(Activity activity, int dialogId) {
        // Both button labels come from resources; as with the other factory calls, no click
        // handler is attached in this method.
        SimpleAlertDialog dialog = SimpleAlertDialog.createPositiveNegativeDialog(dialogId,
                0,
                activity.getString(R.string.str_migrated_to_photos_title),
                activity.getString(R.string.str_migrated_to_photos_desc),
                activity.getString(R.string.str_go_to_store), activity.getString(R.string.str_not_now),
                false);
        dialog.showIfNotShowing(activity.getFragmentManager());
    }
}
