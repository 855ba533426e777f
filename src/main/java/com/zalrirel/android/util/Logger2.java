/*
 * Static front for one shared FileLogger, created lazily under a class lock on first use.
 * configure only stores the tag, module name and enable flag, so these values count only if it
 * runs before the first logging call; later calls reuse the existing instance. logEnabled is
 * passed inverted as FileLogger's Logcat-disabled flag.
 */
package com.zalrirel.android.util;

import java.io.File;

public class Logger2 {

	private static String tag;

	private static String moduleName;

	/**
	 * Defaults to true, so Logcat output stays on when configure is never called.
	 */
	private static boolean logEnabled = true;

	private static FileLogger instance;

	private Logger2() {
	}

	private static FileLogger getInstance(String tag, String moduleName, boolean logEnabled) {
		synchronized (Logger2.class) {
			if (instance == null)
				instance = new FileLogger(tag, moduleName, !logEnabled);
			return instance;
		}
	}

	public static void configure(String tag, String moduleName, boolean logEnabled) {
		Logger2.tag = tag;
		Logger2.moduleName = moduleName;
		Logger2.logEnabled = logEnabled;
	}

	public static void setLogToFile(boolean enable) {
		getInstance(tag, moduleName, logEnabled).setLogToFile(enable);
	}

	public static boolean isLogToFile() {
		return getInstance(tag, moduleName, logEnabled).isLogToFile();
	}

	public static void ignoreTag(String tagName) {
		getInstance(tag, moduleName, logEnabled).ignoreTag(tagName);
	}

	public static void debug(String tagName, String message) {
		getInstance(tag, moduleName, logEnabled).debug(tagName, message);
	}

	public static void debug(String tagName, String message, Throwable e) {
		// This overload routes to FileLogger.warn, so these messages are logged at warn level
		// together with the throwable.
		getInstance(tag, moduleName, logEnabled).warn(tagName, message, e);
	}

	public static void info(String tagName, String message) {
		getInstance(tag, moduleName, logEnabled).info(tagName, message);
	}

	public static void error(String tagName, String message, Throwable e) {
		getInstance(tag, moduleName, logEnabled).error(tagName, message, e);
	}

	public static void warn(String tagName, String message) {
		getInstance(tag, moduleName, logEnabled).warn(tagName, message);
	}

	public static void error(String tagName, String message) {
		getInstance(tag, moduleName, logEnabled).error(tagName, message);
	}

    public static File getLogFile() {
        return getInstance(tag, moduleName, logEnabled).getLogFile();
    }

}
