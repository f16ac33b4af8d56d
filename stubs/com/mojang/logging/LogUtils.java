// Stand-in for the game's LogUtils: plain, only what b7_core calls.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    /** A logger named after the calling class. */
    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getName();
        return LoggerFactory.getLogger(caller);
    }
}
