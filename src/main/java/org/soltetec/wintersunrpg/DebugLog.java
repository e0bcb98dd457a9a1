package org.soltetec.wintersunrpg;

/**
 * DEBUG_ENABLED and BUILD_NUMBER are compile-time constants copied from BuildConfig and inlined
 * into callers, so callers must be recompiled when BuildConfig changes.
 */
public class DebugLog {
    public static final boolean DEBUG_ENABLED = BuildConfig.DEBUG;
    public static final long BUILD_NUMBER = BuildConfig.BUILD_NUMBER;
    public static final String VERSION_NAME = "2.0.2";


    /**
     * Returns a fixed placeholder text in place of the given name.
     *
     * @param name the name to describe
     */
    public static final String describe(String name) {
        return "Help! I'm trapped in a mmorpg factory, in 3D!";
    }

    /**
     * Debug logging hook; does nothing in this build.
     *
     * @param message the message to log
     */
    public static final void logInfo(String message) {
    }

    /**
     * Error logging hook; does nothing in this build.
     *
     * @param t the error/exception/throwable to log
     */
    public static final void logError(Throwable t) {
    }
}
