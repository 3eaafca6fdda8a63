/*
 * Shows the end-of-level screen. Each resume reads the level number and the solved or failed flag
 * from the launching intent, then loads a saved solution screenshot from internal storage. When
 * the theme allows, a native ad in the bottom panel replaces that screenshot. Ad callbacks from
 * the base activity (onCmsUpdated, onNativeLoaded, banner and interstitial events) lead into
 * loadNativeAd and the banner holder. The adShown flag is set by setNativeAdLayout and cleared by
 * hideNativeAd, and it keeps onNativeLoaded from laying a new ad over one already shown. Leaving
 * the screen hands levelNum to MainActivity (back, or no more levels) or to GameActivity.
 */
package com.telsavik;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.candy.match.color.game.R;
import com.kovacnicaCmsLibrary.CmsBaseActivity;
import com.kovacnicaCmsLibrary.ads.nativeads.NativeAd;
import com.kovacnicaCmsLibrary.CmsAds;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.telsavik.managers.LoadingManager;
import com.telsavik.c.ThemeSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LevelFinishedActivity extends CmsBaseActivity {

    /**
     * Level passed on when leaving. It is set on every resume, first from the saved max level and
     * then overridden by the intent extra when one is present.
     */
    private int levelNum;
    private ImageView solutionImage;
    /**
     * True when the launching intent says there is no further level; goPlay then goes back to the
     * main screen instead of starting a game.
     */
    private boolean noMoreLevels;
    /**
     * True while the native ad panel is showing. onNativeLoaded reads it so that a newly loaded ad
     * is not put over one already on screen.
     */
    private boolean adShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_finished);

        solutionImage = (ImageView) findViewById(R.id.levelSolutionScreen);
        // Reset here as well as in hideNativeAd, so a freshly created screen accepts its first
        // native ad.
        adShown = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        // The default comes from stored preferences. For example, a stored max level of 7 with no
        // intent extra gives levelNum 7, and with the preference also absent the value is 1.
        levelNum = this.getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE).getInt(
                getString(R.string._key_MaxLevel_), 1);

        levelNum = getIntent().getIntExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
        noMoreLevels = getIntent().getBooleanExtra(getString(R.string._intentExtraKey_NoMoreLevels_), false);

        // Only the images change between solved and failed. goPlay launches the same levelNum in
        // both cases, so whether the button acts as next or retry depends on the number the caller
        // put in the intent.
        if (getIntent().getBooleanExtra(getString(R.string._intentExtraKey_IsLevelSolved_), false)){
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.level_solved);
            ((ImageView) findViewById(R.id.button_next)).setImageResource(R.drawable.next_btn);
        } else {
            ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.level_failed);
            ((ImageView) findViewById(R.id.button_next)).setImageResource(R.drawable.retry_btn);
        }

        String solutionImageFileName = getString(R.string.levelSolutionScreenImageFileName);

        File imgFile = new File(this.getFilesDir(), solutionImageFileName);
        try {
            ImageLoader.getInstance().displayImage("file://" + imgFile.getAbsolutePath(), solutionImage);
        } catch(Exception e) {Log.e("LevelFinAct", "Greska pri ucitavanju solution slicice!");}

        // Reapplied on every resume so the system bars are hidden again whenever the screen comes
        // back.
        hideSystemUi();

        // The native ad is only requested when the theme enables it; the same check guards
        // onCmsUpdated and onNativeLoaded.
        if (ThemeSettings.getInstance(getAssets()).isNativeFinish()) {
            loadNativeAd();
        }

    }

    public void loadNativeAd() {

            // Whatever the library returns, including null, goes straight to setNativeAdLayout,
            // which hides the panel on null.
            NativeAd nativeAd = CmsAds.getNativeAd(LevelFinishedActivity.this, getString(R.string.nativeId));
            setNativeAdLayout(nativeAd);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The ad is hidden only when the activity is stopping without finishing and the ad manager
        // asks for it. adShown is reset, so onNativeLoaded can show a new one.
        if (!isFinishing() && CmsAds.shouldRefreshAds()) {
            hideNativeAd();
        }

    }

    private void setNativeAdLayout(NativeAd nativeAd) {

        // With no ad, the panel is hidden, the solution image is shown and adShown is cleared.
        if (nativeAd == null) {
            hideNativeAd();
        } else {

            LinearLayout nativeAdBottom = null;

            // The layout may lack the panel. Then nothing below runs and adShown stays false, so a
            // later onNativeLoaded can try again.
            if (findViewById(R.id.nativeAdBottom) != null) {
                nativeAdBottom = (LinearLayout) findViewById(R.id.nativeAdBottom);
            }

            if (nativeAdBottom != null) {

                nativeAdBottom.setBackgroundColor(ThemeSettings.getInstance(getAssets()).getNativeFinishBgdColor());

                ImageView image = (ImageView) nativeAdBottom.findViewById(R.id.imgNativeAd);

                try {
                    ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(), image);
                } catch (Exception e) {
                    Log.i("LevelFinAct", "Greska pri ucitavanju nativa ad slike!");
                }

                CMSAutoResizeTextView title = (CMSAutoResizeTextView) nativeAdBottom.findViewById(R.id.txtNativeAdTitle);

                String titleStr = nativeAd.getTitle();
                // Titles longer than 20 characters are cut to their first 20 plus an ellipsis, so
                // a 25-character title shows as 21 characters.
                if (titleStr.length() > 20) {
                    titleStr = titleStr.substring(0, 20) + "\u2026";
                }

                title.setText(titleStr);
                title.setTextColor(ThemeSettings.getInstance(getAssets()).getNativeFinishTitleColor());

                CMSAutoResizeTextView buttonTxt = (CMSAutoResizeTextView) nativeAdBottom.findViewById(R.id.txtNativeAdButtonTitle);
                buttonTxt.setText(nativeAd.getCallToAction());
                buttonTxt.setTextColor(ThemeSettings.getInstance(getAssets()).getNativeFinishCtaTextColor());

                GradientDrawable border = new GradientDrawable();
                border.setShape(GradientDrawable.RECTANGLE);
                if (ThemeSettings.getInstance(getAssets()).isNativeFinishCtaRadius()) {
                    float bgRad = TelsavikApplication.dpToPx(5, this);
                    // GradientDrawable takes an x and a y radius for each of the four corners,
                    // hence eight equal values. The 5 dp are converted to pixels with the app's
                    // density helper.
                    float[] rad = {bgRad, bgRad, bgRad, bgRad, bgRad, bgRad, bgRad, bgRad};
                    border.setCornerRadii(rad);
                }
                border.setColor(ThemeSettings.getInstance(getAssets()).getNativeFinishCtaBgdColor());
                if (ThemeSettings.getInstance(getAssets()).isNativeFinishCtaStroke()) {
                    // The stroke width is 3 dp converted to pixels and truncated to int.
                    border.setStroke((int)TelsavikApplication.dpToPx(3,this), ThemeSettings.getInstance(getAssets()).getNativeFinishCtaStrokeColor());
                }
                buttonTxt.setBackground(border);

                // Title, call-to-action and image are the views registered as clickable for the
                // ad, with nativeAdBottom as the container.
                List<View> clickableViews = new ArrayList<View>();
                clickableViews.add(title);
                clickableViews.add(buttonTxt);
                clickableViews.add(image);

                nativeAd.registerViews(this, nativeAdBottom, clickableViews);

                View mediaView = nativeAd.getMediaView(LevelFinishedActivity.this);

                RelativeLayout mediaViewHolder = (RelativeLayout) nativeAdBottom.findViewById(R.id.rlMustViewHolder);
                // Cleared before adding so repeated loads from onCmsUpdated or onNativeLoaded
                // don't stack media views. When the ad has no media view, the holder stays empty.
                mediaViewHolder.removeAllViews();

                if (mediaView != null) {
                    mediaViewHolder.addView(mediaView, 0);
                }

                CmsAds.markNativeAdShown(LevelFinishedActivity.this, nativeAd.getAdId());

                // This stops onNativeLoaded from replacing an ad that is already on screen.
                adShown = true;

                // The ad and the solution screenshot never show together; hideNativeAd reverses
                // this step.
                findViewById(R.id.levelSolutionScreen).setVisibility(View.GONE);

                nativeAdBottom.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams nativeAdParams = (RelativeLayout.LayoutParams) nativeAdBottom
                        .getLayoutParams();

                // The panel height is a third of the screen height read at app start, so 1920 px
                // gives 640 px. The cast requires the panel's parent to be a RelativeLayout.
                nativeAdParams.height = ((TelsavikApplication) getApplication()).getScreenHeight() / 3;
                nativeAdBottom.setLayoutParams(nativeAdParams);

            }

        }

    }

    @Override
    public void onCmsUpdated(String placementId) {
        super.onCmsUpdated(placementId);

        // Every CMS update retries the native ad without checking adShown, so an ad already on
        // screen can be replaced from here.
        if (ThemeSettings.getInstance(getAssets()).isNativeFinish()) {
            loadNativeAd();
        }

    }

    @Override
    public void onAppRestarted() {
        super.onAppRestarted();

        // The loading screen for the app-start placement is shown or skipped according to the
        // theme's after-restart setting.
        LoadingManager.getInstance().showOptional(LevelFinishedActivity.this, getString(R.string.cms_app_start),
                ThemeSettings.getInstance(getAssets()).isShowLoadingAfterRestart());

    }

    public void hideNativeAd() {

        if (findViewById(R.id.nativeAdBottom) != null) {
            findViewById(R.id.nativeAdBottom).setVisibility(View.GONE);
        }

        // The solution screenshot comes back whenever the ad is hidden.
        findViewById(R.id.levelSolutionScreen).setVisibility(View.VISIBLE);

        adShown = false;

    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished here. FLAG_ACTIVITY_CLEAR_TOP
        // brings an existing MainActivity to the front and closes the activities above it in the
        // task. The level number and an already-in-main flag go along with it.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
        i.putExtra(getString(R.string._intentExtraKey_AlreadyBeenInMain_), true);
        startActivity(i);
    }



    public void goPlay(View view) {
        // With no levels left, the play button behaves like back.
        if (noMoreLevels) {
            onBackPressed();
        } else {
            Intent i = new Intent(this, GameActivity.class);
            // CLEAR_TOP reuses a GameActivity already in the task below this screen and finishes
            // the activities above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
            startActivity(i);
        }

    }



    private void hideSystemUi(){
        // KitKat and newer get sticky immersive mode, where bars swiped into view hide again by
        // themselves. Older versions only hide the status bar and the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Hide the status bar and navigation bar.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being set up counts as available; no active network gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBannerLoaded(String s) {

        // The library may return null when no banner is ready, and the holder is then left
        // untouched.
        ViewGroup adLayout = CmsAds.getBanner(LevelFinishedActivity.this, getString(R.string.bannerId));

        if (adLayout != null) {
            RelativeLayout adLayoutHolder = (RelativeLayout) findViewById(R.id.bannerR);
            // The old banner is removed first so only one banner view sits in the holder.
            adLayoutHolder.removeAllViews();
            adLayoutHolder.addView(adLayout);
            adLayoutHolder.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBannerFailed(String placementId) {
        findViewById(R.id.bannerR).setVisibility(View.GONE);
    }

    @Override
    public void onAdShown(String placementId) {
        super.onAdShown(placementId);

        // The loading screen is dismissed only while the activity is still alive; a failed ad uses
        // dismissWithCallback instead.
        if (!isFinishing()) {
            LoadingManager.getInstance().dismiss();
        }

    }

    @Override
    public void onAdFailed(String placementId) {
        super.onAdFailed(placementId);

        if (!isFinishing()) {
            LoadingManager.getInstance().dismissWithCallback();
        }

    }

    @Override
    public void onNativeLoaded(String placementId) {
        super.onNativeLoaded(placementId);

        // All four conditions must hold: the event is for this screen's native placement
        // (case-insensitive), the theme enables it, a network is connected or connecting, and no
        // native ad is already shown.
        if (placementId.equalsIgnoreCase(getString(R.string.nativeId)) &&
                ThemeSettings.getInstance(getAssets()).isNativeFinish() &&
                isNetworkAvailable() &&
                !adShown) {

            loadNativeAd();

        }

    }

}
