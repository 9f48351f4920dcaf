/*
 * Holds the bytes of an attachment together with a file name. Unless a name is passed in, the name
 * is the MD5 checksum of the data plus "." and the type, so identical data and type always give
 * the same name. The constructor that takes upload storage also stores the bytes there as
 * temporary data under that name.
 */
package com.oblavel.codebeamer.wiki.document;

import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.StreamDigester;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

public class ExtendedElementAttachment implements Serializable {

	private static final String ALGORITHM = "MD5";

	private String name;
	private byte[] data;

	public ExtendedElementAttachment(byte[] data, String type) {
		this.data = data;

		computeName(data, type);
	}

	public ExtendedElementAttachment(byte[] data, String type,  String name) {
		this.data = data;
		this.name = name;
	}

	public ExtendedElementAttachment(UploadStorage uploadStorage, UserDto owner, String conversationId, byte[] data, String type) throws IOException {
		this.data = data;

		computeName(data, type);

		if (uploadStorage != null) {
			// The computed name is used as the storage key, so it must be set before this call.
			uploadStorage.addTempData(owner, conversationId, this.name, new ByteArrayInputStream( data ));
		}
	}

	private void computeName(byte[] _data, String type) {
		StreamDigester streamDigester = new StreamDigester(ALGORITHM);

		try {
			// When the MD5 algorithm is unavailable the exception is swallowed and the name stays
			// null.
			this.name = streamDigester.createCheckSum(_data) + "." + type;
		} catch (NoSuchAlgorithmException e) {
			// ignore
		}
	}

	public byte[] getData() {
		return this.data;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return "ExtendedElementAttachment[name='" + this.name + "']";
	}
}
