/*
 * Stand-in for the channel SDK: each call logs its name under the tag "HNCUnionSDK"; quit shows a
 * plain dialog whose Quit and Cancel buttons answer the listener.
 */
package com.hn.union.hnu.pub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.hn.union.hnu.spg.intface.IHNQuitResultListener;

public class HNCUnionSDK {
    private static void log(String call) {
        Log.i("HNCUnionSDK", call);
    }

    public static void quit(Activity activity, final IHNQuitResultListener listener) {
        log("quit");
        new AlertDialog.Builder(activity)
                .setMessage("Quit the game?")
                .setPositiveButton("Quit", (dialog, which) -> listener.onQuit())
                .setNegativeButton("Cancel", (dialog, which) -> listener.onCancel())
                .show();
    }

    public static void onMainActivityCreate(Activity activity) { log("onMainActivityCreate"); }
    public static void showClDialog() { log("showClDialog"); }
    public static void jumpSpecialArea(Activity activity) { log("jumpSpecialArea"); }
    public static void onStart(Activity activity) { log("onStart"); }
    public static void onRestart(Activity activity) { log("onRestart"); }
    public static void onResume(Activity activity) { log("onResume"); }
    public static void onPause(Activity activity) { log("onPause"); }
    public static void onStop(Activity activity) { log("onStop"); }
    public static void onDestroy(Activity activity) { log("onDestroy"); }
    public static void onNewIntent(Activity activity, Intent intent) { log("onNewIntent"); }
    public static void onConfigurationChanged(Activity activity, Configuration config) { log("onConfigurationChanged"); }
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
    }
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults) {
        log("onRequestPermissionsResult");
    }
}
