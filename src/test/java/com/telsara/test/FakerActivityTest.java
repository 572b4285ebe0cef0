/*
 * Checks FakerActivity under Robolectric through its outside effects: what it sends to its two
 * native methods, caught by the shadow below, and what the ad and SDK classes log under their own
 * tags. Most tests start through start or startShown. These write a one-row game table, serve it
 * on loopback, point gamelist.host at it, wait for the list request's thread to finish, and then
 * run the main looper. That request runs on its own thread and looper, so the tests mix real-time
 * polling (await) with steps of the virtual clock (idle). tearDown quits those loopers, stops the
 * server, points the host at a port expected to be empty and empties the recorded native calls, so
 * nothing carries into the next test.
 */
package com.telsara.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dratarex.jymx.mi.R;
import com.sun.net.httpserver.HttpServer;
import com.telsara.boot.FakerActivity;
import com.telsara.stubs.GameListServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** What FakerActivity does, with the stand-in game-list server on loopback and the Unity side through onJniCall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakerActivityTest.ShadowFakerActivity.class)
public class FakerActivityTest {
    /** Reads what reaches FakerActivity's native methods, the Unity game's side. */
    @Implements(FakerActivity.class)
    public static class ShadowFakerActivity extends ShadowActivity {
        /**
         * A CopyOnWriteArrayList lets calls added from any thread be read from the test without
         * clashing. It is static, so tearDown must clear it or entries carry over between tests.
         */
        static final List<String> natives = new CopyOnWriteArrayList<>();

        /**
         * Takes the place of the native method, so each game entry shows up in order as "enter
         * <name>".
         */
        @Implementation
        protected void enterMiniGame(String name) {
            natives.add("enter " + name);
        }

        @Implementation
        protected void leaveMiniGame() {
            natives.add("leave");
        }
    }

    /**
     * The icon count the tests expect whenever the reply's mode is anything other than limit.
     */
    private static final int FULL_LIST = 147;
    private HttpServer server;
    private FakerActivity activity;

    @After
    public void tearDown() {
        // Any looper but the main one is taken to be the list request's, and quitting it stops
        // that thread before it retries into the next test.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                looper.quit(); // ends the list request's retry loop
            }
        }
        if (server != null) {
            server.stop(0);
        }
        // Tests that never call serve count on finding no server here.
        System.setProperty("gamelist.host", "127.0.0.1:9");
        ShadowFakerActivity.natives.clear();
    }

    /**
     * Writes one table row for the app id and version the app is expected to send, so the server
     * gives reply only for that pair. The port is chosen freely, so it is read back and put into
     * gamelist.host, where the app looks for its host.
     * serverThatDoesNotAnswerIsRetriedUntilItAnswers shows that a server started after the
     * activity is still reached on a retry.
     */
    private void serve(String reply) throws Exception {
        Path table = Files.createTempFile("gamelist", ".tsv");
        table.toFile().deleteOnExit();
        Files.write(table, ("com.dratarex.jymx.nearme.gamecenter\t1.0.0\t" + reply + "\n").getBytes());
        server = GameListServer.start(table);
        System.setProperty("gamelist.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the app against a server that gives this reply, and lets the reply arrive. */
    private void start(String reply) throws Exception {
        serve(reply);
        activity = Robolectric.buildActivity(FakerActivity.class).setup().get();
        // The request finishes on its own thread, so real time passes until that thread has ended,
        // and idle(0) then runs whatever it posted to the main looper.
        await(() -> !requesting());
        idle(0);
        // Confirms the reply reached the app before any test checks what the app did with it.
        assertTrue(log("succuss").contains("=======>gl success: " + reply));
    }

    /** Starts the app, and Unity says "WaitForInitializedCo". */
    private void startShown(String reply) throws Exception {
        start(reply);
        activity.onJniCall("WaitForInitializedCo");
        // The list shows 100 ms after the signal, as waitForInitializedCoShowsTheListWithItsLinks
        // pins down.
        idle(100);
    }

    /**
     * Moves Robolectric's virtual clock and runs the main-looper tasks that fall due; the request
     * thread's scheduled retries follow the same clock.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls every 10 ms of real time for up to 1000 tries, about ten seconds, then fails with
     * "timed out". The final check repeats the condition, so a condition that became true after
     * the last sleep still passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Tells whether the list request's own thread still runs. */
    private static boolean requesting() {
        // A prefix match on the class name catches Thread subclasses nested in FakerActivity, such
        // as FakerActivity$1.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getName().startsWith(FakerActivity.class.getName()));
    }

    /** Waits for the list request's thread to schedule its next retry, and gives that retry's time. */
    private static long awaitRetry() throws InterruptedException {
        // A one-element array, because a lambda cannot assign a local variable.
        long[] at = new long[1];
        await(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended cannot hold a pending retry.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    at[0] = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                }
            }
            // Only a time later than now counts as a new retry; a zero or past time means nothing
            // further has been scheduled yet.
            return at[0] > SystemClock.uptimeMillis();
        });
        return at[0];
    }

    private static List<String> log(String tag) {
        // Messages under the tag, in the order they were logged; the ad and SDK classes log one
        // message per call, so this reads as their call history.
        return ShadowLog.getLogsForTag(tag).stream().map(entry -> entry.msg).collect(Collectors.toList());
    }

    private static long count(String tag, String msg) {
        return log(tag).stream().filter(msg::equals).count();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private ViewGroup list() {
        return (ViewGroup) view(R.id.mars_gamelist_box);
    }

    private int icons() {
        int icons = 0;
        for (int row = 0; row < list().getChildCount(); row++) {
            icons += ((ViewGroup) list().getChildAt(row)).getChildCount();
        }
        return icons;
    }

    /**
     * Icons sit two to a row: icon 5 is row 2, column 1.
     */
    private View icon(int i) {
        return ((ViewGroup) list().getChildAt(i / 2)).getChildAt(i % 2);
    }

    /**
     * Sends a down and an up through the activity's own dispatch rather than the view's, so any
     * view on top of the target and the activity's touch handling see it too. It then runs the
     * main looper once.
     */
    private void touch(View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The centre in window coordinates: a 100 by 60 view at (40, 200) is touched at (90, 230).
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /** Checks that the I-timer call comes exactly millis from now, not a moment before. */
    private static void playsAfter(String call, long millis) {
        // For 30_000 this idles 29_900 ms and expects no new call, then 100 ms more and expects
        // exactly one.
        long before = count("MarsAdapter", call);
        idle(millis - 100);
        assertEquals(before, count("MarsAdapter", call));
        idle(100);
        assertEquals(before + 1, count("MarsAdapter", call));
    }

    /**
     * Checks the order of creation: the SDK is told first, the ad adapter is built with its ids
     * and then gets runAll and login, and four hidden overlays sit under mars_touchall.
     */
    @Test
    public void startBuildsTheOverlaysAndRequestsTheList() throws Exception {
        start("full|60");
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("onMainActivityCreate", log("HNCUnionSDK").get(0));
        assertEquals(List.of("new [1000002835, 1000002830, 1000002836, 1000002837, 1000002838, 1000002839, "
                + "1000002832, 1000002831]", "runAll", "login"), log("MarsAdapter").subList(0, 3));
        // Child 0 of the content view is the player frame; its last child is drawn on top, so
        // mars_touchall covers the other four.
        ViewGroup player = (ViewGroup) ((ViewGroup) view(android.R.id.content)).getChildAt(0);
        assertEquals(5, player.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(View.GONE, player.getChildAt(i).getVisibility());
        }
        assertEquals(R.id.mars_touchall, player.getChildAt(4).getId());
        assertTrue(view(R.id.mars_home).hasOnClickListeners());
    }

    /**
     * The reply has the form mode|seconds: limit gives five icons, and the seconds set the gap
     * before I4.
     */
    @Test
    public void limitReplyGivesTheFiveGamesAndItsSecondsTheI4Interval() throws Exception {
        startShown("limit|30");
        assertEquals(5, icons());
        playsAfter("playI4", 30_000);
    }

    @Test
    public void anyOtherModeGivesTheFullList() throws Exception {
        startShown("full|60");
        assertEquals(FULL_LIST, icons());
    }

    /**
     * A reply without a seconds field counts as a failure. The test expects eight requests in all
     * (the first plus seven retries), each 1500 ms after the one before. A single toast appears
     * once the fifth reply has failed, and the full list shows after the last.
     */
    @Test
    public void unreadableReplyIsRetriedSevenTimesWithOneToastThenTheFullListShows() throws Exception {
        serve("limit"); // no seconds field
        activity = Robolectric.buildActivity(FakerActivity.class).setup().get();
        activity.onJniCall("WaitForInitializedCo");
        idle(100);
        long at = awaitRetry();
        // Each pass checks the toast count and then moves the clock to the scheduled retry; after
        // the seventh retry no further one is awaited.
        for (int retries = 0; retries < 7; retries++) {
            assertEquals(retries < 4 ? 0 : 1, ShadowToast.shownToastCount());
            idle(at - SystemClock.uptimeMillis());
            if (retries < 6) {
                // If the first retry falls at 5000, the later ones fall at 6500, 8000 and so on,
                // up to 14000.
                at += 1500;
                assertEquals(at, awaitRetry());
            }
        }
        // The last failure is handled on the request thread, so the test polls in real time and
        // runs the main looper on each poll until icons appear.
        await(() -> {
            idle(0);
            return icons() > 0;
        });
        assertEquals(FULL_LIST, icons());
        assertEquals(8, count("succuss", "=======>gl success: limit"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * The first request finds no server and schedules a retry. A server started afterwards answers
     * that retry, and its limit reply still gives five icons once the signal comes.
     */
    @Test
    public void serverThatDoesNotAnswerIsRetriedUntilItAnswers() throws Exception {
        activity = Robolectric.buildActivity(FakerActivity.class).setup().get(); // nothing on 127.0.0.1:9
        long at = awaitRetry();
        serve("limit|20");
        // Moves the clock to the scheduled retry, which now finds the server.
        idle(at - SystemClock.uptimeMillis());
        await(() -> log("succuss").contains("=======>gl success: limit|20"));
        activity.onJniCall("WaitForInitializedCo");
        await(() -> {
            idle(100);
            return icons() > 0;
        });
        assertEquals(5, icons());
    }

    /**
     * A bare socket holds the request unanswered until after the list has shown from the signal.
     * The late full|20 reply still gives the full list, and it still sets I4's gap to 20 seconds.
     */
    @Test
    public void replyAfterTheListShowsStillSetsTheI4Interval() throws Exception {
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("gamelist.host", "127.0.0.1:" + slow.getLocalPort());
            activity = Robolectric.buildActivity(FakerActivity.class).setup().get();
            activity.onJniCall("WaitForInitializedCo");
            idle(100);
            try (Socket request = slow.accept()) {
                // A bare HTTP/1.0 response with no length header; closing the socket at the end of
                // the try block ends the body.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nfull|20".getBytes());
            }
            await(() -> !requesting());
            idle(0);
        }
        assertEquals(FULL_LIST, icons());
        playsAfter("playI4", 20_000);
    }

    @Test
    public void waitForInitializedCoShowsTheListWithItsLinks() throws Exception {
        start("full|60");
        activity.onJniCall("WaitForInitializedCo");
        // Idling 99 ms and then 1 ms pins the delay to exactly 100 ms.
        idle(99);
        assertFalse(list().isShown());
        idle(1);
        assertTrue(list().isShown());
        assertEquals(FULL_LIST, icons());
        assertTrue(view(R.id.mars_privacy).isShown());
        assertTrue(log("MarsAdapter").contains("showBanner"));
    }

    /**
     * Only the first tap enters a game and the second is ignored. The list hides 200 ms after the
     * tap. The full list starts with 3_NINFEE, while the limit list starts with 44_POOLTABLE.
     */
    @Test
    public void tapEntersTheGameOnceAndHidesTheList() throws Exception {
        startShown("full|60");
        icon(0).performClick();
        icon(1).performClick();
        assertEquals(List.of("enter 3_NINFEE"), ShadowFakerActivity.natives);
        idle(199);
        assertTrue(list().isShown());
        idle(1);
        assertFalse(list().isShown());
    }

    @Test
    public void playToyPlaysI2AndShowsHome() throws Exception {
        startShown("full|60");
        activity.onJniCall("PlayToy");
        // Idling 499 ms and then 1 ms pins home's delay to exactly 500 ms.
        idle(499);
        assertFalse(view(R.id.mars_home).isShown());
        idle(1);
        assertTrue(view(R.id.mars_home).isShown());
        assertEquals(1, count("MarsAdapter", "playI2"));
    }

    /**
     * Follows one round of play. Home opens continue with a feed, and continue closes it and
     * brings back the banner. Home again swaps the banner for the feed. Leave returns to the list,
     * tells the native side, plays cooldown mode 1 and restarts I4 at the reply's 30 seconds. The
     * next tap enters the second game on the limit list.
     */
    @Test
    public void homeThenContinueThenLeave() throws Exception {
        startShown("limit|30");
        icon(0).performClick();
        activity.onJniCall("PlayToy");
        idle(500);
        view(R.id.mars_home).performClick();
        idle(100);
        assertTrue(view(R.id.mars_continue).isShown());
        // Ad calls are read from this index on, so only those made by the clicks that follow are
        // checked.
        int from = log("MarsAdapter").size();
        view(R.id.mars_continue).performClick();
        assertFalse(view(R.id.mars_continue).isShown());
        assertEquals(List.of("hideContinueUI", "destroyFeed", "showBanner"), log("MarsAdapter").subList(from, from + 3));
        view(R.id.mars_home).performClick();
        idle(100);
        assertEquals(List.of("showFeed", "hideBanner"), log("MarsAdapter").subList(from + 3, from + 5));
        view(R.id.mars_leave).performClick();
        assertFalse(view(R.id.mars_leave).isShown());
        assertFalse(view(R.id.mars_home).isShown());
        assertTrue(list().isShown());
        assertEquals(List.of("enter 44_POOLTABLE", "leave"), ShadowFakerActivity.natives);
        assertEquals(List.of("playModeCooldown(1)", "destroyFeed", "showBanner"), log("MarsAdapter").subList(from + 5, from + 8));
        playsAfter("playI4", 30_000);
        icon(1).performClick();
        assertEquals("enter 88_RULLOPITTURA", ShadowFakerActivity.natives.get(2));
    }

    /**
     * A touch sent through the activity both reaches the icon and starts I3's 80-second timer.
     * Playing I3 then restarts I4's 30 seconds.
     */
    @Test
    public void touchReachesTheGameAndPlaysI3EightySecondsLater() throws Exception {
        startShown("limit|30");
        touch(icon(0));
        assertEquals(List.of("enter 44_POOLTABLE"), ShadowFakerActivity.natives);
        playsAfter("playI3", 80_000);
        playsAfter("playI4", 30_000); // re-armed by I3
    }

    /**
     * The latest touch replaces the earlier one. I3 plays 35 s after the second touch, at 65 s,
     * and the first touch's 80 s mark, passed at 85 s, brings no second I3.
     */
    @Test
    public void laterTouchPlaysI3ThirtyFiveSecondsLaterTheLatestTouchDeciding() throws Exception {
        start("full|600");
        touch(view(R.id.mars_touchall));
        idle(30_000);
        touch(view(R.id.mars_touchall));
        playsAfter("playI3", 35_000);
        idle(20_000); // past the first touch's 80 seconds
        assertEquals(1, count("MarsAdapter", "playI3"));
    }

    /**
     * With no server, I4 still plays, after 90 seconds.
     */
    @Test
    public void i4PlaysNinetySecondsAfterTheListHidesWithoutServerData() throws Exception {
        activity = Robolectric.buildActivity(FakerActivity.class).setup().get();
        playsAfter("playI4", 90_000);
    }

    @Test
    public void privacyLinkOpensTheSdkDialog() throws Exception {
        startShown("full|60");
        view(R.id.mars_privacy).performClick();
        assertTrue(log("HNCUnionSDK").contains("showClDialog"));
    }

    @Test
    public void moreGamesLinkJumpsToTheSpecialArea() throws Exception {
        startShown("full|60");
        assertTrue(view(R.id.mars_more).isShown());
        view(R.id.mars_more).performClick();
        assertTrue(log("HNCUnionSDK").contains("jumpSpecialArea"));
    }

    /** Turns System.exit into an exception, so that the quit can be read without ending the test JVM. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * Back is consumed and opens the SDK's quit dialog, which logs quit each time, hence 2. Cancel
     * keeps the activity. Quit finishes it, kills the process and calls System.exit(0).
     */
    @Test
    public void backAsksToQuitCancelKeepsTheGameQuitEndsIt() throws Exception {
        activity = Robolectric.buildActivity(FakerActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.dispatchKeyEvent(back));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Installed only after the click and removed in finally, because the exit runs as a task
        // on the next idle and must not outlive this test.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        String exit = null;
        try {
            idle(0);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("exit 0", exit);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(2, count("HNCUnionSDK", "quit"));
    }

    /**
     * Keys other than back go to the player's injectEvent, whose log text includes the key code.
     */
    @Test
    public void otherKeysGoToTheUnityPlayer() throws Exception {
        activity = Robolectric.buildActivity(FakerActivity.class).setup().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(log("UnityPlayer").get(0).contains("keyCode=" + KeyEvent.KEYCODE_A));
    }

    /**
     * setup gives create, start and resume, and restart leads into a second onStart. The expected
     * list is that order with the extra calls placed where they are made.
     */
    @Test
    public void lifecycleIsHandedToTheSdk() throws Exception {
        ActivityController<FakerActivity> controller = Robolectric.buildActivity(FakerActivity.class).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape).newIntent(new Intent());
        shadowOf(controller.get()).callOnActivityResult(1, 0, null);
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        controller.pause().stop().restart().stop().destroy();
        assertEquals(List.of("onMainActivityCreate", "onStart", "onResume", "onConfigurationChanged", "onNewIntent",
                "onActivityResult", "onRequestPermissionsResult", "onPause", "onStop", "onRestart", "onStart", "onStop",
                "onDestroy"), log("HNCUnionSDK"));
    }
}
