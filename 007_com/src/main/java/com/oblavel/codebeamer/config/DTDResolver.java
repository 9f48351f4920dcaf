package com.oblavel.codebeamer.config;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTD of the codebeamer configuration files from the classpath, so parsing them needs
 * no network access. Other entities are resolved the parser's default way.
 */
public class DTDResolver implements EntityResolver {

	private static final String CONFIG_PUBLIC_ID = "-//codebeamer.com//DTD Codebeamer Config 1.0//EN";
	private static final String CONFIG_DTD = "/codebeamer-config-1.0.dtd";

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException {
		// Only the configuration DTD is served from the classpath. For other ids, or when the
		// resource is missing, returning null lets the parser resolve the entity its own way.
		if (CONFIG_PUBLIC_ID.equals(publicId)) {
			InputStream dtd = DTDResolver.class.getResourceAsStream(CONFIG_DTD);
			if (dtd != null) {
				InputSource source = new InputSource(dtd);
				// Keeping both ids lets relative references and parser messages still refer to the
				// declared system id.
				source.setPublicId(publicId);
				source.setSystemId(systemId);
				return source;
			}
		}
		return null;
	}
}
