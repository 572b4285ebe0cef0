/*
 * Stand-in for the channel SDK's quit callback: what the player chose in the quit dialog.
 */
package com.hn.union.hnu.spg.intface;

public interface IHNQuitResultListener {
    void onQuit();

    void onCancel();
}
