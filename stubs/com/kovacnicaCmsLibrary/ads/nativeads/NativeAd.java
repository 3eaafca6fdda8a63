package com.kovacnicaCmsLibrary.ads.nativeads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the ad service's native ad, which can't be had here: the ad's texts and image
 * address, with no media view and no click reporting.
 */
public class NativeAd {

    private final String adId;
    private final String title;
    private final String callToAction;
    private final String imageUrl;

    public NativeAd(String adId, String title, String callToAction, String imageUrl) {
        this.adId = adId;
        this.title = title;
        this.callToAction = callToAction;
        this.imageUrl = imageUrl;
    }

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The service would report clicks on these views; the stand-in has nowhere to report them. */
    public void registerViews(Activity activity, View container, List<View> clickableViews) {
    }

    public View getMediaView(Context context) {
        return null;
    }
}
