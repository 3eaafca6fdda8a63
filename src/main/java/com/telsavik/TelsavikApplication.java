/*
 * Sets up process-wide state once at start. It records the screen size in pixels, registers ad
 * test devices, starts the ad library with two switches read from string resources, and configures
 * the shared ImageLoader that the activities use. It also offers a static dp-to-pixel helper.
 */
package com.telsavik;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.candy.match.color.game.R;
import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CmsAds;

public class TelsavikApplication extends Application {

    private int screenWidth;
    private int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();

        // ISCITAMO REZOLUCIJU EKRANA
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Read once, so the values reflect the orientation at process start; getScreenWidth and
        // getScreenHeight return these stored numbers.
        screenWidth = metrics.widthPixels;
        screenHeight  = metrics.heightPixels ;

        addTestDevices();

        // Each switch is true only when its resource equals YES in any letter case; any other text
        // turns it off.
        CmsAds.init(getResources().getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getResources().getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

        configureImageLoader();

    }

    private void configureImageLoader() {
        // Default options cache images in memory, stretch them to the target size and decode them
        // as RGB_565, which uses 2 bytes per pixel instead of 4.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .build();
        // This must run before any displayImage call. Doing it in Application.onCreate puts it
        // ahead of every activity.
        ImageLoader.getInstance().init(config);
    }

    private void addTestDevices() {

        // Each call registers one device hash with AdSettings as a test device.
        AdSettings.addTestDevice("2bef9a477e82cb8c8c4efe4d92743eaf");

        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");

        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");

        AdSettings.addTestDevice("d139dc96b63e9869dca0112f087f1ff7");

        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");

        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");

        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");

        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");

        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");

        AdSettings.addTestDevice("a5771a0d71fe33c07d7c22b7a0c99555");

    }

    public static float dpToPx(float dp, Context context){
        // Scales by densityDpi over the 160 dpi baseline, so 5 dp on a 480 dpi screen gives 15 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

}
