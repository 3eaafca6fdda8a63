/*
 * A process-wide singleton runs a repeating reward cycle. It stores an absolute elapsed-realtime
 * deadline in shared preferences, sets a wakeup alarm through AlarmScheduler, and runs a
 * one-second countdown that pushes the remaining time to registered observers. makeRewardAvailable
 * sets the pending flag, posts a notification, clears the deadline, decrements an optional cycle
 * count and tells observers; resetRewardCycle clears the flag and starts the next cycle. The keys
 * "deadline_alarm", "isDailyRewardAvailable", "rest_rewards" and "initial_reward_time" hold the
 * state these calls share, and -1 in "rest_rewards" means unlimited cycles. Logging to logcat and
 * to a file happens only when the installer is not the Play Store.
 */
package com.telvoza.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvoza.receivers.DRBroadcastReceivers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RewardManager {
    /**
     * Filled on the first getPrefs call; later calls return it and ignore their context argument.
     */
    private SharedPreferences prefs;
    /**
     * Observers in registration order; registerObserver skips duplicates, and both the countdown
     * ticks and notifyObserversReady iterate it.
     */
    private List<RewardObserver> observers = new ArrayList<>();
    /**
     * Non-null while a countdown runs; onFinish sets it back to null so startCountdown can create
     * another.
     */
    public CountDownTimer countDownTimer;
    /**
     * Last millisLeft from a tick, reset to 0 when a countdown starts; every newly registered
     * observer receives it at once.
     */
    public long remainingTime = 0;
    private static RewardManager instance;

    /**
     * Lazy singleton; synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized RewardManager getInstance() {
        if (instance == null) {
            instance = new RewardManager();
        }
        return instance;
    }

    public SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            // File name is the package name plus "DRPref", private to the app.
            prefs = context.getSharedPreferences(context.getPackageName() + "DRPref", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * The interval is always saved, but a new alarm is scheduled only when no deadline is stored
     * and no reward is pending, so repeated calls do not push the deadline back. Example: interval
     * 60000 at elapsed 1000000 stores deadline 1060000.
     */
    public void startRewardCycle(Context context, final long interval) {
        getInstance().getPrefs(context).edit().putLong("initial_reward_time", interval).apply();
        if (getInstance().getPrefs(context).getLong("deadline_alarm", 0) == 0 && !getPrefs(context).getBoolean("isDailyRewardAvailable", false)) {
            getPrefs(context).edit().putBoolean("isDailyRewardAvailable", false).apply();
            final long time = SystemClock.elapsedRealtime() + interval;

            // Cancelling first keeps at most one alarm pending for this action.
            AlarmScheduler.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
            AlarmScheduler.scheduleAlarm(context, time);
            // The prefs field is safe to use directly because getPrefs above has already filled
            // it.
            prefs.edit().putLong("deadline_alarm", time).apply();

        }

        // The countdown also starts when a deadline already existed, resuming from that stored
        // deadline.
        if (!getPrefs(context).getBoolean("isDailyRewardAvailable", false))
            startCountdown(context);
    }

    /**
     * Re-arms a pending cycle from the stored deadline, or fires it at once when the deadline has
     * passed.
     */
    public void restoreAlarm(Context context){
        if(!getPrefs(context).getBoolean("isDailyRewardAvailable", false)) {
            long time = getInstance().getPrefs(context).getLong("deadline_alarm", 0);
            final long initialRewardTime = getInstance().getPrefs(context).getLong("initial_reward_time", AlarmManager.INTERVAL_DAY);
            // A deadline more than one interval ahead of now is outside the range startRewardCycle
            // writes, so it is overwritten with the stored interval value, which the check below
            // then compares with now.
            if (time > SystemClock.elapsedRealtime() + initialRewardTime) {
                time = initialRewardTime;
                getInstance().logMessage(context,"TelvoZa", "extreman slucaj neregularnog pozivanja evenata, vrxcamo na inicijalno vreme: " + time);
                getInstance().getPrefs(context).edit().putLong("deadline_alarm", time).apply();
            }

            String hms = String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(time),
                    TimeUnit.MILLISECONDS.toSeconds(time) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

            // A future deadline is rescheduled; a past one sends the same action as a broadcast
            // right away, so the receiver handles it as if the alarm had fired.
            if (time > SystemClock.elapsedRealtime()) {
                getInstance().logMessage(context, "DRBRoadcastReceiver->startAlarmFromReceiver", "preostalo vreme do pristizanja notifikacije: " + (time - SystemClock.elapsedRealtime()));
                AlarmScheduler.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
                AlarmScheduler.scheduleAlarm(context, time);
            }
            else{
                logMessage(context, "DRBRoadcastReceiver->startAlarmFromReceiver", "opaljuje notifikaciju iz receivera jer je vec proslo vreme");
                final Intent intent = new Intent(context, DRBroadcastReceivers.class);
                intent.setAction(context.getApplicationContext().getPackageName() + "opali_notifikaciju");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.sendBroadcast(intent);
            }
        }
    }
    /**
     * The object is cast to RewardObserver, so any other type throws ClassCastException. Every
     * observer first gets the current remainingTime, but only an Activity, a support Fragment or a
     * Dialog is stored for later ticks.
     */
    public void registerObserver(Object observer) {
        if(observer == null)
            throw new NullPointerException("Null Observer");

        if(remainingTime >= 0)
            ((RewardObserver)observer).onTimeTick(remainingTime);

        if (observer instanceof Activity) {
            if (!observers.contains(observer)) {
                observers.add((RewardObserver) observer);
            }
            // A reward that is already pending is reported immediately, and all of the app's
            // notifications are cleared.
            if (isRewardAvailable((Activity) observer)) {
                ((RewardObserver) observer).onRewardsReady();
                ((NotificationManager) ((Activity) observer).getSystemService(
                        Context.NOTIFICATION_SERVICE)).cancelAll();
            }
        } else if (observer instanceof Fragment) {
            if (!observers.contains(observer)) {
                observers.add((RewardObserver) observer);
            }
            // A Fragment's reward state is read through its host activity's context.
            if (isRewardAvailable(((Fragment) observer).getActivity())) {
                ((RewardObserver) observer).onRewardsReady();
                ((NotificationManager) ((Fragment) observer).getActivity()
                        .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
        } else if (observer instanceof Dialog) {
            if (!observers.contains(observer))
                observers.add((RewardObserver) observer);

            // A Dialog uses its own context to read the flag and its application context to clear
            // notifications.
            if (isRewardAvailable(((Dialog) observer).getContext())) {
                ((RewardObserver) observer).onRewardsReady();
                ((NotificationManager) ((Dialog) observer).getContext().getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }

        }
    }

    /**
     * Removal uses equals; an observer that was never added is ignored.
     */
    public void unregisterObserver(Object o) {
        observers.remove(o);
    }

    /**
     * Does nothing while a timer exists. The time left is the stored deadline minus now; a zero or
     * past deadline gives a value of 0 or less, and observers are told the reward is ready instead
     * of getting a countdown.
     */
    public void startCountdown(final Context context) {
        //start counter if needed
        if (countDownTimer == null) {
            remainingTime = 0;
            long time = getPrefs(context).getLong("deadline_alarm", 0) -
                    SystemClock.elapsedRealtime();
            if (time > 0) {
                // Ticks every 1000 ms; each tick stores millisLeft and forwards it to every
                // non-null observer.
                countDownTimer = new CountDownTimer(time, 1000) {
                    @Override
                    public void onTick(long millisLeft) {
                        remainingTime = millisLeft;
                        if (observers != null) {
                            for (RewardObserver observer : observers) {
                                if (observer != null) {
                                    observer.onTimeTick(millisLeft);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Only clears the timer; observers receive no ready call from here.
                        countDownTimer = null;
                    }
                }.start();

            }
            else
                notifyObserversReady();

        }
    }

    public void notifyObserversReady() {
        for (RewardObserver observer : observers) {
            if (observer != null) {
                observer.onRewardsReady();
            }
        }
    }

    /**
     * Saved for showNotification, which reads these keys when it builds the notification.
     */
    public void saveNotificationSettings(Context context, int iconResourceId, String contentTitle,String contentText, String actionTitle, int soundResourceID){
        getPrefs(context).edit().putInt("iconResourceId", iconResourceId)
                .putString("contentTitle", contentTitle)
                .putString("contentText", contentText)
                .putString("actionTitle", actionTitle)
                .putInt("soundResourceID", soundResourceID)
                .apply();
    }

    /**
     * "rest_rewards" is -1 when never set and 0 when a limited run is used up, in which case
     * nothing starts. On the first run, totalRewards 3 stores 3; totalRewards 0 or less leaves -1,
     * which means unlimited cycles.
     */
    public void initRewards(final Context context, final int totalRewards, final long timeInMillis,
    final int iconResourceId, final String contentTitle, final String contentText, final String actionTitle,
                            final int soundResourceId){
        getInstance().getPrefs(context);
        int numberOfCycles = getInstance().getPrefs(context).getInt("rest_rewards", -1);
        if(numberOfCycles != 0) {

            if (totalRewards > 0) {
                if (numberOfCycles == -1) {
                    getInstance().getPrefs(context).edit().putInt("rest_rewards", totalRewards).apply(); //default value for restRewards (a flag for first run)
                }
            }
            getInstance().startRewardCycle(context, timeInMillis);
            saveNotificationSettings(context, iconResourceId, contentTitle, contentText, actionTitle,  soundResourceId);
        }

    }

    /**
     * Alias for registerObserver.
     */
    public void addObserver(Object observer){
        registerObserver(observer);
    }

    /**
     * Alias for unregisterObserver.
     */
    public void removeObserver(Object observer){
        unregisterObserver(observer);
    }

    /**
     * Clearing the flag first lets startRewardCycle schedule again, provided makeRewardAvailable
     * has already set the deadline to 0.
     */
    public void resetRewardCycle(Context context, final long interval){
        getPrefs(context).edit().putBoolean("isDailyRewardAvailable", false).apply();
        logMessage(context, "DRUpdate", "IS_DAILY_REWARD_AVAILABLE je false");
        startRewardCycle(context, interval);
        // In unlimited mode the reward notification is removed once the new cycle starts.
        if (getInstance().getPrefs(context).getInt("rest_rewards", -1) == -1) //perpetual rewards
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public boolean isRewardAvailable(Context context) {
        return getPrefs(context).getBoolean("isDailyRewardAvailable", false);
    }

    /**
     * Nothing is logged when isInstalledFromPlayStore returns true, and that includes the case
     * where the installer lookup throws.
     */
    public void logMessage(Context context, String tag, String message){
        if(!isInstalledFromPlayStore(context)) {
            Log.i(tag, message);
            writeLogFile(context, tag+ ": " + message);
        }
    }

    /**
     * Appends one line, the current HH:mm:ss time followed by the message, to a file in the
     * external storage root; IO errors are printed and swallowed.
     */
    public void writeLogFile(Context context, String log){
        File root = Environment.getExternalStorageDirectory();
        File logFile = new File(root, context.getPackageName() + "_TelvoZaLog.txt");

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss");
            java.util.Date date = new java.util.Date();
            String timeString = sdf.format(date);
            buf.append(timeString + "  " + log);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the installer name starts with "com.android.vending"; any exception also returns
     * true, which turns logging off.
     */
    public static boolean isInstalledFromPlayStore(Context context)
    {
        try
        {
            String packageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return packageName != null && packageName.startsWith("com.android.vending");
        }
        catch (Exception e) { return true; }
    }

    /**
     * Guarded by the flag, so calling it again while a reward is pending has no effect.
     */
    public void makeRewardAvailable(Context context){
        if (!getInstance().getPrefs(context.getApplicationContext()).getBoolean("isDailyRewardAvailable", false)) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            showNotification(context.getApplicationContext());
            getInstance().logMessage(context, "DRUpdate", "Notifikacija");
            getInstance().getPrefs(context.getApplicationContext()).edit().putBoolean("isDailyRewardAvailable", true).apply();
            getInstance().logMessage(context, "DRUpdate", "IS_DAILY_REWARD_AVAILABLE je true");
            if(context.getApplicationContext() == null)
                getInstance().logMessage(context, "DRUpdate", "CONTEXT JE NULL");
            else
                getInstance().logMessage(context, "DRUpdate", "NIJE NULL");
            AlarmScheduler.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
            // A zero deadline lets the next startRewardCycle schedule a fresh alarm.
            getInstance().getPrefs(context).edit().putLong("deadline_alarm", 0).apply(); //this is now passed
            int numberOfCycles = getInstance().getPrefs(context).getInt("rest_rewards", -1);
            getInstance().logMessage(context, "DRUpdate", "Broj ciklusa pre umanjenja: " + numberOfCycles);

            if (numberOfCycles == -1) { //perpetual rewards, no need to count
                notifyObserversReady();
            } else {
                // With a limit set, each reward uses one cycle. For example, 3 becomes 2 and the
                // reward stays pending, so startRewardCycle schedules nothing until it is collected;
                // 1 becomes 0 and no new cycle starts.
                if (--numberOfCycles > -1) {
                    getInstance().getPrefs(context).edit().putInt("rest_rewards", numberOfCycles).apply();
                    if (numberOfCycles > 0 ) {
                        getInstance().logMessage(context, "DRUpdate", "Preostali broj ciklusa pre poziva rewardCollected: " + numberOfCycles);
                        getInstance().startRewardCycle(context, getInstance().getPrefs(context).getLong("initial_reward_time", AlarmManager.INTERVAL_DAY));
                    }
                }

                notifyObserversReady();
            }
        }
    }

    /**
     * Builds the notification from the saved settings; tapping it or its action button opens the
     * launch activity in a new, cleared task.
     */
    public static void showNotification(final Context context) {
        //pendingIntent for started activity
        Intent app = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, app, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(RewardManager.getInstance().getPrefs(context).getString("contentTitle", ""))
                        .setContentText(RewardManager.getInstance().getPrefs(context).getString("contentText", ""))
                        .setAutoCancel(true);

        try {
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            // A sound is added only from 10:00 to 21:59 local time, and only when a sound resource
            // was saved.
            if (hour >= 10 && hour < 22) {
                if (RewardManager.getInstance().getPrefs(context).getInt("soundResourceID", 0) > 0)
                    mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/"
                            + RewardManager.getInstance().getPrefs(context).getInt("soundResourceID", 0)));
            }
        } catch (Exception e){
            e.printStackTrace();
            RewardManager.getInstance().logMessage(context, "DRUpdateService", "Problem sa zvukom notifikacije, usao u catch");
        }

        // A saved icon id sets both the small icon and an action button that uses the same launch
        // intent.
        if(RewardManager.getInstance().getPrefs(context).getInt("iconResourceId", 0) > 0) { //an icon was set
            mBuilder.setSmallIcon(RewardManager.getInstance().getPrefs(context).getInt("iconResourceId", 0));
            mBuilder.addAction(RewardManager.getInstance().getPrefs(context).getInt("iconResourceId", 0),
                    RewardManager.getInstance().getPrefs(context).getString("actionTitle", ""),contentIntent);
        }
        if(RewardManager.getInstance().getPrefs(context).getInt("iconResourceId", 0) > 0)  //an icon was set
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/"
                    + RewardManager.getInstance().getPrefs(context).getInt("soundResourceID", 0)));

        mBuilder.setContentIntent(contentIntent);

        // A random id from 0 to 4512 means a new notification usually does not replace an earlier
        // one; cancelAll clears them all.
        notificationManager.notify(new Random().nextInt(4513), mBuilder.build());
    }
}
