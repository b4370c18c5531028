/*
 * Schedules the backup service to be started every fifteen minutes through the alarm manager,
 * timed from boot and inexact, and replaces any alarm set by an earlier call.
 */
package com.zalvono.moments.photobackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalvono.moments.App;

/**
 * An alarm that starts the backup service again, so that backup goes on after the system stops
 * the service.
 */
public class PBServiceAlarm {
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static void resetServiceAlarm() {
        Context context = App.getContext();
        // The same request code and intent produce an equal PendingIntent on each call, so the
        // cancel below removes the earlier alarm; newer Android requires a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, PBService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME does not wake a sleeping device; the first start comes one interval
        // from now.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL, pendingIntent);
    }
}
