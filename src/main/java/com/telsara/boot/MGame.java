/*
 * Pairs a game name with its list position; both are final and set only in the constructor.
 */
package com.telsara.boot;

/**
 * A mini game in the list: the name goes to enterMiniGame, the index picks the drawable "icon_<index>".
 */
public class MGame {
    public final String name;
    public final int index;

    public MGame(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
