/*
 * Gathers the helpers the Robolectric tests share. reset nulls the static instance field of five
 * singleton classes by reflection and clears AlarmScheduler's static alarm handles. It also
 * destroys the image loader and sets no banner, no native ad and no ad refresh for the app's
 * placement ids. Tests call it from @After, so each test rebuilds these objects against its own
 * application. The other helpers read a string resource or the app's prefs, report whether a sound
 * was played, and advance the main looper.
 */
package com.telsavik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;

import com.candy.match.color.game.R;
import com.kovacnicaCmsLibrary.CmsAds;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telsavik.c.ThemeSettings;
import com.telsavik.d.LevelLoader;
import com.telsavik.managers.LoadingManager;
import com.telsavik.managers.SoundManager;
import com.telvoza.reminder.AlarmScheduler;
import com.telvoza.reminder.RewardManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** The app's singletons outlive one Robolectric test; each test clears them when it ends. */
final class TestSupport {

    private TestSupport() {
    }

    static void reset() throws Exception {
        // Each listed class must declare a field named exactly instance; otherwise
        // getDeclaredField throws NoSuchFieldException and the teardown fails.
        for (Class<?> c : new Class<?>[]{ThemeSettings.class, SoundManager.class, RewardManager.class,
                LoadingManager.class, LevelLoader.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // The null receiver works because the field is static.
            instance.set(null, null);
        }
        AlarmScheduler.alarmIntent = null;
        AlarmScheduler.alarmManager = null;
        ImageLoader.getInstance().destroy();
        // Placement ids come from the app's string resources; a null entry makes the getters
        // return no banner or native ad.
        CmsAds.setBanner(string(R.string.bannerId), null);
        CmsAds.setNativeAd(string(R.string.nativeId), null);
        CmsAds.setRefreshAds(false);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(string(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /** Whether the sound was played since the sounds were loaded. */
    static boolean played(int resId) throws Exception {
        Field soundPool = SoundManager.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        // The private soundPool field is read by reflection so that its Robolectric shadow can
        // report which resource ids were played.
        SoundPool pool = (SoundPool) soundPool.get(SoundManager.getInstance(RuntimeEnvironment.getApplication()));
        return shadowOf(pool).wasResourcePlayed(resId);
    }

    static void idleFor(long millis) {
        // With the paused looper, this also moves SystemClock forward by the same amount; zero
        // runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
