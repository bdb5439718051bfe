package com.norlanex.link;

import com.norlanex.link.common.AimingLinkLogger;

/**
 * An entry point for the library.
 */
public class AimingLink {

    /**
     * Request codes 1234 to 1239 are passed to the library's dialogs and should not clash with the
     * host app's own codes.
     */
    public static final int RC_CONNECT_UI = 1234;
    public static final int RC_RESTORE_UI = 1235;
    public static final int RC_BIRTH_UI = 1236;
    public static final int RC_REGISTRATION_UI = 1237;
    public static final int RC_PASSCODE_UI = 1238;
    public static final int RC_REGENERATION_UI = 1239;

    /**
     * Register the listener to receive the log data of this library
     *
     */
    public static void registerLogListener(LogListener listener) {
        AimingLinkLogger.registerLogListener(listener);
    }

    /**
     * Unregister the listener to receive the log data of this library
     *
     */
    public static void unregisterLogListener(LogListener listener) {
        AimingLinkLogger.unregisterLogListener(listener);
    }

    /**
     * Enable debug log or not
     * @param enabled set enabled or disabled
     */
    public static void setDebugLogEnable(boolean enabled) {
        AimingLinkLogger.setDebugEnabled(enabled);
    }

    /**
     * Is debug log enabled or not
     * @return enabled or not
     */
    public static boolean isDebugEnable() {
        return AimingLinkLogger.isDebugEnabled();
    }

    /**
     * Get version of this library.
     * @return version name
     */
    public static String getLinkSDKVersion() {
        // Hard-coded here; systemInfo reports this same value.
        return "5.0.1";
    }

    /**
     * Callback interface for listening log data
     */
    public interface LogListener {
        void onLog(String level, String data);
    }
}
