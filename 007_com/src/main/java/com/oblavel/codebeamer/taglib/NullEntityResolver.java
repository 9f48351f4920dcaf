/*
 * Answers every external entity request with an empty input, so the parser reads nothing from
 * outside.
 */
package com.oblavel.codebeamer.taglib;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every entity to an empty string.
 *
 */
public class NullEntityResolver implements EntityResolver {
	@Override
	public synchronized InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
