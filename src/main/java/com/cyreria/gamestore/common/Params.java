/*
 * Compile-time boolean flags shared by the classes that implement this interface. Each is
 * implicitly public static final and a constant expression, so its value is inlined into the code
 * that uses it, and those classes must be recompiled when a value changes.
 */
package com.cyreria.gamestore.common;

/**
 * Class contains constants and parameters used across all modules
 * and groups them by category.
 */
public interface Params {

    boolean dontUseSkip = false;

    boolean dontRepaintDuringHttp = false;

    boolean midp1 = false;

    boolean debug = false;

    boolean touchScreen = false;

    boolean gmgLocalVersion = false;

    boolean swapSoftkeys = false;

    boolean disableTellAFriend = false;

    boolean systemFont = false;

    boolean absKeyCodes = false;

    boolean blinkingDisplay = false;

    boolean backBuffer = false;

    boolean connectByUrlInSeparateThread = false;

    boolean launchBrowserFromApp = false;

    boolean textMode = false;

    boolean readUsingReadUTF = true;

    boolean canvasSwithesIssue = true;

    boolean browserNotWork = false;
}
