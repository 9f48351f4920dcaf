/*
 * Holds attachment bytes and names them by their MD5 checksum from StreamDigester, followed by a
 * dot and the given type.
 */
package com.oblavel.codebeamer.wiki.document;

import com.oblavel.codebeamer.utils.StreamDigester;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

public class ExtendedElementAttachment implements Serializable {
	private static final String ALGORITHM = "MD5";

	private byte[] data;
	private String name;
	
	public ExtendedElementAttachment(byte[] data, String type) {
		super();
		this.data = data;
		StreamDigester streamDigester = new StreamDigester(ALGORITHM);
		try {
			// If the digest algorithm is unavailable, the name stays null.
			this.name = streamDigester.createCheckSum(data) + '.' + type;
		} catch (NoSuchAlgorithmException ex) {
			//ignore
		}
	}

	public byte[] getData() {
		return data;
	}

	public String getName() {
		return name;
	}
}
