/*
 * Writes tagged log messages to Logcat and, when switched on, to a log file on external storage
 * through logback, prefixing each with "[tag][moduleName]". Each level method checks the tag
 * against the ignore list and the file flag before writing to the file. Only debug also honours
 * the Logcat-disabled flag and the ignore list for Logcat; info, warn and error always reach
 * Logcat. Turning file logging on resets the logback context, deletes the old file and attaches a
 * fresh FileAppender to the root logger, and turning it off resets the context again. The logger
 * field is set only in setupFileAppender, so file writes rely on setLogToFile(true) having run
 * first.
 */
package com.zalrirel.android.util;

import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileLogger {
	
	/**
	 * Built once in the constructor, with a null tag or module name becoming empty brackets:
	 * ("App", null) gives "[App][]".
	 */
	private final String tagPrefix;
	
	/** 로그에서 제외할 로그 태그 */
	private List<String> ignoredTags = new ArrayList<String>();
	
	/** LogCat에 로그를 출력할 것인가... */
	private final boolean logcatDisabled;
	
	/** 파일 로고를 사용할 것인가 ...*/
	private boolean fileLogEnabled;
	
	/**
	 * Fixed file name at the root of external storage; clearLog deletes this file each time file
	 * logging is turned on.
	 */
	private final File logFile = new File(Environment.getExternalStorageDirectory(), "app.heater.log");
	
	/**
	 * Null until setupFileAppender runs; file writes are guarded by fileLogEnabled, which
	 * setLogToFile sets only after the appender exists.
	 */
	private Logger logger;

    FileLogger(String tag, String moduleName, boolean logcatDisabled) {
		this.tagPrefix = "[" + (tag != null ? tag : "") + "]" +
				"[" + (moduleName != null ? moduleName : "") + "]";
		this.logcatDisabled = logcatDisabled;
		// fileLogEnabled is still false here, so this line can reach Logcat only.
		debug("MyLog", "The path of log file is " + logFile.getAbsolutePath());
	}
	
	private boolean shouldLogToFile(String tag) {
		return fileLogEnabled && !ignoredTags.contains(tag);
	}
	
	private void resetLoggerContext() {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Resetting the shared logback context removes and stops the attached appenders, which
		// closes the log file.
		lc.reset();
	}
	
	/**
	 * 제외하는 태그가 아니고 로그를 disable하지 않았으면...
	 */
	private boolean shouldLogToLogcat(String tag) {
		return !logcatDisabled && !ignoredTags.contains(tag);
	}
	
	private void setupFileAppender() {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
		encoder.start();

		FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
		fileAppender.setContext(loggerContext);
		fileAppender.setFile(logFile.getAbsolutePath());
		fileAppender.setEncoder(encoder);
		fileAppender.start();
		// Attaching the appender to the root logger means every logger that inherits from root
		// also writes to this file.
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		root.addAppender(fileAppender);
		logger = LoggerFactory.getLogger(Logger2.class);
	}
	
	private void clearLog() {
		debug("MyLog", "clearLog()");
		resetLoggerContext();
		// The delete comes before the new appender opens the file, so each file-logging session
		// starts with an empty log.
		if (logFile.exists())
			logFile.delete();
		setupFileAppender();
	}
	
	public void ignoreTag(String tag) {
		// Every level method checks this list, so an ignored tag is dropped from the file at every
		// level, but from Logcat only by debug.
		ignoredTags.add(tag);
	}
	
	public void debug(String tag, String message) {
		if (shouldLogToFile(tag))
			logger.debug("{} - [{}]{}", tagPrefix, tag, message);
		if (shouldLogToLogcat(tag))
			Log.i(tagPrefix, "[" + tag + "]" + message);
	}
	
	public void warn(String tag, String message, Throwable e) {
		if (shouldLogToFile(tag))
			logger.warn("{} - [{}]{}", tagPrefix, tag, message, e);
		// android.util.Log.w(String tag, String msg, Throwable tr)는 locgCat에만 로그 출력
		Log.w(tagPrefix, "[" + tag + "]" + message, e);
	}
	
	void setLogToFile(boolean enable) {
		debug("MyLog", "logToFile(" + enable + ")");
		// Only a real change of state does work, so enabling again while already enabled does not
		// clear the file a second time.
		if (!this.fileLogEnabled && enable) {
			clearLog();
		} else if (this.fileLogEnabled && !enable) {
			// Switching off detaches and closes the file appender.
			resetLoggerContext();
		}
		// This is set after clearLog so that the appender and logger exist before any file write
		// is attempted.
		this.fileLogEnabled = enable;
	}
	
	boolean isLogToFile() {
		return fileLogEnabled;
	}
	
	public File getLogFile() {
		return logFile;
	}
	
	public void info(String tag, String message) {
		if (shouldLogToFile(tag))
			logger.info("{} - [{}]{}", tagPrefix, tag, message);
		Log.i(tagPrefix, "[" + tag + "]" + message);
	}
	
	public void error(String tag, String message, Throwable e) {
		if (shouldLogToFile(tag))
			logger.error("{} - [{}]{}", tagPrefix, tag, message, e);
		// android.util.Log.e(String tag, String msg, Throwable tr)는 locgCat에만 로그 출력
		Log.e(tagPrefix, "[" + tag + "]" + message, e);
	}
	
	public void warn(String tag, String message) {
		if (shouldLogToFile(tag))
			logger.warn("{} - [{}]{}", tagPrefix, tag, message);
		Log.w(tagPrefix, "[" + tag + "]" + message);
	}
	
	public void error(String tag, String message) {
		if (shouldLogToFile(tag))
			logger.error("{} - [{}]{}", tagPrefix, tag, message);
		Log.e(tagPrefix, "[" + tag + "]" + message);
	}
}
