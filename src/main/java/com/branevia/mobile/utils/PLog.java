/*
 * Sets up Logback so INFO and higher messages go to a rolling file in the app's private "logs"
 * directory, and exposes static info/error helpers. init must run first: until then pLogger is
 * null and every helper silently drops its message. The helpers log through one logger named by
 * TAG, which passes events up to the root logger's file appender.
 */
package com.branevia.mobile.utils;

import android.app.Application;
import android.text.TextUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLog {

    public static final String TAG = "PassportMobile";
    public static final boolean debug = false;
    /**
     * Counted in rollover periods, which are days under the daily date pattern below.
     */
    private static final int MAX_HISTORY = 7;
    /**
     * 5242880 bytes is 5 × 1024 × 1024, the size at which the active file is rolled into a
     * numbered chunk.
     */
    private static final long MAX_CHUNK_SIZE = 5242880L;
    /**
     * 31457280 bytes is 30 × 1024 × 1024, so archives hold about six full 5 MiB chunks before the
     * oldest are deleted.
     */
    private static final long TOTAL_LOG_SIZE = 31457280L;
    private static Logger pLogger;

    public static void init(Application application) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Stopping the context resets it, which clears any earlier configuration before this one
        // is built.
        lc.stop();

        File logDir = application.getFileStreamPath("logs");
        String logDirPath = null;
        if (logDir != null) {
            logDir.mkdirs();
            logDirPath = logDir.getAbsolutePath();
        }

        ch.qos.logback.classic.Logger logbackRootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(
                Logger.ROOT_LOGGER_NAME
        );
        logbackRootLogger.setLevel(Level.INFO);

        // Don't bother setting up logging if we aren't going to log to disk.
        if (!TextUtils.isEmpty(logDirPath)) {
            RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
            rollingFileAppender.setAppend(true);
            rollingFileAppender.setContext(lc);
            rollingFileAppender.setFile(logDirPath + "/debug.active.log");

            SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
            // %d rolls files daily, and %i numbers the chunks made within one day when a file
            // passes the chunk size.
            rollingPolicy.setFileNamePattern(logDirPath + "/debug.%i.%d{yyyy.MM.dd}.log");
            rollingPolicy.setMaxHistory(MAX_HISTORY);
            // The parent appender is set before start() so the policy can work with the active
            // file it rolls.
            rollingPolicy.setParent(rollingFileAppender);
            rollingPolicy.setContext(lc);
            rollingPolicy.setMaxFileSize(new FileSize(MAX_CHUNK_SIZE));
            rollingPolicy.setTotalSizeCap(new FileSize(TOTAL_LOG_SIZE));
            rollingPolicy.start();

            PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
            patternLayoutEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss z} [%thread] %-5level %logger{36} - %msg%n");
            patternLayoutEncoder.setContext(lc);
            patternLayoutEncoder.start();

            rollingFileAppender.setRollingPolicy(rollingPolicy);
            rollingFileAppender.setEncoder(patternLayoutEncoder);
            // Started only after the policy and encoder are attached, because Logback components
            // do nothing until started.
            rollingFileAppender.start();

            logbackRootLogger.addAppender(rollingFileAppender);
        }

        StatusPrinter.print(lc);

        // A child of the root logger, so it inherits the INFO level and the file appender.
        pLogger = LoggerFactory.getLogger(TAG);
    }

    public static void i(String message) {
        if (pLogger != null) pLogger.info(message);
    }

    public static void e(String message) {
        if (pLogger != null) pLogger.error(message);
    }

    public static void i(String tag, String message) {
        if (pLogger != null) pLogger.info(tag + " - " + message);
    }

    public static void e(String tag, String message) {
        if (pLogger != null) pLogger.error(tag + " - " + message);
    }
}
