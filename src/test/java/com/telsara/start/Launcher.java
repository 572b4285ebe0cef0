/*
 * Runs the app from start to finish under Robolectric and checks nothing. It serves the TSV table
 * on a free loopback port and points the app at it through the gamelist.host property before the
 * activity is built. It then sends the ready signal and advances the main looper one second at a
 * time for two minutes. At the end it prints whether the list is visible and how many icons it
 * holds, and stops the server.
 */
package com.telsara.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.dratarex.jymx.mi.R;
import com.sun.net.httpserver.HttpServer;
import com.telsara.boot.FakerActivity;
import com.telsara.stubs.GameListServer;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): the stand-in game-list server on loopback, FakerActivity as the launcher
 * activity, "WaitForInitializedCo" from the Unity side, then two minutes of Robolectric's clock; the app's log
 * goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        HttpServer server = GameListServer.start(Paths.get("stubs/gamelist.tsv"));
        System.setProperty("gamelist.host", "127.0.0.1:" + server.getAddress().getPort());
        FakerActivity activity = Robolectric.buildActivity(FakerActivity.class).setup().get();
        activity.onJniCall("WaitForInitializedCo");
        for (int second = 0; second < 120; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20); // real time for the list request's own thread
        }
        ViewGroup list = activity.findViewById(R.id.mars_gamelist_box);
        int games = 0;
        for (int row = 0; row < list.getChildCount(); row++) {
            // Each child of the list box is a row whose own children are the icons, so summing
            // over the rows gives the number of games.
            games += ((ViewGroup) list.getChildAt(row)).getChildCount();
        }
        System.out.println("launcher: the game list is " + (list.isShown() ? "shown" : "hidden") + " with " + games + " games");
        server.stop(0);
    }
}
