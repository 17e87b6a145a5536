/*
 * Robolectric tests that drive MainActivity through its public calls and check what it sends to
 * Unity, which dialog it shows and what Umeng writes to its preferences. The launch method builds
 * a fresh activity and stores the controller and activity in static fields that the dialog and
 * umeng helpers and the nested tests read, so it must run first in each test. The billing stub's
 * static price and owned stores are shared by every test in a process and are emptied after each
 * one.
 */
package com.norlanex.risingballoon;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.common.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

// Umeng keeps the first context of a process: surefire runs each nested class in a process of its own.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SKU = "com.norlanex.risingballoon199";
    static ActivityController<MainActivity> controller;
    static MainActivity game;

    /**
     * Robolectric's setup runs the activity through create, start and resume before returning it.
     */
    static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return game = controller.get();
    }

    static List<String> unity() {
        // Posted main-looper tasks run first, so messages sent to Unity from them are logged
        // before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the messages are kept, in log order, so tests compare the exact sequence of Unity
        // calls.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static ProgressDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    // Umeng records from a worker thread
    static boolean umeng(Predicate<SharedPreferences> record) throws InterruptedException {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences p = game.getSharedPreferences("umeng_general_config", 0);
        // Polls up to 50 times with 100 ms sleeps, about five seconds in all; the sleep sits in
        // the update clause, so a match on the first check returns at once.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) if (record.test(p)) return true;
        return false;
    }

    /**
     * Clears the shared store so prices or owned items from one test never reach the next.
     */
    @After
    public void emptyStore() { IabHelper.prices.clear(); IabHelper.owned.clear(); }

    @Test
    public void launchSendsPricesAndConsumesOwned() {
        IabHelper.prices.put(SKU, "$1.99");
        // One priced SKU and a different owned one: the expected log has the owned SKU reported as
        // PayResult first, then PayInfo listing the priced SKU as "sku;price|".
        IabHelper.owned.add("com.norlanex.risingballoon399");
        assertTrue(shadowOf(launch()).getContentView() instanceof UnityPlayer);
        assertEquals(asList("Platform.PayResult(com.norlanex.risingballoon399)", "Platform.PayInfo(" + SKU + ";$1.99|)"), unity());
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() {
        // With an empty store, PayInfo is expected with nothing inside the parentheses.
        launch().pay(SKU);
        assertTrue(dialog().isShowing());
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // The store screen must be opened with request code 1, the code the billing helper later
        // matches.
        assertEquals(1, screen.requestCode);
        // RESULT_OK makes the stub add the SKU to owned and report success; the test then expects
        // a PayResult for that SKU and the dialog closed.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertEquals(asList("Platform.PayInfo()", "Platform.PayResult(" + SKU + ")"), unity());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void cancelAndOtherResultsSendNothing() {
        launch().pay(SKU);
        // Code 2 does not match the stored purchase code, so the stub's handleActivityResult
        // returns false and the dialog must stay open.
        game.onActivityResult(2, Activity.RESULT_OK, null);
        assertTrue(dialog().isShowing());
        // A cancel gives the listener a failure: the dialog must close and no PayResult is sent.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(dialog().isShowing());
        assertEquals(asList("Platform.PayInfo()"), unity());
    }

    @Test
    public void progressDialogShowsAndCloses() {
        launch().ShowProgressDialog();
        assertEquals("Please waiting.....", shadowOf(dialog()).getMessage());
        assertTrue(dialog().isShowing());
        game.CloseProgressDialog();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void myLogLogsErrorUnderADPlugin() {
        launch().myLog("hello");
        // LogItem equality compares level, tag, message and throwable, so this needs an ERROR
        // entry whose text is exactly "hello".
        assertTrue(ShadowLog.getLogsForTag("ADPlugin").contains(new ShadowLog.LogItem(Log.ERROR, "ADPlugin", "hello", null)));
    }

    @RunWith(RobolectricTestRunner.class)
    public static class UmengSessionTest {
        @Test
        public void resumeStartsAndPauseEndsTheSession() throws Exception {
            launch();
            // The default of 1 makes a missing end time fail; 0 means the session is still open.
            assertTrue(umeng(p -> p.contains("session_id") && p.getLong("session_end_time", 1) == 0));
            controller.pause();
            // Here the default is 0, so the check passes only once an end time has been written.
            assertTrue(umeng(p -> p.getLong("session_end_time", 0) > 0));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class TrackEventTest {
        @Test
        public void eventIsRecorded() throws Exception {
            launch().TrackEvent("balloon_popped");
            controller.pause();
            // The count under ekvc must reach exactly 1 for the single event.
            assertTrue(umeng(p -> p.getInt("ekvc", 0) == 1));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class TrackEventWithAttributesTest {
        @Test
        public void eventWithAttributesIsRecorded() throws Exception {
            // Attributes are passed as one string of key=value lines.
            launch().TrackEvent("shop_opened", "from=menu\nlevel=3");
            controller.pause();
            assertTrue(umeng(p -> p.getInt("ekvc", 0) == 1));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class LevelTest {
        @Test
        public void levelsAreRecordedByTheGameAgent() throws Exception {
            launch().LevelStart("1");
            Thread.sleep(1000); // Umeng drops a level of 0 ms
            game.LevelFinish("1");
            controller.pause();
            // Two entries are expected under gkvc: the start and the finish of level 1.
            assertTrue(umeng(p -> p.getInt("gkvc", 0) == 2));
        }
    }
}
