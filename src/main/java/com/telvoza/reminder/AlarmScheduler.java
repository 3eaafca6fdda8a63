package com.telvoza.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.telvoza.receivers.DRBroadcastReceivers;

/**
 * Keeps one pending broadcast alarm for the whole process; the static intent is the handle that
 * cancelAlarm uses, looked up again after a process restart.
 */
public class AlarmScheduler {
    public static PendingIntent alarmIntent;
    public static AlarmManager alarmManager;
    public static void scheduleAlarm(Context context, long time) {
        // Time is on the elapsedRealtime clock, so the logged value is whole minutes left, e.g.
        // 90000 ms ahead logs 1.
        RewardManager.getInstance().logMessage(context,"DRAlarmService", "minutes to fire notification" + ((time - SystemClock.elapsedRealtime()) / 60000L));
        final Intent intent = new Intent(context, DRBroadcastReceivers.class);
        intent.setAction(context.getApplicationContext().getPackageName() + "opali_notifikaciju");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));

        // From API 19 plain set may be batched and delayed, so setExact keeps the firing time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, alarmIntent);
        else
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, alarmIntent);
    }

    public static void cancelAlarm(Context context, String logString) {
        RewardManager.getInstance().logMessage(context, "DRAlarmService", "Stopirana akcija  " + logString);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A restarted process no longer holds the last scheduleAlarm's PendingIntent, so the
        // matching one is looked up; it is null when no such alarm is pending.
        if (alarmIntent == null) {
            final Intent intent = new Intent(context, DRBroadcastReceivers.class);
            intent.setAction(context.getApplicationContext().getPackageName() + "opali_notifikaciju");
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        }
        if(alarmIntent != null)
            alarmManager.cancel(alarmIntent);

        alarmManager = null;
        alarmIntent = null;
    }
}
