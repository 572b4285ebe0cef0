/*
 * Gives native code one callback that takes a command string.
 */
package com.telsara.boot;

/**
 * The Unity side's way into Java: the native code calls onJniCall with a command string.
 */
public interface JniBridge {
    void onJniCall(String fromUnity);
}
