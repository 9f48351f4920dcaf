package com.oblavel.codebeamer.manager.support;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;

import sun.misc.BASE64Encoder;

/**
 * Helper class to create apache SHA1 passwords and its related details.
 *
 */
public class ApacheAuthentication {

    private static final String SHA1_USERNAME_SEPARATOR = ":{SHA}";

    private BASE64Encoder BASE64_ENCODER = new BASE64Encoder();
    /**
     * The digest is reused by this instance, and digest() resets it after each call.
     */
    private MessageDigest sha1MessageDigest;

    public ApacheAuthentication() {
        try {
            this.sha1MessageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calculates SHA1 password for the username and password given
     *
     * @param user not null user name
     * @param password not null password
     * @return SHA1 encoded password for user name
     */
    public String getSHA1Password(String user, String password) {

        // A null user becomes empty and surrounding spaces are dropped. A null password is hashed
        // as empty.
        String usr = StringUtils.trimToEmpty(user);
        String pwd = StringUtils.defaultString(password);

        byte[] pb = null;
        try {
            // ISO-8859-1 gives one byte per character, so "ö" hashes as a single byte. The
            // expected hashes in the tests depend on this.
            pb = pwd.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            pb = pwd.getBytes();
        }

        // A SHA1 digest is 20 bytes, giving 28 Base64 characters ending in "=", in the form
        // "name:{SHA}hash".
        return usr + SHA1_USERNAME_SEPARATOR + BASE64_ENCODER.encode(sha1MessageDigest.digest(pb));
    }

    public String getSHA1UserNameSeparator() {
        return SHA1_USERNAME_SEPARATOR;
    }
}
