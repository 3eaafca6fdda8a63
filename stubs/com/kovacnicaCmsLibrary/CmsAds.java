package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.ads.nativeads.NativeAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad/CMS service, which can't be had here. It serves no banner or native ad and
 * asks no refresh unless a test hands one in for a placement id; no action is handled.
 */
public class CmsAds {

    private static final Map<String, ViewGroup> banners = new HashMap<>();
    private static final Map<String, NativeAd> nativeAds = new HashMap<>();
    private static boolean refreshAds;

    /** There is no CMS server to read from or to cross-promote through. */
    public static void init(boolean cmsFromServer, boolean withCrossPromotion) {
    }

    /** Hands in a banner for a placement id, as the service would after loading one. */
    public static void setBanner(String id, ViewGroup banner) {
        banners.put(id, banner);
    }

    /** Hands in a native ad for a placement id, as the service would after loading one. */
    public static void setNativeAd(String id, NativeAd nativeAd) {
        nativeAds.put(id, nativeAd);
    }

    public static void setRefreshAds(boolean refresh) {
        refreshAds = refresh;
    }

    public static ViewGroup getBanner(Activity activity, String id) {
        return banners.get(id);
    }

    public static NativeAd getNativeAd(Activity activity, String id) {
        return nativeAds.get(id);
    }

    /** There is no service to report the impression to. */
    public static void markNativeAdShown(Activity activity, String adId) {
    }

    public static boolean shouldRefreshAds() {
        return refreshAds;
    }

    /** No action screen is served, so the caller carries on with its own handling. */
    public static boolean handleAction(Activity activity, String actionId) {
        return false;
    }
}
