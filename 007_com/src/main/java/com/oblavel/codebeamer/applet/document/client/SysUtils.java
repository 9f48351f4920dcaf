package com.oblavel.codebeamer.applet.document.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Operating system helpers of the document editing client.
 */
public final class SysUtils {

	private static final Logger log = Logger.getLogger(SysUtils.class.getName());

	private SysUtils() {
	}

	/**
	 * Opens the file in the application the operating system associates with it, and waits until
	 * that application is closed.
	 */
	public static void openFile(File file) throws IOException, InterruptedException {
		// The "" default sends a missing property to xdg-open. The English locale keeps
		// lower-casing free of the default locale's case rules.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		String path = file.getAbsolutePath();
		String[] command;
		if (os.startsWith("windows")) {
			// start reads a first quoted argument as the window title, so the empty title keeps a
			// quoted path from being taken for it. /wait holds cmd until the program ends.
			command = new String[] {"cmd", "/c", "start", "/wait", "\"\"", path};
		} else if (os.startsWith("mac")) {
			// -W makes open return only once the application quits.
			command = new String[] {"open", "-W", path};
		} else {
			command = new String[] {"xdg-open", path};
		}
		log.info("Opening " + path);
		Process process = new ProcessBuilder(command).inheritIO().start();
		// Blocks the calling thread. The exit code is only logged, so a nonzero code is no error
		// here.
		int exitCode = process.waitFor();
		log.info("Closed " + path + " (exit code " + exitCode + ")");
	}
}
