/*
 * Keeps a reward countdown going across reboots and fires the reward when its alarm comes due. The
 * deadline is stored against SystemClock.elapsedRealtime, which restarts from zero at boot, so on
 * shutdown the receiver saves the wall-clock time and the remaining milliseconds. On boot it
 * subtracts the time spent off from the remaining time, rebuilds the deadline on the new
 * elapsedRealtime base, restores the alarm and restarts any running timer. The custom alarm action
 * either reschedules an alarm that fired early or makes the reward available. All state lives in
 * shared preferences reached through RewardManager.
 */
package com.telvoza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telvoza.reminder.AlarmScheduler;
import com.telvoza.reminder.RewardManager;

import java.util.concurrent.TimeUnit;

public class DRBroadcastReceivers extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "onReceived akcija... "+intent.getAction());

    //Zbog HTC i boot komplejta
        if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || intent.getAction().equalsIgnoreCase("com.htc.intent.action.QUICKBOOT_POWERON")){
            RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "usao u boot copmleted");
            long shutDownTime = RewardManager.getInstance().getPrefs(context).getLong("shutdown_time",0);
            // Zero means no shutdown was recorded, so no adjustment is made and only the reset at
            // the end runs.
            if( shutDownTime > 0) {
                long timeSpentDuringShutDown = System.currentTimeMillis() - shutDownTime;
                // Used only for the log: whole minutes, then the leftover seconds, so 245,000 ms
                // gives 4 min, 5 sec.
                String hms = String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(timeSpentDuringShutDown),
                        TimeUnit.MILLISECONDS.toSeconds(timeSpentDuringShutDown) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeSpentDuringShutDown)));

                RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "timeSpentDuringShutDown: " +hms );

                if(timeSpentDuringShutDown > 0){//ukoliko korisnik nije menjao vreme, nastavlja se normalno odbrojavanje
                    // Nothing is rescheduled while the reward is already available.
                    if (!RewardManager.getInstance().getPrefs(context).getBoolean("isDailyRewardAvailable", false)) {
                        long timeToNotification = RewardManager.getInstance().getPrefs(context).getLong("time_to_notification", 0);
                        // For example, 600,000 ms left at shutdown and 240,000 ms spent off leave
                        // 360,000 ms. With elapsedRealtime at 30,000 after boot, deadline_alarm
                        // becomes 390,000. The result goes negative if the device was off longer
                        // than the remaining time, which puts the deadline in the past.
                        long newTimeToNotification = timeToNotification - timeSpentDuringShutDown;
                        String hms2 = String.format("%d min, %d sec",
                                TimeUnit.MILLISECONDS.toMinutes(newTimeToNotification),
                                TimeUnit.MILLISECONDS.toSeconds(newTimeToNotification) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(newTimeToNotification)));

                        RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "newDeadLineAlarm: " +hms2 );

                        RewardManager.getInstance().getPrefs(context).edit().putLong("deadline_alarm", newTimeToNotification + SystemClock.elapsedRealtime()).apply();
                        RewardManager.getInstance().restoreAlarm(context);
                        RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "Startovan je servis koji se opaljuje na time tick");
                        restartCountdown(context);

                    }
                }else {
                    //Odbrojavanje se nastavlja od trenutka dok je bio ukljucen pa onda "restartovan"
                    RewardManager.getInstance().getPrefs(context).edit().putLong("deadline_alarm",
                            SystemClock.elapsedRealtime() + RewardManager.getInstance().getPrefs(context).getLong("time_to_notification", 0)).apply();
                    // A gap of zero or less means the wall clock now reads no later than at
                    // shutdown. The deadline just written then uses the full saved remaining time,
                    // with no reduction for time spent off.
                    RewardManager.getInstance().restoreAlarm(context);
                    RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "Startovan je servis koji se opaljuje na time tick, a kaznjen je zbog promene vremena");
                    restartCountdown(context);
                }
            }
            // Cleared after every boot so a later boot without a recorded shutdown skips the
            // adjustment.
            RewardManager.getInstance().getPrefs(context).edit().putLong("shutdown_time",0).apply();
        }else if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_SHUTDOWN")){
            // Wall-clock time is stored because elapsedRealtime does not carry over a reboot.
            RewardManager.getInstance().getPrefs(context).edit().putLong("shutdown_time",System.currentTimeMillis()).apply();
            long deadLineAlarm = RewardManager.getInstance().getPrefs(context).getLong("deadline_alarm",0);
            // Remaining time is the deadline minus now on the elapsedRealtime clock. A deadline of
            // 10,000,000 at 9,400,000 stores 600,000 ms, and a missing deadline (0) gives a
            // negative value.
            RewardManager.getInstance().getPrefs(context).edit().putLong("time_to_notification", deadLineAlarm - SystemClock.elapsedRealtime()).apply();

            long timeToNotification = deadLineAlarm - SystemClock.elapsedRealtime();
            String hms = String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(timeToNotification),
                    TimeUnit.MILLISECONDS.toSeconds(timeToNotification) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeToNotification)));

            RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "SHUT_DOWN timeToNotification:" + hms);

        }else if(intent.getAction().equalsIgnoreCase(context.getApplicationContext().
                getPackageName() + "opali_notifikaciju")){
            // The alarm action is the package name with a fixed suffix, matched
            // case-insensitively. Nothing happens when the reward is already available.
            if (!RewardManager.getInstance().getPrefs(context.getApplicationContext()).getBoolean("isDailyRewardAvailable", false)) {

                long deadLineAlarm = RewardManager.getInstance().getPrefs(context).getLong("deadline_alarm", 0);
                // An alarm that fires before the stored deadline is cancelled and set again for
                // that deadline. At or past the deadline, the reward is made available.
                if (deadLineAlarm > SystemClock.elapsedRealtime()) {
                    long timeToNotification = deadLineAlarm - SystemClock.elapsedRealtime();
                    String hms = String.format("%d min, %d sec",
                            TimeUnit.MILLISECONDS.toMinutes(timeToNotification),
                            TimeUnit.MILLISECONDS.toSeconds(timeToNotification) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeToNotification)));

                    RewardManager.getInstance().logMessage(context, "DRBRoadcastReceiver", "SPECIJALAN SLUCAJ -> deadLineAlarm > SystemClock.elapsedRealtime(), novo vreme:" + timeToNotification);

                    AlarmScheduler.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
                    AlarmScheduler.scheduleAlarm(context, deadLineAlarm);
                } else {
                    RewardManager.getInstance().makeRewardAvailable(context);

                }

            }


        }

    }
    /**
     * Acts only when RewardManager holds a live timer: the timer is cancelled and cleared, and a
     * new countdown starts. With no timer, nothing starts.
     */
    void restartCountdown(Context context){
        //Restartuje odbrojavanje ako je tajmer aktivan
        if(RewardManager.getInstance().countDownTimer != null){
            RewardManager.getInstance().countDownTimer.cancel();
            RewardManager.getInstance().countDownTimer = null;
            //Startujemo novi
            RewardManager.getInstance().startCountdown(context);
        }
    }
}
