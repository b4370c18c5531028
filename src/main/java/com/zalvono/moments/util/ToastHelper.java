/*
 * Shows short toasts: one for a failure, with text produced by ExceptionInterpreter, and one
 * reporting how many items stopped being shared.
 */
package com.zalvono.moments.util;

import android.content.Context;
import android.widget.Toast;

import com.zalvono.moments.App;
import com.zalvono.moments.R;
import com.zalvono.moments.network.ExceptionInterpreter;

public class ToastHelper {
    public static void ShowErrorToast(Context context, Throwable e) {
        // Skipped while App reports it is not in the foreground, so background failures raise no
        // toast.
        if (App.getInstance().isForeground()) {
            Toast.makeText(context, ExceptionInterpreter.interpretException(context, e),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void ShowStopSharingItems(Context context, int itemCount) {
        // Every "{0}" in the string resource is replaced by the count, so a count of 3 puts "3"
        // there; unlike the error toast, this one has no foreground check.
        String text = context.getString(R.string.str_stopped_sharing_items_toast)
                .replace("{0}", String.valueOf(itemCount));
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
