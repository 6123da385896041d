/*
 * Writes a message to an SLF4J logger at the level given by the enum, first checking that the
 * level is enabled. When SysConfig.LOG_LEVEL_ALL is the string "true", every message is written at
 * error level instead, bypassing those checks.
 */
package com.ai.aif.amber.util;

import org.slf4j.Logger;

public class AmberLog {

    public enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL
    }

    public static void log(Logger logger, Level logLevel, String logInfo, Object...logParam) {

        if ("true".equals(SysConfig.LOG_LEVEL_ALL)) {
            logger.error(logInfo, logParam);

            return;
        }

        switch (logLevel) {
            case DEBUG:
                if (logger.isDebugEnabled()) {
                    logger.debug(logInfo, logParam);
                }
                break;

            case INFO:
                if (logger.isInfoEnabled()) {
                    logger.info(logInfo, logParam);
                }
                break;

            case WARN:
                if (logger.isWarnEnabled()) {
                    logger.warn(logInfo, logParam);
                }
                break;

            case ERROR:
            // FATAL falls through to ERROR because SLF4J has no fatal level.
            case FATAL:
                if (logger.isErrorEnabled()) {
                    logger.error(logInfo, logParam);
                }
                break;

            default:
                if (logger.isWarnEnabled()) {
                    logger.warn(logInfo, logParam);
                }
                break;
        }
    }
}
