/*
 * Checks Logger2's capture to file. Lines written while capture is on reach getLogFile(). Lines
 * written while it is off are not written there, and turning capture on again starts the file
 * empty. A tag passed to ignoreTag is left out of the file.
 */
package com.zalrirel.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Logger2Test {

	private static String read(File file) throws Exception {
		// A missing file reads as "", so the assertions do not throw before the file exists.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * The log capture the feedback menu drives: on (even as the process's first logging call)
	 * writes the file, off stops, on again wipes it.
	 */
	@Test
	public void logCaptureWritesStopsAndWipes() throws Exception {
		// Clearing the private static instance puts Logger2 back in its uncreated state, so
		// setLogToFile runs as the first logging call.
		ReflectionHelpers.setStaticField(Logger2.class, "instance", null);
		Logger2.setLogToFile(true);
		assertTrue(Logger2.isLogToFile());
		Logger2.info("Test", "first capture");
		Logger2.error("Test", "an error line");
		File log = Logger2.getLogFile();
		assertTrue(read(log).contains("first capture"));
		assertTrue(read(log).contains("an error line"));

		Logger2.setLogToFile(false);
		Logger2.info("Test", "while off");
		assertFalse(read(log).contains("while off"));

		// The tag is ignored before capture restarts, so its warning below must not reach the
		// file.
		Logger2.ignoreTag("Noisy");
		Logger2.setLogToFile(true);
		Logger2.warn("Noisy", "ignored tag");
		Logger2.warn("Test", "second capture");
		String second = read(log);
		assertFalse(second.contains("first capture"));
		assertFalse(second.contains("ignored tag"));
		assertTrue(second.contains("second capture"));
	}
}
