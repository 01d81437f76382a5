// Stand-in for the access server client's logging helper; the real library is not used here.
package org.jfrog.common;

import org.slf4j.Logger;

public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    /** Logs the exception with its stack at debug when debug is on, else one warn line with the message. */
    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.warn("{}: {}", message, e.getMessage());
        }
    }
}
