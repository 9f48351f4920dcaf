package com.oblavel.codebeamer.utils;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * Hash functions.
 */
public class HashUtil {

	/**
	 * @return the MD5 hash function (for checksums, not for security)
	 */
	@SuppressWarnings("deprecation")
	public static HashFunction md5() {
		// Guava deprecates md5, so the warning is suppressed here once.
		return Hashing.md5();
	}
}
