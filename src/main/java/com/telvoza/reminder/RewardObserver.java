/*
 * Receives RewardManager's countdown ticks in milliseconds and reward-ready calls.
 */
package com.telvoza.reminder;

public interface RewardObserver{
    void onRewardsReady();
    void onTimeTick(long millisBeforeNotification);

}
