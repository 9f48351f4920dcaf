/*
 * Checks getSHA1Password against fixed expected strings, each made of the user name, the ":{SHA}"
 * separator and a Base64 SHA-1 digest of the password.
 */
package com.oblavel.codebeamer.manager.support;

import junit.framework.TestCase;

public class ApacheAuthenticationTests extends TestCase {

    private static final String GERMAN_OE = "\u00F6";

    public void testSHA1Password() throws Exception {
        ApacheAuthentication authentication = new ApacheAuthentication();

        String userNameAndPassword = authentication.getSHA1Password("myName", "myPassword");
        assertEquals("myName:{SHA}VBPuJHI7uixaa6LQGWx4s+5GKNE=", userNameAndPassword);

        userNameAndPassword = authentication.getSHA1Password("jdoe", "abchihi123");
        assertEquals("jdoe:{SHA}efJN0KsErJ+BOxyv3eoamYvKOx0=", userNameAndPassword);

        // The password is hashed as ISO-8859-1 bytes, so the letter ö counts as one byte, while
        // the user name is copied unchanged.
        userNameAndPassword = authentication.getSHA1Password("v" + GERMAN_OE + "gel", "abc" + GERMAN_OE);
        assertEquals("v" + GERMAN_OE + "gel:{SHA}rFNjw83afup9optViVQd7GXcoiY=", userNameAndPassword);
    }
}
