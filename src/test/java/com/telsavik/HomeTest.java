/*
 * Starts the home screen under Robolectric with different stored values and intent extras. It
 * checks the first-start loading overlay, the level picker's range and lock, the level icon, the
 * sound toggle and the theme colours. startHome and loadingOverlay are also used by the other test
 * classes to reach the home screen and its overlay.
 */
package com.telsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.candy.match.color.game.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telsavik.managers.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start, the level picker, the sound toggle and the theme on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    static MainActivity startHome(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the tasks queued on the main looper, so views set up by posted work are in place.
        TestSupport.idleFor(0);
        return controller.get();
    }

    static View loadingOverlay(MainActivity home) {
        // The overlay is found by its tag anywhere under the content view; null means no loading
        // is showing.
        return home.findViewById(android.R.id.content).findViewWithTag("loading_manager_tag");
    }

    @Test
    public void firstStartShowsLoadingUntilItsTimeout() {
        // The image loader is set up by the time a test runs, before any activity has started.
        assertTrue(ImageLoader.getInstance().isInited());

        MainActivity home = startHome(new Intent());
        View overlay = loadingOverlay(home);
        assertNotNull(overlay);
        // The progress bar is the overlay's second child.
        ProgressBar bar = (ProgressBar) ((ViewGroup) overlay).getChildAt(1);
        TestSupport.idleFor(3500);
        // At 3.5 s the bar is partway, neither empty nor full.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());

        TestSupport.idleFor(5000);
        // After 8.5 s in all, the overlay has gone by itself.
        assertNull(loadingOverlay(home));
    }

    @Test
    public void returningToHomeSkipsTheLoading() {
        Intent intent = new Intent().putExtra(TestSupport.string(R.string._intentExtraKey_AlreadyBeenInMain_), true);
        assertNull(loadingOverlay(startHome(intent)));
    }

    @Test
    public void levelPickerClampsAndLocks() {
        TestSupport.prefs().edit().putInt(TestSupport.string(R.string._key_MaxLevel_), 2).apply();
        MainActivity home = startHome(new Intent());
        TextView level = (TextView) home.findViewById(R.id.levelNumber);
        // The picker opens at the stored highest level, which is unlocked.
        assertEquals("2", level.getText().toString());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.levelIconLock).getVisibility());

        home.goRightLevel(null);
        assertEquals("3", level.getText().toString());
        // Level 3 is above the stored maximum, so it shows the lock and goPlay starts nothing.
        assertEquals(View.VISIBLE, home.findViewById(R.id.levelIconLock).getVisibility());
        home.goPlay(null);
        assertNull(shadowOf(home).getNextStartedActivity());

        home.goRightLevel(null);
        home.goRightLevel(null);
        // The picker stops at level 4 however often right is pressed.
        assertEquals("4", level.getText().toString());

        for (int i = 0; i < 5; i++) {
            home.goLeftLevel(null);
        }
        // Five steps left from 4 stop at 1, where the left button is hidden.
        assertEquals("1", level.getText().toString());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.buttonLeft).getVisibility());

        home.goPlay(null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(TestSupport.string(R.string._intentExtraKey_LevelNum_), 0));
    }

    @Test
    public void levelIconFollowsTheLevelRange() {
        // Each case is a level number and the icon expected for it; 50 and 51 fall on either side
        // of an icon change.
        int[][] cases = {{50, R.drawable.title_tube_1}, {51, R.drawable.title_tube_3}, {101, R.drawable.title_tube_4}};
        for (int[] c : cases) {
            Intent intent = new Intent().putExtra(TestSupport.string(R.string._intentExtraKey_LevelNum_), c[0]);
            ImageView icon = (ImageView) startHome(intent).findViewById(R.id.levelIcon);
            assertEquals(c[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void soundToggleSavesSwapsAndMutes() throws Exception {
        MainActivity home = startHome(new Intent());
        SoundManager sounds = SoundManager.getInstance(home);
        int[] all = {R.raw.ball_in, R.raw.ball_out, R.raw.click, R.raw.correct_move, R.raw.level_failed,
                R.raw.level_solved, R.raw.no_more_helps, R.raw.tube_filled, R.raw.use_help, R.raw.wrong_move};
        for (int resId : all) {
            // All ten sound effects are loaded once home has started.
            assertTrue(sounds.isLoaded(resId));
        }
        ImageView toggle = (ImageView) home.findViewById(R.id.buttonSoundToggle);
        assertEquals(R.drawable.sound_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        home.toggleSound(toggle);
        // Turning sound off is stored and swaps the icon, and the picker's click is then silent.
        assertFalse(TestSupport.prefs().getBoolean(TestSupport.string(R.string._key_SelectedValue_SoundOn_), true));
        assertEquals(R.drawable.sound_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        home.goRightLevel(null);
        assertFalse(TestSupport.played(R.raw.click));

        home.toggleSound(toggle);
        assertEquals(R.drawable.sound_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // After sound is turned back on, a click has been played.
        assertTrue(TestSupport.played(R.raw.click));
    }

    @Test
    public void themeColoursReachTheHomeScreen() {
        MainActivity home = startHome(new Intent());
        // The level number and the help count take their colours from the theme.
        assertEquals(Color.parseColor("#FFFFFF"), ((TextView) home.findViewById(R.id.levelNumber)).getCurrentTextColor());
        assertEquals(Color.parseColor("#FFEB3B"), ((TextView) home.findViewById(R.id.infoHelp)).getCurrentTextColor());
        // The help count shows the default of three.
        assertEquals("3", ((TextView) home.findViewById(R.id.infoHelp)).getText().toString());
    }
}
