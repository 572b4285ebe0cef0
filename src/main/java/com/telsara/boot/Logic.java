/*
 * Declares Logic, an empty public class with no members.
 */
package com.telsara.boot;

public class Logic {}
