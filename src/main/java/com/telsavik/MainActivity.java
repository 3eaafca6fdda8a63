/*
 * Runs the home screen of a tube-and-ball puzzle game. It shows a selected level, lets the player
 * step through levels up to a cap derived from the highest unlocked level, and opens GameActivity
 * for an unlocked level. It also keeps a help counter and a sound flag in SharedPreferences, and
 * shows a daily reward countdown fed by RewardManager observer callbacks. CMS ads appear as a
 * banner, a native ad that replaces the logo, and a loading overlay. onCreate opens the
 * preferences and starts rewards and sound; each onResume re-reads progress and refreshes the
 * views; the reward observer is registered in onResume and removed in onStop.
 */
package com.telsavik;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.candy.match.color.game.R;
import com.telvoza.reminder.RewardManager;
import com.telvoza.reminder.RewardObserver;
import com.kovacnicaCmsLibrary.CmsBaseActivity;
import com.kovacnicaCmsLibrary.CmsAds;
import com.kovacnicaCmsLibrary.ads.nativeads.NativeAd;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.telsavik.managers.LoadingManager;
import com.telsavik.managers.SoundManager;
import com.telsavik.c.ThemeSettings;
import com.telsavik.d.LevelLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RewardObserver so that onTimeTick and onRewardsReady can update the reward button,
 * but only while registered between onResume and onStop.
 */
public class MainActivity extends CmsBaseActivity implements RewardObserver {

    /**
     * Opened in onCreate and read by every later method, so no handler may run before onCreate has
     * set it.
     */
    private SharedPreferences prefs;
    /**
     * The level shown and launched; it can be above maxLevel, in which case the lock icon shows
     * and goPlay ignores taps.
     */
    private int levelNum;
    private TextView levelNumberView;
    /**
     * Highest unlocked level from preferences, 1 when none is stored.
     */
    private int maxLevel;
    /**
     * Upper bound for the right arrow, recomputed from maxLevel on every resume.
     */
    private int levelLimit;
    /**
     * Second cap for the right arrow, counted once per creation from the loaded level list.
     */
    private int totalLevels;
    private int defaultHelps;
    /**
     * Cached copy of the stored help count; collectReward re-reads the stored value before
     * incrementing.
     */
    private int numOfHelps;
    private TextView helpCountView;
    private TextView rewardView;
    /**
     * Mirrors RewardManager availability as of the last updateRewardButton call and gates
     * collectReward.
     */
    private boolean rewardReady;

    private Handler handler;

    /**
     * Stops onNativeLoaded from rendering the native ad twice; showLogo clears it so a later load
     * can show a fresh ad.
     */
    private boolean nativeAdShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        helpCountView = (TextView) findViewById(R.id.infoHelp);
        rewardView = (TextView) findViewById(R.id.buttonReward);

        prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);

        // Level count is taken from assets here and not refreshed on resume.
        totalLevels = LevelLoader.getLevels(getAssets()).size();

        nativeAdShown = false;

        // The reward cycle is one day; collectReward restarts it with the same period.
        RewardManager.getInstance().initRewards(
                this,
                -1,
                AlarmManager.INTERVAL_DAY,
                R.drawable.ic_launcher, // small notification icon
                getString(R.string.notification_title_new_help),
                getString(R.string.notification_text_new_help),
                getString(R.string.notification_action_title),
                0);


        // Created on the UI thread, so posted runnables run on the main thread after the current
        // callback returns.
        handler = new Handler();

        /* Set sound button image */
        updateSoundButton();

        // Uses the same key and resource default as updateSoundButton and toggleSound, so all
        // three agree when nothing is stored yet.
        boolean defaultSoundOn = getResources().getBoolean(R.bool.defaultIsSoundOn);
        boolean soundOn = prefs.getBoolean(getString(R.string._key_SelectedValue_SoundOn_), defaultSoundOn);

        // The pool is initialised and enabled before the posted sound load below runs.
        SoundManager.getInstance(this).initPool(5);
        SoundManager.getInstance(this).setEnabled(soundOn);

        // Posting defers loading the ten sound resources until onCreate has returned, rather than
        // doing it inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SoundManager.getInstance(MainActivity.this).loadSounds(
                        R.raw.ball_in, R.raw.ball_out, R.raw.click, R.raw.correct_move, R.raw.level_failed,
                        R.raw.level_solved, R.raw.no_more_helps, R.raw.tube_filled, R.raw.use_help, R.raw.wrong_move);
            }
        });


        // show loading for the first time,
        // skip when android returns its activities
        if (!getIntent().getBooleanExtra(getString(R.string._intentExtraKey_AlreadyBeenInMain_), false)) {
            // The overlay stays until onAdShown or onAdFailed dismisses it.
            LoadingManager.getInstance().show(this, getString(R.string.cms_app_start));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with removeObserver in onStop, so countdown ticks only reach a visible activity.
        RewardManager.getInstance().addObserver(this);

        // get max level from prefs
        maxLevel = prefs.getInt(getString(R.string._key_MaxLevel_), 1); // default value 1

        // limit the selectable level based on the max level reached
        if (maxLevel <= 50) {
            // Example: maxLevel 30 gives limit 50, 75 gives 100, and 150 falls through to the
            // large cap.
            levelLimit = 50;
        } else if (maxLevel <= 50) {
            levelLimit = 50;
        } else if (maxLevel <= 100) {
            levelLimit = 100;
        } else {
            levelLimit = 1073741823;
        }

        // level passed in the intent, otherwise the max level
        levelNum = getIntent().getIntExtra(getString(R.string._intentExtraKey_LevelNum_), maxLevel);

        // level text setup
        levelNumberView = (TextView) findViewById(R.id.levelNumber);
        // getIntent returns the starting intent, so each resume resets levelNum to its extra or to
        // maxLevel and drops any level picked with the arrows.
        levelNumberView.setText(String.valueOf(levelNum));
        levelNumberView.setTextColor(ThemeSettings.getInstance(getAssets()).getHomeLevelNumberColor());

        // helps counter
        defaultHelps = getResources().getInteger(R.integer.defaultNumOfHelps);
        // Falls back to the resource default when no count has been stored.
        numOfHelps = prefs.getInt(getString(R.string._key_NumOfHelps_), defaultHelps);

        helpCountView.setText(String.valueOf(numOfHelps));
        helpCountView.setTextColor(ThemeSettings.getInstance(getAssets()).getHelpsRemainingColor());

        rewardView.setTextColor(ThemeSettings.getInstance(getAssets()).getTimeToRewardColor());

        // levelNum, levelLimit and maxLevel must be set first, because both of these updates read
        // them.
        updateLevelButtons();
        updateLevelIcon();
        updateRewardButton();

        hideSystemUi();

        // A native ad replaces the logo only when the theme enables it.
        if (ThemeSettings.getInstance(getAssets()).isNativeHome()) {
            showNativeAd();
        }

        SoundManager.getInstance(this).onResume();
    }

    private void updateLevelIcon() {
        ImageView levelIconView = (ImageView) findViewById(R.id.levelIcon);
        // Icon band by level: 40 gives tube_1, 80 gives tube_3, 120 gives tube_4.
        if (levelNum <= 50) {
            levelIconView.setImageResource(R.drawable.title_tube_1);
        } else if (levelNum <= 50) {
            levelIconView.setImageResource(R.drawable.title_tube_2);
        } else if (levelNum <= 100) {
            levelIconView.setImageResource(R.drawable.title_tube_3);
        } else {
            levelIconView.setImageResource(R.drawable.title_tube_4);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sound is paused after a delay rather than at once; onResume calls back into the same
        // manager.
        SoundManager.getInstance(this).pauseAfterDelay();
    }

    @Override
    protected void onStop() {
        super.onStop();

        RewardManager.getInstance().removeObserver(this);

        // The shared sound pool is released only when the activity is finishing, not when it is
        // merely hidden.
        if (isFinishing()) {
            SoundManager.getInstance(this).release();
        }

        // When ads are due to refresh, the logo is restored and nativeAdShown cleared so a new
        // native ad can be drawn later.
        if (!isFinishing() && CmsAds.shouldRefreshAds()) {
            showLogo();
        }
    }

    public void showLogo() {
        // The native container may be missing from the layout, hence the null check before hiding
        // it.
        if (findViewById(R.id.nativeAdLogo) != null)
            findViewById(R.id.nativeAdLogo).setVisibility(View.GONE);
        findViewById(R.id.logo).setVisibility(View.VISIBLE);

        nativeAdShown = false;
    }

    @Override
    public void onCmsUpdated(String id) {
        super.onCmsUpdated(id);

        // Fresh CMS data may bring a native ad, so the theme check and display are retried.
        if (ThemeSettings.getInstance(getAssets()).isNativeHome()) {
            showNativeAd();
        }
    }

    @Override
    public void onAppRestarted() {
        super.onAppRestarted();

        // The theme flag decides whether the loading overlay appears after a restart.
        LoadingManager.getInstance().showOptional(this,
                getString(R.string.cms_app_start),
                ThemeSettings.getInstance(getAssets()).isShowLoadingAfterRestart());
    }

    private void updateSoundButton() {
        boolean defaultSoundOn = getResources().getBoolean(R.bool.defaultIsSoundOn);
        boolean soundOn = prefs.getBoolean(getString(R.string._key_SelectedValue_SoundOn_), defaultSoundOn);
        // Reads the stored flag rather than a field, so it reflects toggleSound's latest write.
        if (soundOn) {
            ((ImageView) findViewById(R.id.buttonSoundToggle)).setImageResource(R.drawable.sound_on);
        } else {
            ((ImageView) findViewById(R.id.buttonSoundToggle)).setImageResource(R.drawable.sound_off);
        }
    }

    public void toggleSound(View view) {
        boolean defaultSoundOn = getResources().getBoolean(R.bool.defaultIsSoundOn);
        // The new state is the inverse of the stored one; apply writes it asynchronously, and the
        // field-free code rereads it from prefs.
        boolean soundOn = !prefs.getBoolean(getString(R.string._key_SelectedValue_SoundOn_), defaultSoundOn);
        prefs.edit()
                .putBoolean(getString(R.string._key_SelectedValue_SoundOn_), soundOn)
                .apply();

        updateSoundButton();

        // The click is played after the new enabled state has been passed to the sound manager.
        SoundManager.getInstance(this).setEnabled(soundOn);
        SoundManager.getInstance(this).play(new int[]{R.raw.click});
    }

    public void collectReward(View view) {
        if (rewardReady) {
            // Cleared before any other work, so a second tap before the button refresh grants
            // nothing.
            rewardReady = false;

            // Restarts the cycle with the same one-day period that onCreate passed to initRewards.
            RewardManager.getInstance().resetRewardCycle(this, AlarmManager.INTERVAL_DAY);

            defaultHelps = getResources().getInteger(R.integer.defaultNumOfHelps);
            // Increments the stored count, not the cached field: a stored 3 becomes 4, and 4 is
            // written back.
            numOfHelps = prefs.getInt(getString(R.string._key_NumOfHelps_), defaultHelps);
            numOfHelps++;
            prefs.edit().putInt(getString(R.string._key_NumOfHelps_), numOfHelps).apply();

            helpCountView.setText(String.valueOf(numOfHelps));

            // Re-queries RewardManager and sets rewardReady and the button background from its
            // answer.
            updateRewardButton();

            SoundManager.getInstance(this).play(new int[]{R.raw.click});
        }
    }

    public void goPlay(View view) {
        // Taps on a locked level do nothing, not even the click sound.
        if (levelNum <= maxLevel) {
            SoundManager.getInstance(this).play(new int[]{R.raw.click});

            Intent intent = new Intent(MainActivity.this, GameActivity.class);
            // Sent under the same extra key that onResume reads for the level.
            intent.putExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);

            startActivity(intent);
        }
    }

    public void goLeftLevel(View view) {
        SoundManager.getInstance(this).play(new int[]{R.raw.click});

        levelNum--;
        // Clamp at the first level, so repeated taps at 1 leave it at 1.
        if (levelNum < 1) {
            levelNum = 1;
        }

        levelNumberView.setText(String.valueOf(levelNum));

        updateLevelIcon();
        updateLevelButtons();
    }

    public void goRightLevel(View view) {
        SoundManager.getInstance(this).play(new int[]{R.raw.click});

        levelNum++;
        // Two caps apply in order: with 40 levels and limit 50, going from 40 gives 41 and then
        // 40; with 200 levels and limit 50, going from 50 gives 51 and then 50.
        if (levelNum > totalLevels) {
            levelNum = totalLevels;
        }

        if (levelNum > levelLimit) {
            levelNum = levelLimit;
        }

        levelNumberView.setText(String.valueOf(levelNum));

        updateLevelIcon();
        updateLevelButtons();
    }

    private void updateLevelButtons() {
        // Left arrow appears only when a lower level exists.
        if (levelNum > 1) {
            findViewById(R.id.buttonLeft).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.buttonLeft).setVisibility(View.INVISIBLE);
        }

        // Right arrow hides once levelNum reaches levelLimit.
        if (levelNum < levelLimit) {
            findViewById(R.id.buttonRight).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.buttonRight).setVisibility(View.INVISIBLE);
        }

        // Lock visibility uses the same levelNum <= maxLevel test as goPlay, so the icon matches
        // whether play starts.
        if (levelNum <= maxLevel) {
            findViewById(R.id.levelIconLock).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.levelIconLock).setVisibility(View.VISIBLE);
        }
    }

    private void hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars again shortly after a swipe
        // reveals them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // immersive sticky fullscreen with hidden navigation
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            // For older SDKs:
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            // getActionBar can return null, for example under a theme without an action bar.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // handleAction returns whether the CMS consumed the exit action; when it did,
        // onActionFinished finishes the activity later.
        if (!CmsAds.handleAction(this, getString(R.string.cms_app_exit))) {
            super.onBackPressed(); // the CMS did not handle the back press
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connecting network as available, and returns false when there is no active
        // network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBannerLoaded(String id) {
        ViewGroup adFrame = CmsAds.getBanner(this, getString(R.string.bannerId));
        if (adFrame != null) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.bannerR);
            // Old banner views are removed first, so repeated loads do not stack banners.
            layout.removeAllViews();
            layout.addView(adFrame);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBannerFailed(String id) {
        // A failed banner collapses its area with GONE instead of leaving empty space.
        findViewById(R.id.bannerR).setVisibility(View.GONE);
    }

    @Override
    public void onAdShown(String id) {
        super.onAdShown(id);

        // The overlay is only touched while the activity is not finishing.
        if (!isFinishing()) {
            LoadingManager.getInstance().dismiss();
        }
    }

    @Override
    public void onAdFailed(String id) {
        super.onAdFailed(id);

        if (!isFinishing()) {
            // Failure uses the callback variant of dismiss, while a shown ad uses plain dismiss.
            LoadingManager.getInstance().dismissWithCallback();
        }
    }

    @Override
    public void onActionFinished(String id) {
        super.onActionFinished(id);

        // Only the exit action closes the activity, matched without regard to case.
        if (id.equalsIgnoreCase(getString(R.string.cms_app_exit))) { // the exit action is done, close the app
            finish();
        }
    }

    @Override
    public void onNativeLoaded(String id) {
        super.onNativeLoaded(id);

        if (ThemeSettings.getInstance(getAssets()).isNativeHome()) {
            // Draws only for the home native id, only with a network, and only when no native ad
            // is already on screen.
            if (id.equalsIgnoreCase(getString(R.string.nativeId)) && isNetworkAvailable() && !nativeAdShown) {
                showNativeAd();
            }
        }
    }

    @Override
    public void onTimeTick(long millis) {
        // Integer division drops seconds: 3,725,000 ms gives 62 minutes, which becomes hours 1 and
        // minutes 2.
        int totalMinutes = (int) (millis / 1000 / 60);
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        StringBuilder time = new StringBuilder("");

        // Zero-padding gives "01:02" for that example; 100 or more hours print three digits.
        if (hours < 10) {
            time.append("0");
        }
        time.append(hours);
        time.append(":");
        if (minutes < 10) {
            time.append("0");
        }
        time.append(minutes);

        rewardView.setText(time);
    }

    @Override
    public void onRewardsReady() {
        updateRewardButton();
    }

    private void updateRewardButton() {
        // Sets rewardReady from RewardManager on every call, so collectReward always sees the
        // latest availability.
        if (RewardManager.getInstance().isRewardAvailable(this)) {
            rewardReady = true;

            if (rewardView != null) {
                rewardView.setBackgroundResource(R.drawable.collect);
                // The countdown text is cleared while the collect background shows; onTimeTick
                // fills it again otherwise.
                rewardView.setText("");
            }
        } else {
            rewardReady = false;

            if (rewardView != null) {
                rewardView.setBackgroundResource(R.drawable.reward);
            }
        }
    }

    public void showNativeAd() {
        NativeAd nativeAd = CmsAds.getNativeAd(this, getString(R.string.nativeId));
        // With no native ad available, the logo is shown and nativeAdShown is cleared.
        if (nativeAd == null) {
            showLogo();
        } else {
            LinearLayout nativeAdMainContainer = null;
            if (findViewById(R.id.nativeAdLogo) != null) {
                nativeAdMainContainer = (LinearLayout) findViewById(R.id.nativeAdLogo);
            }

            if (nativeAdMainContainer != null) {
                nativeAdMainContainer.setBackgroundColor(ThemeSettings.getInstance(getAssets()).getNativeHomeBgdColor());

                ImageView nativeImg = (ImageView) nativeAdMainContainer.findViewById(R.id.imgNativeAd);
                // Image loading errors are caught and logged, so the rest of the ad still renders.
                try {
                    ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(), nativeImg);
                } catch (Exception e) {
                    Log.i("MainActivity", "Greska pri ucitavanju nativa ad slike!");
                }

                CMSAutoResizeTextView nativeTitle = (CMSAutoResizeTextView) nativeAdMainContainer.findViewById(R.id.txtNativeAdTitle);
                String title = nativeAd.getTitle();
                // Titles longer than 20 characters are cut: a 25-character title shows its first
                // 20 characters plus an ellipsis.
                nativeTitle.setText(title.length() > 20 ? title.substring(0, 20) + "…" : title);
                nativeTitle.setTextColor(ThemeSettings.getInstance(getAssets()).getNativeHomeTitleColor());

                CMSAutoResizeTextView nativeBtnTitle = (CMSAutoResizeTextView) nativeAdMainContainer.findViewById(R.id.txtNativeAdButtonTitle);
                nativeBtnTitle.setText(nativeAd.getCallToAction());
                nativeBtnTitle.setTextColor(ThemeSettings.getInstance(getAssets()).getNativeHomeCtaTextColor());

                GradientDrawable bgdShapeCTA = new GradientDrawable();
                bgdShapeCTA.setShape(GradientDrawable.RECTANGLE);
                if (ThemeSettings.getInstance(getAssets()).isNativeHomeCtaRadius()) {
                    float cornerRadius = TelsavikApplication.dpToPx(5.0F, this);
                    // GradientDrawable takes an x and y radius for each of the four corners, hence
                    // eight equal 5dp values.
                    bgdShapeCTA.setCornerRadii(new float[]
                            {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
                }
                bgdShapeCTA.setColor(ThemeSettings.getInstance(getAssets()).getNativeHomeCtaBgdColor());
                if (ThemeSettings.getInstance(getAssets()).isNativeHomeCtaStroke()) {
                    // Optional 3dp border in the theme's stroke color.
                    bgdShapeCTA.setStroke((int) TelsavikApplication.dpToPx(3.0F, this), ThemeSettings.getInstance(getAssets()).getNativeHomeCtaStrokeColor());
                }

                nativeBtnTitle.setBackground(bgdShapeCTA);

                // views that react to clicks on the native ad
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeTitle);
                clickableViews.add(nativeBtnTitle);
                clickableViews.add(nativeImg);
                // Title, button text and image become click targets for the ad inside its
                // container.
                nativeAd.registerViews(this, nativeAdMainContainer, clickableViews);

                // media view supplied by the ad, if any
                View mediaView = nativeAd.getMediaView(this);
                RelativeLayout mediaViewHolder = (RelativeLayout) nativeAdMainContainer.findViewById(R.id.rlMustViewHolder);
                // The holder is cleared before adding, so a second showNativeAd does not leave an
                // old media view behind.
                mediaViewHolder.removeAllViews();
                if (mediaView != null) {
                    mediaViewHolder.addView(mediaView, 0);
                }

                // The ad is reported as shown only after all of its views are filled and
                // registered.
                CmsAds.markNativeAdShown(this, nativeAd.getAdId());

                nativeAdShown = true;

                // The logo and the native container swap visibility, the reverse of showLogo.
                findViewById(R.id.logo).setVisibility(View.GONE);
                nativeAdMainContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
