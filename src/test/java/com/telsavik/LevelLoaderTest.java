/*
 * Reads the bundled levels asset through LevelLoader and checks that there are four levels and
 * that the first has a known layout. It also checks that in every level each value occurs a
 * multiple of four times. Reading a second time must still give four levels, not eight.
 */
package com.telsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telsavik.d.LevelLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** levels.xml is read into levels of four tokens of each value. */
@RunWith(RobolectricTestRunner.class)
public class LevelLoaderTest {

    @After
    public void tearDown() throws Exception {
        // LevelLoader keeps a singleton; clearing it means the next test's first read starts from
        // nothing.
        TestSupport.reset();
    }

    @Test
    public void readsEveryLevelOfTheAssets() {
        ArrayList<int[]> levels = LevelLoader.getLevels(RuntimeEnvironment.getApplication().getAssets());
        assertEquals(4, levels.size());
        assertArrayEquals(new int[]{0, 0, 0, 1, 1, 1, 1, 0}, levels.get(0));
        for (int[] level : levels) {
            // Counts are indexed by token value, so any value below 0 or above 7 throws
            // ArrayIndexOutOfBoundsException and fails the test.
            int[] counts = new int[8];
            for (int value : level) {
                counts[value]++;
            }
            for (int count : counts) {
                assertEquals(0, count % 4);
            }
        }
        // a second read gives the same levels, not twice as many
        assertEquals(4, LevelLoader.getLevels(RuntimeEnvironment.getApplication().getAssets()).size());
    }
}
