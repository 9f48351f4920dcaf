/*
 * Jackson serializer, the counterpart of PasswordDeserializer, that writes a string field as the
 * output of Crypter's encrypt with Config's cryptography key instead of the plain value.
 */
package com.oblavel.codebeamer.config.installer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.support.Crypter;

import java.io.IOException;

/**
 * Helper class for password encryption.
 * Encrypt the given plain text before store.
 */
class PasswordSerializer extends JsonSerializer<String> {
	/** {@inheritDoc} */
	@Override
	public void serialize(final String password, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
		// The key is fetched at write time. A value written under one key reads back through
		// PasswordDeserializer only under that same key.
		gen.writeString(Crypter.getInstance().encrypt(password, Config.getCryptographyKey()));
	}

}
