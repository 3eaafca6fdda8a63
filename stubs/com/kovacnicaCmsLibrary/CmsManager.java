package com.kovacnicaCmsLibrary;

import android.app.Activity;

/**
 * Stand-in for the ad/CMS service's loading and page-load reports, which can't be had here: there
 * is no server to report to.
 */
public class CmsManager {

    public static void loadingStarted() {
    }

    public static void loadingFinished() {
    }

    public static void reportPageLoad(Activity activity, String pageName) {
    }
}
