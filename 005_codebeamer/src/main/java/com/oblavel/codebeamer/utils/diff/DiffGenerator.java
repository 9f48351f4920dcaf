/*
 * Produces unified-format patches for two contents given as strings, byte arrays or streams, each
 * form handing off to the next. Strings are encoded as UTF-8. Byte arrays are screened for binary
 * data and return the "BINARY" marker instead of a diff. Streams are diffed by a library generator
 * set to ignore end-of-line style, so both streams are wrapped to count carriage-return bytes; an
 * empty diff with unequal counts becomes the "####" marker. The single instance is created lazily,
 * and its first creation also runs the library setup.
 */
package com.oblavel.codebeamer.utils.diff;

import de.regnis.q.sequence.line.diff.QDiffGenerator;
import de.regnis.q.sequence.line.diff.QDiffManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.RawText;

/**
 * This class generates a diff between two textual or binary strings.
 */
public class DiffGenerator {
	/**
	 * Created by getInstance; the library setup call runs only on the first creation.
	 */
	private static DiffGenerator instance;
	public static String EOL_CHANGE_MARKER = "####";
	public static String BINARY_FILE = "BINARY";
	/**
	 * Binary detection looks at no more than this many leading bytes of each array.
	 */
	private static int bytesToCheck = 2048; //read only first 2 KB

	public static DiffGenerator getInstance() {
		if (instance == null) {
			instance = new DiffGenerator();
			QDiffManager.setup();
		}
		return instance;
	}

	/**
	 * Generates a patch in unified format between two strings.
	 *
	 * @param left - the contents of the original file
	 * @param right - the contens of the changed file
	 * @throws IOException
	 */
	public String generateDiff(String left, String right) throws IOException {
		return generateDiff(left.getBytes("UTF-8"), right.getBytes("UTF-8"));
	}

	/**
	 * Generate a patch in unified format between two byte arrays.
	 * @param left - the contents of the original array
	 * @param right - the contents of the changed array
	 * @return - the patch in unified format <br><b>"BINARY"</b> - if the content is binary
	 * @throws IOException
	 */
	public String generateDiff(byte[] left, byte[] right) throws IOException {
		// If either side is binary, a textual patch is not produced, so one marker string is
		// returned for the pair.
		if (isBinary(left) || isBinary(right)) {
			return BINARY_FILE;
		}
		return generateDiff(new ByteArrayInputStream(left), new ByteArrayInputStream(right));
	}

	public static boolean isBinary(byte[] content) {
		// Clamps the length handed to RawText: a 500-byte array is checked in full, while a
		// 10000-byte array has only its first 2048 bytes checked.
		int toCheck = content.length < bytesToCheck ? content.length : bytesToCheck;
		return RawText.isBinary(content, toCheck);
	}

	/**
	 * Create a diff between two streams of Strings in unified format.
	 * Returns the EOL change marker when the diff is empty but the number of carriage returns differs.
	 *
	 * @param left - the contents of the original file
	 * @param right - the contens of the changed file
	 * @throws IOException
	 */
	public String generateDiff(InputStream left, InputStream right) throws IOException {
		QDiffGenerator diffGenerator = createDiffGenerator();

		EolCountingInputStream leftCounter = new EolCountingInputStream(left);
		EolCountingInputStream rightCounter = new EolCountingInputStream(right);

		StringWriter writer = new StringWriter();
		// The generator does the reading, so the carriage-return counts are only complete after
		// this call returns.
		diffGenerator.generateTextDiff(leftCounter, rightCounter, "UTF-8", writer);

		String result = writer.toString();
		int leftCount = leftCounter.getCount();
		int rightCount = rightCounter.getCount();

		// With end-of-line style ignored, "a\r\nb" against "a\nb" gives an empty diff but counts
		// of 1 and 0, so the marker reports a line-ending-only change.
		if (StringUtils.isEmpty(result) && leftCount != rightCount) {
			result = EOL_CHANGE_MARKER;
		}
		return result;
	}

	private QDiffGenerator createDiffGenerator() {
		Map parameters = new HashMap();
		// The key is stored with a null value; only its presence is passed to the library.
		parameters.put("ignore-eol-style", null);
		return QDiffManager.getDiffGenerator("unified", parameters);
	}

	/**
	 * Generate the header for a patch in unified format.
	 *
	 * @param item  - the name for the file (e.g. /trunk/main.html )
	 * @param left  - information of the original file (e.g. 120390)
	 * @param right - information of the patched file (e.g. 120391)
	 * @return the header text
	 */
	public String generateDiffHeader(String item, String left, String right) throws IOException {
		// Uses the same unified, EOL-ignoring generator as the body and collects the header text
		// in a string buffer.
		QDiffGenerator diffGenerator = createDiffGenerator();
		StringWriter writer = new StringWriter();
		diffGenerator.generateDiffHeader(item, left, right, writer);
		return writer.toString();
	}

	/**
	 * Counts carriage-return bytes that pass through the single-byte read(); each instance belongs
	 * to one diff call.
	 */
	private class EolCountingInputStream extends BufferedInputStream {
		/**
		 * Byte value of a carriage return, the only byte counted.
		 */
		private int carriageReturnByte = 13;

		private int eolCount = 0;

		public EolCountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b == carriageReturnByte) {
				eolCount++;
			}
			return b;
		}

		public int getCount() {
			return eolCount;
		}
	}

}
