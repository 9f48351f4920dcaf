/*
 * Jackson deserializer for a string field: it reads the JSON value as a String and returns it
 * after passing it through Crypter's decrypt with the key from Config.getCryptographyKey(). The
 * object being read therefore holds the decrypted text.
 */
package com.oblavel.codebeamer.config.installer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.support.Crypter;

import java.io.IOException;

/**
 * Helper class for password encryption.
 * Decrypt the given password to plain text.
 */
class PasswordDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(final JsonParser jsonParser, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        final String password = jsonParser.readValueAs(String.class);
        // The key is read from Config on each call, so Config must be set up before such JSON is
        // read. The key must also match the one PasswordSerializer used when writing the value.
        return Crypter.getInstance().decrypt(password, Config.getCryptographyKey());
    }
}
