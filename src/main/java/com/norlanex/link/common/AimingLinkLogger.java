/*
 * Static logging front end that writes to Android Log and forwards each message to the registered
 * LogListener callbacks, but only while debug output is enabled. Debug output starts disabled, so
 * nothing is logged or forwarded until setDebugEnabled(true) is called.
 */
package com.norlanex.link.common;

import android.util.Log;

import com.norlanex.link.AimingLink;

import java.util.HashSet;

public class AimingLinkLogger {
    private static boolean debugEnabled = false;

    /**
     * Because this is a HashSet, registering the same listener twice keeps one entry, and a single
     * unregister removes it.
     */
    private static final HashSet<AimingLink.LogListener> listeners = new HashSet<>();

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        AimingLinkLogger.debugEnabled = debugEnabled;
    }

    public static void registerLogListener(AimingLink.LogListener listener) {
        listeners.add(listener);
    }

    public static void unregisterLogListener(AimingLink.LogListener listener) {
        listeners.remove(listener);
    }


    private static void notifyListeners(String tag, String msg) {
        for (AimingLink.LogListener listener : listeners) {
            listener.onLog(tag, msg);
        }
    }


    public static void info(String tag, String msg) {
        if (!debugEnabled) return;

        Log.i(tag, msg);
        notifyListeners(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (!debugEnabled) return;

        Log.e(tag, msg);
        notifyListeners(tag, msg);
    }

    public static void error(String tag, String msg, Exception exception) {
        if (!debugEnabled) return;

        // Listeners receive only the tag and message; the exception goes to Android Log alone.
        Log.e(tag, msg, exception);
        notifyListeners(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (!debugEnabled) return;

        Log.w(tag, msg);
        notifyListeners(tag, msg);
    }

    private static StackTraceElement getCallerElement() {
        // Frame 0 is this method and frame 1 is logMethodName, so frame 2 is whoever called
        // logMethodName. Calling this method from anywhere else would return the wrong frame.
        return new Throwable().getStackTrace()[2];
    }

    public static void logMethodName() {
        StackTraceElement caller = getCallerElement();
        String method = caller.getClassName() + "::" + caller.getMethodName();
        AimingLinkLogger.info("LinkLib","===> " + method);
    }
}
