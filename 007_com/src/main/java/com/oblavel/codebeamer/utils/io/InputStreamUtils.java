package com.oblavel.codebeamer.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

/**
 * Stream helpers.
 */
public class InputStreamUtils {

	/**
	 * @return the file the stream reads
	 * @throws FileNotFoundException if the path of the stream is not known (e.g. a stream of a file
	 *         descriptor), or cannot be read (the JVM must open java.io to this code:
	 *         --add-opens java.base/java.io=ALL-UNNAMED)
	 */
	public static File getFile(FileInputStream in) throws FileNotFoundException {
		String path = null;
		try {
			// Reads the private path field. Where java.io is not opened, setAccessible throws a
			// RuntimeException, which is caught below.
			Field field = FileInputStream.class.getDeclaredField("path");
			field.setAccessible(true);
			path = (String) field.get(in);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			FileNotFoundException failure = new FileNotFoundException("The path of " + in + " is not accessible");
			// FileNotFoundException has no cause constructor, so the cause is attached with
			// initCause.
			failure.initCause(ex);
			throw failure;
		}
		if (path == null) {
			throw new FileNotFoundException("The stream " + in + " has no path");
		}
		return new File(path);
	}
}
