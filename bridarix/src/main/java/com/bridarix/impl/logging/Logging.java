package com.bridarix.impl.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sets up java.util.logging for a command-line tool: the tool's own loggers write to standard
 * error at the chosen level, so standard output carries only the tool's results.
 */
public final class Logging {

    /**
     * Level used when the given name is not a level.
     */
    public static final Level DEFAULT_LEVEL = Level.SEVERE;

    /**
     * Kept here because the log manager holds loggers only weakly, and a collected logger would
     * lose its configuration.
     */
    private static Logger toolLogger;

    private static Handler handler;

    private Logging() {
    }

    /**
     * Sends the records of the tool's loggers to standard error, filtered by the level.
     *
     * @param levelName a {@link Level} name or number, such as {@code OFF}, {@code SEVERE} or
     *            {@code ALL}; an unknown name falls back to {@link #DEFAULT_LEVEL}
     * @param mainClass the tool's main class; its first two package names (for example
     *            {@code com.bridarix}) name the logger tree that is set up
     */
    public static synchronized void setupLogging(String levelName, Class<?> mainClass) {
        Level level = parseLevel(levelName);
        Logger logger = Logger.getLogger(rootPackage(mainClass));
        if (handler != null && toolLogger != null) {
            toolLogger.removeHandler(handler);
        }
        handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(level);
        logger.addHandler(handler);
        logger.setLevel(level);
        // The tool's records go only to this handler, not a second time through the root logger.
        logger.setUseParentHandlers(false);
        toolLogger = logger;
    }

    private static Level parseLevel(String levelName) {
        if (levelName == null) {
            return DEFAULT_LEVEL;
        }
        try {
            return Level.parse(levelName.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            System.err.println("Unknown log level " + levelName + ", using " + DEFAULT_LEVEL.getName());
            return DEFAULT_LEVEL;
        }
    }

    private static String rootPackage(Class<?> mainClass) {
        String[] names = mainClass.getPackageName().split("\\.");
        return names.length < 2 ? names[0] : names[0] + "." + names[1];
    }
}
