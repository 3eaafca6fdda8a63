package com.kovacnicaCmsLibrary;

import android.app.Activity;

/**
 * Stand-in for the ad/CMS library's base activity, which can't be had here: a plain Activity with
 * the callbacks the screens override. The real library calls them; here only tests do.
 */
public class CmsBaseActivity extends Activity {

    public void onCmsUpdated(String id) {
    }

    public void onAppRestarted() {
    }

    public void onBannerLoaded(String id) {
    }

    public void onBannerFailed(String id) {
    }

    public void onAdShown(String id) {
    }

    public void onAdFailed(String id) {
    }

    public void onActionFinished(String id) {
    }

    public void onNativeLoaded(String id) {
    }
}
