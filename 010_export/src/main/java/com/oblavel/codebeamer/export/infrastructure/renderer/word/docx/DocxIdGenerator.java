package com.oblavel.codebeamer.export.infrastructure.renderer.word.docx;

import java.math.BigInteger;

/**
 * Generate unique id for word document objects.
 */
public class DocxIdGenerator {

	/**
	 * Seeded from the clock so ids differ between runs; the int cast truncates, so the seed may be
	 * negative and the counter wraps on overflow.
	 */
	private static volatile int idgen = (int) System.currentTimeMillis();

	/**
	 * Synchronized so concurrent exports never get the same id.
	 */
	public static synchronized BigInteger uniqueId() {
		return BigInteger.valueOf(idgen++);
	}
}
