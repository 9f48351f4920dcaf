package com.oblavel.codebeamer.applet.document;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class removes some embedded binary information from RTF files
 * to minimize file size
 *
 */
public class RTFTrimmer {
	/**
	 * The buffer is replaced in the constructor with one sized to the longest keyword.
	 */
	private static final int BUF_SIZE = 64;

	private BufferedInputStream in = null;
	private BufferedOutputStream out = null;
	private int currentByte = -1;

	private Buffer buf = new Buffer(BUF_SIZE);

	private String dummyString = "";

	/**
	 * The array of keywords which mark the beginning of the data which is excluded from the input file.
	 */
	private String[] filter = {"\\nonshppict", "\\emfblip"};

	/* private variables to store the maximum keyword length */
	private int maxKeywordLen = 0;

	/**
	 * Constructor.
	 *
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private RTFTrimmer(InputStream in, OutputStream out) throws IOException {
		for (String str : filter) {
			if (str.length() > maxKeywordLen) {
				maxKeywordLen = str.length();
			}
		}

		// A keyword match needs at most maxKeywordLen lookahead bytes, so this buffer never
		// overflows.
		buf = new Buffer(maxKeywordLen);

		this.in = new BufferedInputStream(in);
		this.out = new BufferedOutputStream(out);

		// Primes one byte of lookahead; currentByte is -1 at end of stream.
		currentByte = in.read();
	}

	/**
	 * Removes the binary image data from the RTF character stream.
	 *
	 * @param sourceRTF
	 * @return
	 * @throws IOException
	 */
	public static byte[] trimBMPBinaryInfo(byte[] sourceRTF) throws IOException {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(sourceRTF);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		RTFTrimmer trimmer = new RTFTrimmer(byteIn, byteOut);

		trimmer.process();

		return byteOut.toByteArray();
	}

	/**
	 * Removes the binary image data from the RTF character stream.
	 *
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void trimBMPBinaryInfo(InputStream in, OutputStream out) throws IOException {
		RTFTrimmer trimmer = new RTFTrimmer(in, out);
		trimmer.process();
	}

	private void process() throws IOException {
		// Alternates copying up to a keyword and dropping the rest of its enclosing group until
		// input and lookahead are exhausted.
		while (!buf.isEmpty() || hasNext()) {
			copyUntilKeywordFound();
			skipUntilClosingGroup();
		}
		out.flush();
	}

	private void skipUntilClosingGroup() throws IOException {
		int openGroups = 0; // represents the number of open groups

		do {
			if (buf.isEmpty() && !hasNext()) {
				return;
			}

			// The keyword's own group was opened earlier, so the counter reaching -1 means its
			// closing brace was consumed.
			if (getPendingByte() == '{') {
				openGroups = openGroups + 1;
			} else if (getPendingByte() == '}') {
				openGroups = openGroups - 1;
			}

			switchToNextChar();
		} while (openGroups != -1); // until the closing group of the parent group is reached

		// write the dummy string
		out.write(dummyString.getBytes());

		// reset the dummy string
		dummyString = "";

		// write the closing group of the parent group
		out.write('}');
	}

	private void copyUntilKeywordFound() throws IOException {
		while (hasNext() || !buf.isEmpty()) {
			for (String str : filter) {
				if (checkForKeyword(str)) { // the keyword found, return!
					// do some additional processing

					if (str.equals("\\emfblip")) { // add a dummy byte stream
						// a fixed hex string replaces the removed bytes
						dummyString = "\\emfblip 1234567890abcdef";
					}
					return;
				}
			}

			// if we reach here, no keyword was found, write the output
			out.write(getPendingByte());

			switchToNextChar();
		}
	}

	/**
	 * Bytes in the lookahead buffer are consumed first; only an empty buffer advances the stream.
	 */
	private void switchToNextChar() throws IOException {
		if (buf.isEmpty()) {
			readNextByte();
		} else {
			buf.deleteFirst();
		}
	}

	private int getPendingByte() {
		if (!buf.isEmpty()) {
			return buf.getFirst();
		} else {
			return currentByte;
		}
	}

	private boolean checkForKeyword(String str) throws IOException {
		if (buf.isEmpty() && !this.hasNext()) {
			return false;
		}

		for (int i = 0; i < str.length(); i++) {
			// Fills the lookahead just far enough to compare position i; unmatched bytes stay
			// buffered and are later copied out.
			while (buf.length() <= i) {
				if (hasNext()) {
					buf.append(currentByte);
					readNextByte();
				} else {
					return false;
				}
			}

			if (buf.get(i) != str.charAt(i)) {
				return false;
			}
		}

		return true;
	}

	private void readNextByte() throws IOException {
		if (hasNext()) {
			currentByte = in.read();
		}
	}

	private boolean hasNext() {
		return currentByte != -1;
	}

	/**
	 * Fixed-size circular queue of lookahead bytes; first and last are inclusive indexes, and an
	 * explicit flag separates empty from full.
	 */
	private static class Buffer {
		private int[] buf;
		private int first;
		private int last;
		private boolean isEmpty;

		public Buffer(int size) {
			first = 0;
			last = -1;
			isEmpty = true;

			buf = new int[size];
		}

		public int length() {
			if (isEmpty)
				return 0;
			else {
				// Wrapped case: with capacity 10, first 8 and last 1 give 10 - 7 + 1 = 4 items.
				if (last < first)
					return (buf.length - (first - last) + 1);
				else
					return (last - first + 1);
			}
		}

		public boolean isEmpty() {
			return isEmpty;
		}

		public int get(int index) {
			if (isEmpty)
				return -1;

			if (last < first) {
				// check the wraparound only if the buffer is really wrapped around
				if ((first + index) >= buf.length)
					return buf[first + index - buf.length];
				else
					return (buf[first + index]);
			}

			return buf[first + index];
		}

		public int getFirst() {
			return buf[first];
		}

		public void append(int num) {
			if (isEmpty) {
				buf[0] = num;
				first = 0;
				last = 0;
				isEmpty = false;
			} else {
				if (last != buf.length - 1)
					last = last + 1;
				else
					// wrap around
					last = 0;

				buf[last] = num;
			}
		}

		public void deleteFirst() {
			if (isEmpty)
				return;

			if (length() == 1) {
				isEmpty = true;
			} else {
				if (first != buf.length - 1)
					first = first + 1;
				else
					// wrap around
					first = 0;
			}
		}
	}
}
