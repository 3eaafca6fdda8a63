/*
 * Drives the daily reward through RewardManager, AlarmScheduler and the broadcast receiver. State
 * is read back from the reward prefs (deadline, rewards left, saved time left, shutdown time) and
 * from Robolectric's shadow alarm and notification managers. Time moves only through
 * TestSupport.idleFor, which advances the main looper and SystemClock together, so deadlines built
 * on elapsedRealtime can be compared exactly or within a second. Each test clears the singletons
 * and alarm handles afterwards so none carries into the next test.
 */
package com.telsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.candy.match.color.game.R;
import com.telvoza.receivers.DRBroadcastReceivers;
import com.telvoza.reminder.AlarmScheduler;
import com.telvoza.reminder.RewardManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The daily reward's cycle, its alarm and notification, and the reboot handling. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static long deadline() {
        // The 0 default reads as no deadline; the limited-cycle test expects 0 once the rewards
        // run out.
        return RewardManager.getInstance().getPrefs(app()).getLong("deadline_alarm", 0);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        // Gives only the earliest pending alarm, or null when none is scheduled.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void receive(String action) {
        // Calls the receiver directly with an action and no extras, without going through the
        // manifest.
        new DRBroadcastReceivers().onReceive(app(), new Intent(action));
    }

    /** The wall clock runs on while the phone is off; the shutdown time is moved back by that much. */
    private static void switchedOffFor(long millis) {
        long shutdownTime = RewardManager.getInstance().getPrefs(app()).getLong("shutdown_time", 0);
        // A negative argument moves the stored time forward instead; that is how a clock set back
        // while off is simulated.
        RewardManager.getInstance().getPrefs(app()).edit().putLong("shutdown_time", shutdownTime - millis).apply();
    }

    /**
     * Action of the reward alarm's broadcast, used exactly as written.
     */
    private static final String ALARM = "com.candy.match.color.gameopali_notifikaciju";

    @Test
    public void theAlarmMakesTheRewardReadyAndCollectingAddsAHelp() throws Exception {
        MainActivity home = HomeTest.startHome(new Intent());
        TextView reward = (TextView) home.findViewById(R.id.buttonReward);
        // A fresh one-day cycle leaves a little under 24:00, shown as 23:59, so the text is hours
        // and minutes with the rest cut off.
        assertEquals("23:59", reward.getText().toString());
        assertEquals(deadline(), alarm().triggerAtTime);

        // Two simulated hours later, 24:00 − 2:00 leaves just under 22:00, shown as 21:59.
        TestSupport.idleFor(2 * 3600000L);
        assertEquals("21:59", reward.getText().toString());

        // the alarm's broadcast at the deadline reaches the receiver through the manifest
        TestSupport.idleFor(DAY - 2 * 3600000L);
        alarm().operation.send();
        // The sent broadcast is queued on the main looper; idling for zero time delivers it
        // without moving the clock.
        TestSupport.idleFor(0);
        assertTrue(RewardManager.getInstance().isRewardAvailable(home));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(home.getString(R.string.notification_title_new_help), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(home.getString(R.string.notification_text_new_help), notification.extras.getString(Notification.EXTRA_TEXT));
        // While the reward waits, the button shows the collect drawable and no countdown text.
        assertEquals(R.drawable.collect, shadowOf(reward.getBackground()).getCreatedFromResId());
        assertEquals("", reward.getText().toString());

        // Collecting twice in a row must still leave four helps, so the second call adds nothing
        // once the reward is taken.
        home.collectReward(reward);
        home.collectReward(reward);
        assertEquals(4, TestSupport.prefs().getInt(home.getString(R.string._key_NumOfHelps_), 0));
        assertEquals("4", ((TextView) home.findViewById(R.id.infoHelp)).getText().toString());
        assertFalse(RewardManager.getInstance().isRewardAvailable(home));
        // Collecting starts a new cycle whose deadline is a full day from now, give or take a
        // second.
        assertTrue(deadline() > SystemClock.elapsedRealtime() + DAY - 1000);
        assertEquals(deadline(), alarm().triggerAtTime);
        assertEquals(R.drawable.reward, shadowOf(reward.getBackground()).getCreatedFromResId());
    }

    @Test
    public void anEarlyAlarmIsArmedAgainForTheDeadline() {
        RewardManager.getInstance().startRewardCycle(app(), DAY);
        long deadline = deadline();
        AlarmScheduler.alarmIntent = null; // a restarted process no longer holds the alarm's handle
        // Even with no stored handle, cancelling must remove the pending alarm, as the null check
        // below shows.
        AlarmScheduler.cancelAlarm(app(), "test");
        assertNull(alarm());

        // The alarm arrives before the stored deadline, so it must not give the reward or notify;
        // it only arms the alarm again for that same deadline.
        receive(ALARM);
        assertFalse(RewardManager.getInstance().isRewardAvailable(app()));
        assertEquals(deadline, alarm().triggerAtTime);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void limitedCyclesCountDownAndStop() {
        // The 2 passed here is what rest_rewards holds afterwards.
        RewardManager.getInstance().initRewards(app(), 2, DAY, R.drawable.ic_launcher, "t", "x", "a", 0);
        assertEquals(2, RewardManager.getInstance().getPrefs(app()).getInt("rest_rewards", -1));

        // Each reward made available takes one from rest_rewards: 2 becomes 1, and then 0 below.
        RewardManager.getInstance().makeRewardAvailable(app());
        assertEquals(1, RewardManager.getInstance().getPrefs(app()).getInt("rest_rewards", -1));
        assertTrue(RewardManager.getInstance().isRewardAvailable(app()));
        // collecting starts the next cycle
        RewardManager.getInstance().resetRewardCycle(app(), DAY);
        // The match is exact because the clock does not move between the call and the check.
        assertEquals(SystemClock.elapsedRealtime() + DAY, deadline());

        RewardManager.getInstance().makeRewardAvailable(app());
        assertEquals(0, RewardManager.getInstance().getPrefs(app()).getInt("rest_rewards", -1));
        assertTrue(RewardManager.getInstance().isRewardAvailable(app()));
        // With rest_rewards at 0, no next deadline is kept, so the stored deadline reads 0.
        assertEquals(0, deadline());

        // no cycle is left: a new start schedules nothing
        RewardManager.getInstance().getPrefs(app()).edit().putBoolean("isDailyRewardAvailable", false).apply();
        RewardManager.getInstance().initRewards(app(), 2, DAY, R.drawable.ic_launcher, "t", "x", "a", 0);
        assertEquals(0, deadline());
    }

    @Test
    public void shutdownSavesTheTimeLeftAndBootRebasesIt() {
        RewardManager.getInstance().startRewardCycle(app(), DAY);
        TestSupport.idleFor(3600000L);
        // After one hour of a one-day cycle, shutdown stores the 23 hours left, DAY − 3600000.
        receive("android.intent.action.ACTION_SHUTDOWN");
        assertEquals(DAY - 3600000L, RewardManager.getInstance().getPrefs(app()).getLong("time_to_notification", 0));

        // two hours off by the wall clock count against the time left, on the new boot's clock
        switchedOffFor(2 * 3600000L);
        // Boot takes the two hours spent off from the saved 23 hours and sets the deadline 21
        // hours past the new elapsed time, that is now + DAY − 3 hours.
        receive("android.intent.action.BOOT_COMPLETED");
        long expected = SystemClock.elapsedRealtime() + DAY - 3 * 3600000L;
        // The check allows up to a second of difference instead of an exact match.
        assertTrue(Math.abs(expected - deadline()) < 1000);
        assertEquals(deadline(), alarm().triggerAtTime);
        // The shutdown time is reset to 0 once boot has used it.
        assertEquals(0, RewardManager.getInstance().getPrefs(app()).getLong("shutdown_time", -1));
    }

    @Test
    public void aClockSetBackKeepsTheWholeTimeLeft() {
        RewardManager.getInstance().startRewardCycle(app(), DAY);
        receive("android.intent.action.ACTION_SHUTDOWN");
        long left = RewardManager.getInstance().getPrefs(app()).getLong("time_to_notification", 0);
        // Moving the shutdown time an hour into the future makes the time spent off negative.
        switchedOffFor(-3600000L);

        // This boot action is handled like BOOT_COMPLETED; a negative time off keeps exactly the
        // saved time left rather than adding to it.
        receive("com.htc.intent.action.QUICKBOOT_POWERON");
        assertEquals(SystemClock.elapsedRealtime() + left, deadline());
        assertEquals(deadline(), alarm().triggerAtTime);
    }

    @Test
    public void aDeadlinePassedWhileOffGivesTheRewardOnBoot() {
        RewardManager.getInstance().initRewards(app(), -1, DAY, R.drawable.ic_launcher, "t", "x", "a", 0);
        receive("android.intent.action.ACTION_SHUTDOWN");
        // Two days off is more than the one-day time left, so boot finds the deadline already
        // passed.
        switchedOffFor(2 * DAY);
        receive("android.intent.action.BOOT_COMPLETED");
        // Runs whatever the boot handling posted to the main looper, after which the reward is
        // ready and one notification is shown.
        TestSupport.idleFor(0);
        assertTrue(RewardManager.getInstance().isRewardAvailable(app()));
        assertEquals(1, notifications().size());
    }
}
