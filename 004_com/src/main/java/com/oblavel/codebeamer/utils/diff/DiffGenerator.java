/*
 * Produces unified line diffs with a QDiff generator set to ignore line-ending style. Strings
 * become UTF-8 bytes, and only the old side is screened for binary content before both sides are
 * streamed through CR-counting wrappers. When the diff comes back empty but the two sides hold
 * different numbers of CR bytes, the EOL_CHANGE_MARKER is returned in place of the diff.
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
 * Generates line diffs. This is a singleton.
 */
public class DiffGenerator {
	
	private static DiffGenerator instance;

	public static String EOL_CHANGE_MARKER = "####";
	
	public static String BINARY_FILE = "BINARY"; 

	/**
	 * Byte limit for the binary check; shorter content is checked over its full length.
	 */
	private static int bytesToCheck = 512;
	
	/**
	 * Get the singleton instance
	 * @return the singleton instance.
	 */
	public static DiffGenerator getInstance() {
		// The first call creates the instance and runs QDiffManager.setup once before any
		// generator is requested.
		if (instance == null) {
			instance = new DiffGenerator();
			QDiffManager.setup();
		}
		return instance;
	}
	
	/**
	 * Generate a textual diff between two strings.
	 * @param left the old text
	 * @param right the new text
	 * @return the diff
	 */
	public String generateDiff(String left, String right) throws IOException {
		return generateDiff(left.getBytes("UTF-8"), right.getBytes("UTF-8"));
	}
	
	public String generateDiff(byte []left, byte []right) throws IOException {
		// Only the old side is checked; a binary new side still goes through the text diff.
		if (isBinary(left)) {
			return BINARY_FILE;
		}
		return generateDiff(new ByteArrayInputStream(left), new ByteArrayInputStream(right));
	}
	
	public static boolean isBinary(byte[] content) {
		int toCheck = content.length < bytesToCheck ? content.length : bytesToCheck;
		return RawText.isBinary(content, toCheck);
	}
	
	/**
	 * Internal diff formatter
	 */
	public String generateDiff(InputStream left, InputStream right) throws IOException {
		final QDiffGenerator diffGenerator = createDiffGenerator();
		EolCountingInputStream leftCounter = new EolCountingInputStream(left);
		EolCountingInputStream rightCounter = new EolCountingInputStream(right);
		final StringWriter writer = new StringWriter();
		diffGenerator.generateTextDiff(leftCounter, rightCounter, "UTF-8", writer);
		String result = writer.toString();

		int leftCount = leftCounter.getCount();
		int rightCount = rightCounter.getCount();

		// Example: "a\r\nb" against "a\nb" gives an empty diff because EOL style is ignored, but
		// the CR counts 1 and 0 differ, so the marker is returned.
		if(StringUtils.isEmpty(result) && leftCount!=rightCount)
			result = EOL_CHANGE_MARKER;
		
		return result;
	}

	private QDiffGenerator createDiffGenerator() {
		Map parameters = new HashMap(); 
		// Presence of the key enables the option; its value is null.
		parameters.put("ignore-eol-style", null); 
		return QDiffManager.getDiffGenerator("unified", parameters);
	}

	public String generateDiffHeader(String item, String leftInfo, String rightInfo) throws IOException {
		final QDiffGenerator diffGenerator = createDiffGenerator();
		final StringWriter writer = new StringWriter();
		diffGenerator.generateDiffHeader(item, leftInfo, rightInfo, writer);
		return writer.toString();
	}
	
	private class EolCountingInputStream extends BufferedInputStream {
		private int carriageReturnByte = 13; //CR
		private int eolCount = 0;

		public EolCountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			// Counts CR bytes that pass through this single-byte read(); bytes read by other read
			// methods are not counted.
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
