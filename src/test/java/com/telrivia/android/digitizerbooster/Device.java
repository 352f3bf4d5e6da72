package com.telrivia.android.digitizerbooster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The stand-in device's state (stubs/su and stubs/setprop, in DEVICE_DIR) for the tests. */
final class Device {
	/**
	 * Read once when the class loads; without DEVICE_DIR set, Paths.get receives null and every
	 * test using Device fails.
	 */
	static final Path DIR = Paths.get(System.getenv("DEVICE_DIR"));

	/** Grants root again and forgets the properties set before. */
	static void reset() throws IOException {
		Files.createDirectories(DIR);
		Files.deleteIfExists(DIR.resolve("props"));
		Files.deleteIfExists(DIR.resolve("su.refuse"));
	}

	static void refuseRoot() throws IOException {
		// Throws FileAlreadyExistsException if called twice without reset() in between.
		Files.createFile(DIR.resolve("su.refuse"));
	}

	static List<String> props() throws IOException {
		Path props = DIR.resolve("props");
		// No props file means that no property has been set yet.
		return Files.exists(props) ? Files.readAllLines(props) : List.of();
	}

	/** Runs the main looper until done holds, for at most 40 seconds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle() runs the work posted to the main thread; the sleep lets background threads
			// advance, about 400 rounds within the 40 seconds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
