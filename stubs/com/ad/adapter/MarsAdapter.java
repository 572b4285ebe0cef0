/*
 * Stand-in for the ad adapter: each call logs its name under the tag "MarsAdapter", and no ad is shown.
 */
package com.ad.adapter;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class MarsAdapter {
    private static MarsAdapter instance;

    public MarsAdapter(Activity activity, String... ids) {
        instance = this;
        log("new " + Arrays.toString(ids));
    }

    public static MarsAdapter GetInstance() {
        return instance;
    }

    private static void log(String call) {
        Log.i("MarsAdapter", call);
    }

    public void runAll() { log("runAll"); }
    public void login() { log("login"); }
    public void playI2() { log("playI2"); }
    public void playI3() { log("playI3"); }
    public void playI4() { log("playI4"); }
    public void showBanner() { log("showBanner"); }
    public void hideBanner() { log("hideBanner"); }
    public void showFeed() { log("showFeed"); }
    public void destroyFeed() { log("destroyFeed"); }
    public void hideContinueUI() { log("hideContinueUI"); }
    public void playModeCooldown(int mode) { log("playModeCooldown(" + mode + ")"); }
}
