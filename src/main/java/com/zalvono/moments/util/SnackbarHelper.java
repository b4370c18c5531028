/*
 * Shows short messages in two ways: directly as a Snackbar on a given view, or by posting a
 * SnackbarEvent on the default EventBus for a subscriber to display. The upload progress snackbar
 * is kept in a static field so the completion message can dismiss it first. showError runs a
 * Throwable through a force-logout check, the NavigateDownloadKailashHelper check and
 * ExceptionInterpreter before showing the text.
 */
package com.zalvono.moments.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zalvono.moments.R;
import com.zalvono.moments.network.ApiException;
import com.zalvono.moments.network.ApiLoginException;
import com.zalvono.moments.network.ExceptionInterpreter;
import com.zalvono.moments.upload.UploadQueueActivity;
import com.zalvono.moments.viewmodel.event.ForceLogoutEvent;
import com.zalvono.moments.viewmodel.event.SnackbarEvent;

import org.greenrobot.eventbus.EventBus;

public class SnackbarHelper {

    /**
     * Passed to Snackbar.make as a custom duration in milliseconds, so 3000 means three seconds.
     */
    private final static int SNACKBAR_UPLOAD_SHOW_TIME = 3000;

    private static Snackbar mUploadSnackbar;

    public static void showUploadItems(final int numItems, final View contentView, final Context context) {
        String uploadingItemsString = null;
        // One item uses the singular text and two or more the formatted plural; a zero or negative
        // count leaves the string null, so nothing is shown.
        if (numItems == 1) {
            uploadingItemsString = context.getString(R.string.toast_uploading_item);
        } else if (numItems > 1) {
            uploadingItemsString = String.format(context.getString(R.string.toast_uploading_items), numItems);
        }

        if (!TextUtils.isEmpty(uploadingItemsString)) {
            String viewStatusString = context.getString(R.string.str_view_status);
            mUploadSnackbar = Snackbar.make(contentView, uploadingItemsString, SNACKBAR_UPLOAD_SHOW_TIME)
                    .setAction(viewStatusString, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the action starts the upload queue screen from the given
                            // context.
                            Intent intent = new Intent(context, UploadQueueActivity.class);
                            context.startActivity(intent);
                        }
                    });
            mUploadSnackbar.show();
        }
    }

    public static void showUploadCompleteItems(final int numItems, final View contentView, final Context context) {
        String uploadedItemsString = null;
        // A count below one shows nothing; otherwise {0} is replaced literally by the count, so 3
        // puts "3" in its place.
        if (numItems >= 1) {
            uploadedItemsString = context.getString(R.string.str_toast_msg_uploaded_items).replace("{0}", String.valueOf(numItems));
        }

        if (!TextUtils.isEmpty(uploadedItemsString)) {
            // Dismisses the progress snackbar if it is visible or still queued, so the completion
            // message does not wait behind it.
            if (mUploadSnackbar != null && mUploadSnackbar.isShownOrQueued()) {
                mUploadSnackbar.dismiss();
            }
            Snackbar.make(contentView, uploadedItemsString, SNACKBAR_UPLOAD_SHOW_TIME).show();
        }
    }

    public static void showSticky(String message) {
        // EventBus keeps one sticky event per class, so this replaces any earlier sticky message
        // until removeSticky clears it.
        EventBus.getDefault().postSticky(new SnackbarEvent(message));
    }

    public static void removeSticky() {
        EventBus.getDefault().removeStickyEvent(SnackbarEvent.class);
    }

    public static void show(String message) {
        // Null or empty messages are dropped rather than posted.
        if (!TextUtils.isEmpty(message)) {
            EventBus.getDefault().post(new SnackbarEvent(message));
        }
    }

    public static void show(Context context, int resid) {
        show(context.getResources().getString(resid));
    }

    public static void show(String message,  View contentView) {
        // Unlike the event-based show, there is no empty check here; the text is limited to two
        // lines and cut off with an ellipsis.
        final Snackbar snackbar = Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT);
        setMaxLines(snackbar, 2);
        snackbar.show();

    }

    private static void setMaxLines(Snackbar snackbar, int maxLines) {
        View view = snackbar.getView();
        // Finds the snackbar's text view by its snackbar_text id in order to change its line
        // limit.
        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setMaxLines(maxLines);
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }

    public static void showError(Context context, Throwable throwable) {
        // The logout event is posted and the message is still shown afterwards; both overloads
        // follow this order.
        if (determineForceLogoutError(throwable))
            EventBus.getDefault().post(new ForceLogoutEvent());

        NavigateDownloadKailashHelper.checkToShowDownloadKailashDialog(throwable);

        String message = ExceptionInterpreter.interpretException(context, throwable);
        show(message);
    }

    public static void showError(Context context, Throwable throwable, View contentView) {
        if (determineForceLogoutError(throwable))
            EventBus.getDefault().post(new ForceLogoutEvent());

        NavigateDownloadKailashHelper.checkToShowDownloadKailashDialog(throwable);

        String message = ExceptionInterpreter.interpretException(context, throwable);
        show(message, contentView);
    }

    private static boolean determineForceLogoutError(Throwable throwable) {
        // ApiLoginException is tested first, so it is judged only by its error code, and only 400
        // forces logout. Other ApiExceptions force logout when they report a no-permission error,
        // and any other Throwable does not.
        if (throwable instanceof ApiLoginException) {
            ApiLoginException loginException = (ApiLoginException) throwable;
            switch (loginException.getErrorCode()) {
                case 400:
                    return true;
            }
        } else if (throwable instanceof ApiException) {
            ApiException apiException = (ApiException) throwable;
            return apiException.isNoPermissionError();
        }
        return false;
    }

    public static void showStopSharingItems(Context context, int numItems) {
        // {0} is replaced with the count with no lower bound, so a count of zero is shown as it
        // is.
        String message = context.getString(R.string.str_stopped_sharing_items_toast).replace("{0}", String.valueOf(numItems));
        show(message);
    }
}
