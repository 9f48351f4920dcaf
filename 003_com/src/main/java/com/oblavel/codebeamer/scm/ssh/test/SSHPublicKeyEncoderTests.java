/*
 * Checks that an SSH public key line survives a round trip: parsing it gives a key DTO with the
 * expected format, algorithm and trailing name, and encoding that DTO again yields the identical
 * string.
 */
package com.oblavel.codebeamer.scm.ssh.test;

import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.text.ParseException;

public class SSHPublicKeyEncoderTests extends AbstractCodeBeamerTests {

    public static final String ssh_pub_key = "ssh-rsa AAAAB3NzaC1yc2EAAAABIwAAAQEAmhd7Wnvlu16UfXMTuYOHzMzVeTm23GF7TzauWNKkDpk26dA0cgqKNBJTm3qPFuKecAigj+0y+uAdwUR2/0C4c4HA0q8aoxzqtpcnnUrDbyUhzQzUPeQoIKSeNWJQvSZqEXNHxeFOatmfKodtLGs0gzzm28MS6pBpS4KqP1xco7bjdgWiUonRdlz/aOEcldZs+7omkeXdCZzmHaFGtfWHnV10xNsO9JVCmAzPOIKr8mq4BHpkX3YH4e2LjaqKXBeyATgCyFzRwwXHF35FwkG4TSdS7jwQ4Whk3Zd1TtdQG+3mcezR5+N06erIKO+uR/aXHWj8qTFhI9DnFstF+tpoiQ== testuser@TEST_HOST";

    public void testEncoder() throws ParseException {
        UserKeyDto decoded = SSHPublicKeyEncoder.parsePublicSSHKey(ssh_pub_key);
        assertNotNull(decoded);
        assertEquals("SSH", decoded.getFormat());
        assertEquals("RSA", decoded.getAlgorithm());
        assertEquals("testuser@TEST_HOST", decoded.getName());
        String encoded = SSHPublicKeyEncoder.encodePublicSSHKey(decoded);
        // Exact string equality means the encoder must rebuild the key type, the key data and the
        // trailing name in the input's order and spacing.
        assertEquals(ssh_pub_key, encoded);
    }

}
