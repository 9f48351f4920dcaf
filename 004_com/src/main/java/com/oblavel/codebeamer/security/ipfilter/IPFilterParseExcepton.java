/*
 * Signals an unusable filter setup; only classes in this package can construct it.
 */
package com.oblavel.codebeamer.security.ipfilter;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

/**
 * Parsing issue
 */
@SuppressWarnings("serial")
public class IPFilterParseExcepton extends CodebeamerException {

	IPFilterParseExcepton(String message) {
		super(message);
	}
}
