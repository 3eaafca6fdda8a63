/*
 * Runs one level of the peg game. onCreate reads the level number from the starting intent, splits
 * that level's values into pegs of four and builds a Board from them. showBoard then rebuilds
 * every peg view from the board after each change. Taps go through onPegTapped, which keeps the
 * picked peg in pickedPeg between taps and asks the board whether a move is allowed, while useHelp
 * adds the board's hint peg and spends one stored help. After each accepted move the board is
 * checked for a solved or stuck state, and finishLevel saves a picture of the board, raises the
 * stored highest level and hands over to the finish screen.
 */
package com.telsavik;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.candy.match.color.game.R;
import com.kovacnicaCmsLibrary.CmsBaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.telsavik.b.StepInterpolator;
import com.telsavik.c.Board;
import com.telsavik.c.Peg;
import com.telsavik.c.ThemeSettings;
import com.telsavik.d.LevelLoader;
import com.telsavik.managers.SoundManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Game screen: plays one level of levels.xml. A tap picks a peg, a tap on another peg moves the
 * picked peg's top token there, and the level ends solved or with no move left.
 */
public class GameActivity extends CmsBaseActivity {

    /**
     * Holds the stored highest unlocked level and the number of helps left, read and written under
     * keys from the string resources.
     */
    private SharedPreferences prefs;
    /**
     * One-based level number, so levelNum - 1 is the index into the loaded level list.
     */
    private int levelNum;
    private int totalLevels;
    private Board board;
    /**
     * The peg whose top token is about to move; null while no peg is picked.
     */
    private Peg pickedPeg;
    private LinearLayout boardView;
    private TextView helpView;
    /**
     * Colour for each token value, indexed by the value itself, so every value in a level must be
     * a valid index into this array.
     */
    private int[] tokenColors;
    /**
     * Animator of the picked peg's view, kept so showBoard can stop it before that view is thrown
     * away.
     */
    private ObjectAnimator blink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
        // Without the extra the first level is played; a number outside 1 to the number of levels
        // makes levels.get throw below.
        levelNum = getIntent().getIntExtra(getString(R.string._intentExtraKey_LevelNum_), 1);

        // The level's values are split into pegs of four, bottom first.
        ArrayList<int[]> levels = LevelLoader.getLevels(getAssets());
        totalLevels = levels.size();
        int[] values = levels.get(levelNum - 1);
        ArrayList<int[]> rows = new ArrayList<>();
        // Assumes the level's length is a multiple of four; for example, eight values give the
        // pegs {v0..v3} and {v4..v7}.
        for (int i = 0; i < values.length; i += 4) {
            rows.add(Arrays.copyOfRange(values, i, i + 4));
        }
        board = Board.create(levelNum, rows.size(), rows);

        TextView levelNumberView = (TextView) findViewById(R.id.levelNumber);
        levelNumberView.setText(String.valueOf(levelNum));
        levelNumberView.setTextColor(ThemeSettings.getInstance(getAssets()).getInGameLevelNumberColor());

        tokenColors = getResources().getIntArray(R.array.token_colors);
        boardView = (LinearLayout) findViewById(R.id.board);
        helpView = (TextView) findViewById(R.id.buttonHelp);
        helpView.setText(String.valueOf(getNumOfHelps()));

        showBoard();
    }

    /**
     * Falls back to the defaultNumOfHelps resource until useHelp first stores a count.
     */
    private int getNumOfHelps() {
        return prefs.getInt(getString(R.string._key_NumOfHelps_), getResources().getInteger(R.integer.defaultNumOfHelps));
    }

    /**
     * Shows every peg with its tokens bottom to top, then the hint peg once a help made it; the
     * picked peg blinks.
     */
    private void showBoard() {
        // The old picked peg's view is removed next, so its blink is stopped rather than left
        // running on a view that is no longer shown.
        if (blink != null) {
            blink.cancel();
        }
        boardView.removeAllViews();
        for (Peg peg : board.getPegs()) {
            addPegView(peg);
        }
        if (board.getHintPeg() != null) {
            addPegView(board.getHintPeg());
        }
    }

    private void addPegView(final Peg peg) {
        // Sizes are given in dp, so pegs keep their size across screen densities.
        int tokenSize = (int) TelsavikApplication.dpToPx(28, this);
        int gap = (int) TelsavikApplication.dpToPx(4, this);

        LinearLayout pegView = new LinearLayout(this);
        pegView.setOrientation(LinearLayout.VERTICAL);
        pegView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pegView.setBackgroundColor(peg.isHint() ? 0xFF00897B : 0xFFB0BEC5);
        pegView.setPadding(gap, gap, gap, gap);
        // A hint peg is drawn one token tall and a normal peg four; with 28 dp tokens and 4 dp
        // gaps, a normal peg's view is 4 × (28 + 4) + 4 = 132 dp tall and 36 dp wide, and a hint
        // peg's view is 36 dp by 36 dp.
        int slots = peg.isHint() ? 1 : 4;
        LinearLayout.LayoutParams pegParams = new LinearLayout.LayoutParams(tokenSize + 2 * gap,
                slots * (tokenSize + gap) + gap);
        pegParams.setMargins(gap, 0, gap, 0);
        pegView.setLayoutParams(pegParams);

        // A vertical layout runs top down, so the top token is added first.
        int[] values = peg.getValues();
        for (int i = values.length - 1; i >= 0; i--) {
            View tokenView = new View(this);
            tokenView.setBackgroundColor(tokenColors[values[i]]);
            LinearLayout.LayoutParams tokenParams = new LinearLayout.LayoutParams(tokenSize, tokenSize);
            tokenParams.setMargins(0, gap, 0, 0);
            tokenView.setLayoutParams(tokenParams);
            pegView.addView(tokenView);
        }

        // The listener holds the Peg object itself, so the tap reaches the same peg the board
        // holds, whatever its position in the layout.
        pegView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPegTapped(peg);
            }
        });
        boardView.addView(pegView);

        // Matched by identity, and showBoard runs again after each tap, so a newly picked peg
        // starts blinking on that rebuild and a put-back peg stops.
        if (peg == pickedPeg) {
            // Alpha swings between 1 and 0.4, 600 ms each way, and repeats until showBoard cancels
            // it.
            blink = ObjectAnimator.ofFloat(pegView, "alpha", 1f, 0.4f);
            blink.setDuration(600);
            blink.setInterpolator(new StepInterpolator());
            blink.setRepeatCount(ValueAnimator.INFINITE);
            blink.setRepeatMode(ValueAnimator.REVERSE);
            blink.start();
        }
    }

    private void onPegTapped(Peg peg) {
        // First tap: only a peg with a token can be picked; an empty peg, whose topValue is -1, is
        // ignored without a sound.
        if (pickedPeg == null) {
            if (peg.topValue() != -1) {
                pickedPeg = peg;
                SoundManager.getInstance(this).play(new int[]{R.raw.ball_out});
            }
        } else if (peg == pickedPeg) {
            pickedPeg = null;
            SoundManager.getInstance(this).play(new int[]{R.raw.ball_in});
        } else if (board.canAccept(pickedPeg.topValue(), peg)) {
            // Popping from the picked peg and pushing onto the target keeps the number of tokens
            // on the board unchanged.
            peg.push(pickedPeg.pop());
            pickedPeg = null;
            SoundManager.getInstance(this).play(new int[]{R.raw.correct_move});
            if (peg.isFull() && peg.isUniform()) {
                SoundManager.getInstance(this).play(new int[]{R.raw.tube_filled});
            }
            // The board is redrawn before the end checks, so saveBoardImage in finishLevel
            // captures the board after this move.
            showBoard();

            // Solved is checked first, so a move that both solves the board and leaves no move
            // counts as a win.
            if (board.isSolved()) {
                finishLevel(true);
            } else if (!board.hasMove()) {
                finishLevel(false);
            }
            // The board was already redrawn above, so the shared redraw below is skipped.
            return;
        } else {
            SoundManager.getInstance(this).play(new int[]{R.raw.wrong_move});
        }
        // Redraw after a pick, a put-back or a refused move, to start or stop the blink.
        showBoard();
    }

    public void useHelp(View view) {
        int numOfHelps = getNumOfHelps();
        // A help is spent only while the board's hint is unused; a second press on the same board
        // does nothing and keeps the count.
        if (numOfHelps > 0 && !board.isHintUsed()) {
            board.useHint();
            numOfHelps--;
            prefs.edit().putInt(getString(R.string._key_NumOfHelps_), numOfHelps).apply();
            // The label is set from the local count rather than read back, since apply writes the
            // preference in the background.
            helpView.setText(String.valueOf(numOfHelps));
            SoundManager.getInstance(this).play(new int[]{R.raw.use_help});
            showBoard();
        } else if (numOfHelps == 0) {
            SoundManager.getInstance(this).play(new int[]{R.raw.no_more_helps});
        }
    }

    /**
     * A solved level unlocks the next one, up to the number of levels; the finish screen gets the
     * level to play next and the saved picture of the board.
     */
    private void finishLevel(boolean solved) {
        SoundManager.getInstance(this).play(new int[]{solved ? R.raw.level_solved : R.raw.level_failed});

        // Example with four levels: solving level 2 gives nextLevelNum 3 and raises a stored
        // maximum of 2 to 3; solving level 4 sets noMoreLevels and keeps 4; a failure keeps the
        // current level for a retry.
        boolean noMoreLevels = solved && levelNum >= totalLevels;
        int nextLevelNum = levelNum;
        if (solved && !noMoreLevels) {
            nextLevelNum = levelNum + 1;
            // The stored maximum only grows, so replaying an earlier level never locks later ones.
            if (prefs.getInt(getString(R.string._key_MaxLevel_), 1) < nextLevelNum) {
                prefs.edit().putInt(getString(R.string._key_MaxLevel_), nextLevelNum).apply();
            }
        }

        // Saved before the finish screen starts, so the file is written by the time that screen
        // loads it.
        saveBoardImage();

        Intent intent = new Intent(this, LevelFinishedActivity.class);
        intent.putExtra(getString(R.string._intentExtraKey_IsLevelSolved_), solved);
        intent.putExtra(getString(R.string._intentExtraKey_LevelNum_), nextLevelNum);
        intent.putExtra(getString(R.string._intentExtraKey_NoMoreLevels_), noMoreLevels);
        startActivity(intent);
        // Closing the game screen means going back from the finish screen does not return to a
        // finished board.
        finish();
    }

    private void saveBoardImage() {
        // Every level uses the same file name, so each finish overwrites the previous picture.
        File imgFile = new File(getFilesDir(), getString(R.string.levelSolutionScreenImageFileName));
        // The last move put new peg views in; they are laid out here, before the next frame would.
        boardView.measure(View.MeasureSpec.makeMeasureSpec(boardView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(boardView.getHeight(), View.MeasureSpec.EXACTLY));
        boardView.layout(boardView.getLeft(), boardView.getTop(), boardView.getRight(), boardView.getBottom());
        // The bitmap takes the board's size as it is on screen; createBitmap needs both sides
        // above zero, so the board must already have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(boardView.getWidth(), boardView.getHeight(), Bitmap.Config.ARGB_8888);
        boardView.draw(new Canvas(bitmap));
        try {
            FileOutputStream out = new FileOutputStream(imgFile);
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e("GameActivity", "Greska pri cuvanju solution slicice!");
        }
        // The file keeps its name from level to level, so the image loader must not show an
        // earlier level's copy from its memory cache.
        MemoryCacheUtils.removeFromCache("file://" + imgFile.getAbsolutePath(), ImageLoader.getInstance().getMemoryCache());
    }
}
