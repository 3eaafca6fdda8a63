/*
 * Plays real levels from the level file through the game screen. Helpers start a game from the
 * home screen or from a level intent, tap board children by index and collect the intent the game
 * hands to the finish screen. Tests then check the sounds played, the stored highest level and
 * help count, the extras passed on and what the finish screen shows, including the saved board
 * picture. Native graphics mode makes views draw real pixels, so the saved picture can be decoded
 * and searched for token colours.
 */
package com.telsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.candy.match.color.game.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

/** The game played from the home screen, and its solved and failed ends on the finish screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    /**
     * Each pair is a from-peg and a to-peg index; level 1 starts with two full pegs and two empty
     * ones, and these three moves sort it.
     */
    private static final int[][] SOLVE_LEVEL_1 = {{0, 2}, {1, 0}, {2, 1}};

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    static GameActivity startGame(Intent intent) {
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Runs the tasks queued on the main looper during setup before the test looks at the
        // views.
        TestSupport.idleFor(0);
        return game;
    }

    static GameActivity playFromHome(int maxLevel) {
        // Home opens its level picker at the stored highest level, so goPlay starts that level.
        TestSupport.prefs().edit().putInt(TestSupport.string(R.string._key_MaxLevel_), maxLevel).apply();
        MainActivity home = HomeTest.startHome(new Intent());
        home.goPlay(null);
        return startGame(shadowOf(home).getNextStartedActivity());
    }

    static Intent levelIntent(int levelNum) {
        return new Intent().putExtra(TestSupport.string(R.string._intentExtraKey_LevelNum_), levelNum);
    }

    /**
     * The board's children are the pegs in board order, followed by the hint peg once a help is
     * used.
     */
    static void tap(GameActivity game, int peg) {
        ((ViewGroup) game.findViewById(R.id.board)).getChildAt(peg).performClick();
        TestSupport.idleFor(0);
    }

    static void play(GameActivity game, int[][] moves) {
        for (int[] move : moves) {
            tap(game, move[0]);
            tap(game, move[1]);
        }
    }

    /**
     * Fails the test unless the game closed itself and started the finish screen.
     */
    static Intent finishIntent(GameActivity game) {
        assertTrue(game.isFinishing());
        Intent finish = shadowOf(game).getNextStartedActivity();
        assertEquals(LevelFinishedActivity.class.getName(), finish.getComponent().getClassName());
        return finish;
    }

    /** Whether the picture has a pixel of about that colour (the image loader keeps 16 bits a pixel). */
    private static boolean shows(Bitmap picture, int colour) {
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                int pixel = picture.getPixel(x, y);
                // With five or six bits a channel, a channel value can come back a few steps off,
                // hence the tolerance of under 8 on each of red, green and blue.
                if (Math.abs(Color.red(pixel) - Color.red(colour)) < 8 && Math.abs(Color.green(pixel) - Color.green(colour)) < 8
                        && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 8) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int tokensOn(GameActivity game, int peg) {
        // A peg view has one child per token, so its child count is the peg's token count.
        return ((ViewGroup) ((ViewGroup) game.findViewById(R.id.board)).getChildAt(peg)).getChildCount();
    }

    @Test
    public void solvingLevelOneUnlocksTheNextAndGoesHomeAtIt() throws Exception {
        GameActivity game = playFromHome(1);
        assertEquals("1", ((TextView) game.findViewById(R.id.levelNumber)).getText().toString());
        // Four pegs and no hint peg at the start of level 1.
        assertEquals(4, ((ViewGroup) game.findViewById(R.id.board)).getChildCount());

        play(game, SOLVE_LEVEL_1);
        assertTrue(TestSupport.played(R.raw.tube_filled));
        assertTrue(TestSupport.played(R.raw.level_solved));
        // Solving level 1 raised the stored highest level from 1 to 2.
        assertEquals(2, TestSupport.prefs().getInt(TestSupport.string(R.string._key_MaxLevel_), 1));
        // the saved picture shows the board: both full pegs in their colours
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(
                new File(game.getFilesDir(), TestSupport.string(R.string.levelSolutionScreenImageFileName))));
        int[] colours = game.getResources().getIntArray(R.array.token_colors);
        assertTrue(shows(saved, colours[0]) && shows(saved, colours[1]));

        Intent finish = finishIntent(game);
        assertTrue(finish.getBooleanExtra(TestSupport.string(R.string._intentExtraKey_IsLevelSolved_), false));
        assertEquals(2, finish.getIntExtra(TestSupport.string(R.string._intentExtraKey_LevelNum_), 0));
        assertFalse(finish.getBooleanExtra(TestSupport.string(R.string._intentExtraKey_NoMoreLevels_), true));

        LevelFinishedActivity finished = Robolectric.buildActivity(LevelFinishedActivity.class, finish).setup().get();
        assertEquals(R.drawable.level_solved,
                shadowOf(((ImageView) finished.findViewById(R.id.title)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.next_btn,
                shadowOf(((ImageView) finished.findViewById(R.id.button_next)).getDrawable()).getCreatedFromResId());
        ImageView solution = (ImageView) finished.findViewById(R.id.levelSolutionScreen);
        Drawable placeholder = solution.getDrawable();
        // The image loader fills the view off the main thread, so the test polls up to 100 × 50
        // ms, five seconds, for the placeholder to be replaced.
        for (int i = 0; i < 100 && solution.getDrawable() == placeholder; i++) {
            Thread.sleep(50);
            TestSupport.idleFor(0);
        }
        assertTrue(shows(((BitmapDrawable) solution.getDrawable()).getBitmap(), colours[0]));

        finished.onBackPressed();
        MainActivity home = HomeTest.startHome(shadowOf(finished).getNextStartedActivity());
        // Going back from the finish screen leads home at the next level, already unlocked.
        assertEquals("2", ((TextView) home.findViewById(R.id.levelNumber)).getText().toString());
        assertEquals(android.view.View.INVISIBLE, home.findViewById(R.id.levelIconLock).getVisibility());
    }

    @Test
    public void aBoardWithNoMoveFailsAndRetriesTheLevel() throws Exception {
        GameActivity game = playFromHome(2);
        // Two moves that leave level 2 with no legal move, so it ends as failed.
        play(game, new int[][]{{3, 4}, {3, 5}});
        assertTrue(TestSupport.played(R.raw.level_failed));
        // A failure leaves the stored highest level at 2.
        assertEquals(2, TestSupport.prefs().getInt(TestSupport.string(R.string._key_MaxLevel_), 1));

        Intent finish = finishIntent(game);
        assertFalse(finish.getBooleanExtra(TestSupport.string(R.string._intentExtraKey_IsLevelSolved_), true));
        assertEquals(2, finish.getIntExtra(TestSupport.string(R.string._intentExtraKey_LevelNum_), 0));

        LevelFinishedActivity finished = Robolectric.buildActivity(LevelFinishedActivity.class, finish).setup().get();
        assertEquals(R.drawable.level_failed,
                shadowOf(((ImageView) finished.findViewById(R.id.title)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.retry_btn,
                shadowOf(((ImageView) finished.findViewById(R.id.button_next)).getDrawable()).getCreatedFromResId());

        finished.goPlay(null);
        Intent retry = shadowOf(finished).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("2", ((TextView) startGame(retry).findViewById(R.id.levelNumber)).getText().toString());
    }

    @Test
    public void theLastLevelLeadsHome() {
        TestSupport.prefs().edit().putInt(TestSupport.string(R.string._key_MaxLevel_), 4).apply();
        GameActivity game = startGame(levelIntent(4));
        // A full solution of the last level in fifteen moves.
        play(game, new int[][]{{0, 4}, {1, 5}, {2, 1}, {2, 4}, {2, 5}, {0, 2}, {3, 2}, {3, 5}, {3, 4}, {0, 3},
                {0, 5}, {1, 3}, {1, 3}, {1, 2}, {1, 4}});

        Intent finish = finishIntent(game);
        assertTrue(finish.getBooleanExtra(TestSupport.string(R.string._intentExtraKey_NoMoreLevels_), false));
        assertEquals(4, finish.getIntExtra(TestSupport.string(R.string._intentExtraKey_LevelNum_), 0));
        // Level 4 is the last, so nothing new is unlocked and the maximum stays 4.
        assertEquals(4, TestSupport.prefs().getInt(TestSupport.string(R.string._key_MaxLevel_), 1));

        LevelFinishedActivity finished = Robolectric.buildActivity(LevelFinishedActivity.class, finish).setup().get();
        finished.goPlay(null);
        // With no more levels, the finish screen's play button goes home instead of starting a new
        // game.
        assertEquals(MainActivity.class.getName(), shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapsPickPutBackAndRefuseWrongMoves() throws Exception {
        GameActivity game = playFromHome(1);
        // Peg 2 starts empty, so tapping it picks nothing and plays no sound.
        tap(game, 2);
        assertFalse(TestSupport.played(R.raw.ball_out));

        tap(game, 0);
        assertTrue(TestSupport.played(R.raw.ball_out));
        // Tapping the picked peg again puts it back.
        tap(game, 0);
        assertTrue(TestSupport.played(R.raw.ball_in));

        tap(game, 0);
        // Both pegs are full, so the board refuses the move and each keeps four tokens.
        tap(game, 1);
        assertTrue(TestSupport.played(R.raw.wrong_move));
        assertEquals(4, tokensOn(game, 0));
        assertEquals(4, tokensOn(game, 1));

        // the peg stays picked after a refused move
        tap(game, 3);
        assertTrue(TestSupport.played(R.raw.correct_move));
        assertEquals(3, tokensOn(game, 0));
        assertEquals(1, tokensOn(game, 3));
        assertFalse(game.isFinishing());
    }

    @Test
    public void helpAddsTheHintPegOnceAndCountsDown() throws Exception {
        GameActivity game = playFromHome(1);
        TextView help = (TextView) game.findViewById(R.id.buttonHelp);
        // Three helps when none are stored, from the default resource.
        assertEquals("3", help.getText().toString());

        game.useHelp(help);
        assertTrue(TestSupport.played(R.raw.use_help));
        assertEquals("2", help.getText().toString());
        assertEquals(2, TestSupport.prefs().getInt(TestSupport.string(R.string._key_NumOfHelps_), 0));
        // The hint peg is added as a fifth child after the four pegs.
        assertEquals(5, ((ViewGroup) game.findViewById(R.id.board)).getChildCount());

        // A second help on the same board spends nothing.
        game.useHelp(help);
        assertEquals("2", help.getText().toString());

        // the hint peg takes one token and gives it back
        tap(game, 0);
        tap(game, 4);
        assertEquals(1, tokensOn(game, 4));
        tap(game, 4);
        tap(game, 2);
        assertEquals(0, tokensOn(game, 4));
        assertEquals(1, tokensOn(game, 2));

        // With no helps left, a fresh game of level 1 gets no hint peg and plays the no-helps
        // sound.
        TestSupport.prefs().edit().putInt(TestSupport.string(R.string._key_NumOfHelps_), 0).apply();
        GameActivity next = startGame(levelIntent(1));
        next.useHelp(null);
        assertTrue(TestSupport.played(R.raw.no_more_helps));
        assertEquals(4, ((ViewGroup) next.findViewById(R.id.board)).getChildCount());
    }
}
