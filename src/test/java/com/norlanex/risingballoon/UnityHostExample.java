/*
 * Runs MainActivity through each public call once (events, a level and a purchase) and prints
 * every log line, Unity messages included.
 */
package com.norlanex.risingballoon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: launches MainActivity, plays the game's Unity scripts and shows the log.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void play() {
        // Copies every log line, at each level and tag, to standard output.
        ShadowLog.stream = System.out;
        MainActivity game = MainActivityTest.launch();
        game.TrackEvent("balloon_popped");
        game.TrackEvent("shop_opened", "from=menu\nlevel=3");
        game.LevelStart("1");
        game.LevelFinish("1");
        // The store is empty and no result is delivered, so this purchase never finishes.
        game.pay("com.norlanex.risingballoon199");
        MainActivityTest.controller.pause();
    }
}
