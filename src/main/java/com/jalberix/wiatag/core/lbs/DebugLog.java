/*
 * Routes debug messages to an SLF4J logger at info level. The public enabled switch turns all of
 * them off at once.
 */
package com.jalberix.wiatag.core.lbs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DebugLog {
    public static boolean enabled=true;
    private static Logger logger = LoggerFactory.getLogger(DebugLog.class.getSimpleName());
    public static void log(String message) {
        if (enabled) {
            logger.info(message);
        }
    }
}
