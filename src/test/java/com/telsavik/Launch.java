/*
 * Starts the app the way a device launcher would: it asks the package manager for the package's
 * launch intent, builds the activity it names, and runs it through setup, which creates, starts,
 * resumes and shows it. It then runs the main looper for ten seconds so delayed work can finish.
 * Next it prints the level number (with " (locked)" when the lock icon is visible), the help count
 * and the reward button's text. Finally it draws the whole window into a bitmap and writes it out
 * as a PNG.
 */
package com.telsavik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.candy.match.color.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: opens the launcher activity as a device does, lets the loading overlay run out,
 * prints what the home screen shows and saves it as target/home.png. Run it with
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The intent comes from the manifest's launcher entry, so the class name below follows
        // whatever activity is declared there.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException unless the declared launcher activity is a
        // MainActivity, which the cast and the view lookups below rely on.
        MainActivity home = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher)
                .setup().get();
        // Robolectric's main looper runs posted and delayed tasks only when idled, so the views
        // are read after ten simulated seconds of timed work have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        System.out.println("Level:  " + text(home, R.id.levelNumber)
                + (home.findViewById(R.id.levelIconLock).getVisibility() == View.VISIBLE ? " (locked)" : ""));
        System.out.println("Helps:  " + text(home, R.id.infoHelp));
        System.out.println("Reward: " + text(home, R.id.buttonReward));

        View root = home.getWindow().getDecorView();
        // The decor view has a size only because setup laid the window out; createBitmap throws on
        // a zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The class-level NATIVE graphics mode is what lets this draw render real pixels into the
        // bitmap.
        root.draw(new android.graphics.Canvas(shot));
        // A relative path resolves against the working directory, so the target directory must
        // already exist there.
        FileOutputStream out = new FileOutputStream("target/home.png");
        // PNG is lossless, so the quality argument of 100 has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved:  target/home.png");
    }

    private static String text(MainActivity home, int id) {
        // The id must name a TextView or a subclass of it; any other view throws
        // ClassCastException here.
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
