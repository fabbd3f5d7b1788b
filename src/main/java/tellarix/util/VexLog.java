/*
 * Detail lines of the bots' techniques and orders: written at debug level, so they show only when
 * the logger is set to debug.
 */
package tellarix.util;

import org.slf4j.Logger;

/** Detail logging. */
public final class VexLog {
    private VexLog() {}

    public static void detail(Logger logger, String format, Object... args) {
        logger.debug(format, args);
    }
}
