/*
 * Drives the ad callbacks of the home and finish screens by hand. Each test hands a banner or
 * native ad to CmsAds under the id from the resources, calls the activity's loaded, failed, shown
 * or action callback, and checks visibility, texts, sizes and overlap of the views. tearDown calls
 * TestSupport.reset after every test.
 */
package com.telsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.candy.match.color.game.R;
import com.kovacnicaCmsLibrary.CmsAds;
import com.kovacnicaCmsLibrary.ads.nativeads.NativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Banner, native ads, the exit action and the loading after a restart, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Longer than 20 characters, so both screens show only its first 20 characters followed by an
     * ellipsis.
     */
    private static final String LONG_TITLE = "The longest title of all ads";

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * The flag marks home as already visited, which skips the first-start loading overlay.
     */
    private static Intent backHome() {
        return new Intent().putExtra(TestSupport.string(R.string._intentExtraKey_AlreadyBeenInMain_), true);
    }

    private static void handInNativeAd() {
        // Registered under the native id, so the next screen that asks for that id gets this ad;
        // the last argument is left null.
        CmsAds.setNativeAd(TestSupport.string(R.string.nativeId), new NativeAd("ad-1", LONG_TITLE, "Install", null));
    }

    /** Where the view stands in its window once the screen is laid out. */
    private static Rect windowRect(View view) {
        // Lets the pending layout run first; before that, position and size can still be zero.
        TestSupport.idleFor(100);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void bannerShowsWhenLoadedAndHidesOnFailure() {
        MainActivity home = HomeTest.startHome(backHome());
        String bannerId = TestSupport.string(R.string.bannerId);
        // Loaded with no banner view handed in, so the holder stays hidden.
        home.onBannerLoaded(bannerId);
        ViewGroup holder = (ViewGroup) home.findViewById(R.id.bannerR);
        assertEquals(View.GONE, holder.getVisibility());

        FrameLayout banner = new FrameLayout(home);
        CmsAds.setBanner(bannerId, banner);
        home.onBannerLoaded(bannerId);
        // The second call checks that a repeated load does not add the banner twice.
        home.onBannerLoaded(bannerId);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(1, holder.getChildCount());
        assertSame(banner, holder.getChildAt(0));

        home.onBannerFailed(bannerId);
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void nativeAdOnHomeTakesTheLogosPlaceUntilARefresh() {
        handInNativeAd();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, backHome()).setup();
        MainActivity home = controller.get();
        View box = home.findViewById(R.id.nativeAdLogo);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.logo).getVisibility());
        TextView title = (TextView) box.findViewById(R.id.txtNativeAdTitle);
        assertEquals(LONG_TITLE.substring(0, 20) + "\u2026", title.getText().toString());
        TextView cta = (TextView) box.findViewById(R.id.txtNativeAdButtonTitle);
        assertEquals("Install", cta.getText().toString());
        assertEquals(Color.parseColor("#FFFFFF"), cta.getCurrentTextColor());
        assertNotNull(cta.getBackground());
        // The ad box must not cover the level picker.
        assertFalse(Rect.intersects(windowRect(box), windowRect(home.findViewById(R.id.levelBox))));

        // A plain stop keeps the ad; only with the refresh flag set does the next restart cycle
        // drop it and bring the logo back.
        controller.pause().stop();
        assertEquals(View.VISIBLE, box.getVisibility());
        CmsAds.setRefreshAds(true);
        controller.restart().resume().pause().stop();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.logo).getVisibility());
    }

    @Test
    public void nativeAdOnTheFinishScreenReplacesTheSolution() {
        Intent finish = new Intent().putExtra(TestSupport.string(R.string._intentExtraKey_IsLevelSolved_), true);
        LevelFinishedActivity finished = Robolectric.buildActivity(LevelFinishedActivity.class, finish).setup().get();
        assertEquals(View.GONE, finished.findViewById(R.id.nativeAdBottom).getVisibility());

        handInNativeAd();
        finished.onNativeLoaded(TestSupport.string(R.string.nativeId));
        View box = finished.findViewById(R.id.nativeAdBottom);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, finished.findViewById(R.id.levelSolutionScreen).getVisibility());
        // On the finish screen the ad box is one third of the screen height.
        assertEquals(((TelsavikApplication) finished.getApplication()).getScreenHeight() / 3, box.getLayoutParams().height);
        assertEquals(LONG_TITLE.substring(0, 20) + "\u2026",
                ((TextView) box.findViewById(R.id.txtNativeAdTitle)).getText().toString());
        // The button text is black here, while home uses white.
        assertEquals(Color.parseColor("#000000"),
                ((TextView) box.findViewById(R.id.txtNativeAdButtonTitle)).getCurrentTextColor());
        assertFalse(Rect.intersects(windowRect(box), windowRect(finished.findViewById(R.id.button_next))));
    }

    @Test
    public void backAndTheExitActionCloseTheHomeScreen() {
        MainActivity home = HomeTest.startHome(backHome());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        MainActivity other = HomeTest.startHome(backHome());
        // The start action leaves home open; only the exit action closes it.
        other.onActionFinished(TestSupport.string(R.string.cms_app_start));
        assertFalse(other.isFinishing());
        other.onActionFinished(TestSupport.string(R.string.cms_app_exit));
        assertTrue(other.isFinishing());
    }

    @Test
    public void loadingShowsAfterARestartAndHidesOnAdCallbacks() {
        MainActivity home = HomeTest.startHome(backHome());
        assertNull(HomeTest.loadingOverlay(home));
        // an ad shown while no loading is up leaves the next loading free to hide
        home.onAdShown(TestSupport.string(R.string.cms_app_start));

        home.onAppRestarted();
        assertNotNull(HomeTest.loadingOverlay(home));
        // The overlay is gone at most 1500 ms after the ad is shown, and at most 1000 ms after the
        // failure below.
        home.onAdShown(TestSupport.string(R.string.cms_app_start));
        TestSupport.idleFor(1500);
        assertNull(HomeTest.loadingOverlay(home));

        home.onAppRestarted();
        assertNotNull(HomeTest.loadingOverlay(home));
        home.onAdFailed(TestSupport.string(R.string.cms_app_start));
        TestSupport.idleFor(1000);
        assertNull(HomeTest.loadingOverlay(home));
    }
}
