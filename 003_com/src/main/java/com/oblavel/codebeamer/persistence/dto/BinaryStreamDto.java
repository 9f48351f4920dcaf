package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.StreamSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An object to carry binary data associated with a filename and an optional length property.
 *
 */
@SuppressWarnings("serial")
public class BinaryStreamDto extends IdentifiableDto {

	/** Name of the streams source, i.e. the original filename. */
	private String fileName;
	/** Length of the stream in bytes. */
	private Long length;
	/** Stream to operate onto. */
	private transient InputStream inputStream;
	/** Optional raw data if exists already. */
	private byte[] data;
	
	/**
	 * Whether this stream is already persisted, initialized to false.
	 */
	boolean persistent=false;

	/**
	 * Creates a BinaryStreamDto instance.
	 */
	public BinaryStreamDto() {}

	/**
	 * Creates a BinaryStreamDto instance.
	 * @param fileName The original file name of the stream.
	 * @param length The length of the stream in bytes.
	 * @param inputStream The stream itself
	 */
	public BinaryStreamDto(String fileName, Long length, InputStream inputStream) {
		this.fileName = fileName;
		this.length = length;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Long getLength() {
		return length;
	}
	public void setLength(Long length) {
		this.length = length;
	}
	public InputStream getInputStream() {
		// A live stream wins over raw bytes; with only bytes set, each call returns a fresh stream
		// positioned at the start.
		return inputStream != null ? inputStream : (data != null ? new ByteArrayInputStream(data) : null);
	}
	public void setInputStream(InputStream inputStream) {
		// Clearing the bytes keeps the two sources exclusive, so getInputStream returns the stream
		// just set.
		this.data = null;
		this.inputStream = inputStream;
	}
	public byte[] getBytes() {
		return data;
	}
	public void setBytes(byte[] data) {
		this.inputStream = null;
		this.data = data;
		// Length follows the byte array, e.g. 2048 bytes give length 2048; null bytes reset length
		// to null.
		this.length = data != null ? Long.valueOf(data.length) : null;
	}

	/** Whether this stream is already persisted or not. */
	public boolean isPersistent() {
		return persistent;
	}

	/** Sets whether this stream is already persisted or not. */
	public void setPersistent(final boolean persistent) {
		this.persistent = persistent;
	}

	@Override
	public String toString() {
		return "BinaryStreamDto[fileName='" + fileName + "', length=" + length + ", stream=" + inputStream + ", byte-data:"
				+ data + "]";
	}

	/**
	 * Field order here must match readObject exactly; the stream is written last because its
	 * length is unknown.
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.writeObject(this.fileName);
		out.writeObject(this.length);
		out.writeBoolean(this.persistent);
		out.writeObject(data);
		StreamSerializer.serializeUnknownLengthStream(this.inputStream, out);
	}
	
	private void readObject(final ObjectInputStream in) throws IOException {
		try {
			this.fileName = (String)in.readObject();
			this.length = (Long)in.readObject();
			this.persistent = in.readBoolean();
			this.data = (byte[])in.readObject();
		} catch (ClassNotFoundException t) {
			// ClassNotFoundException is rewrapped because readObject may only declare IOException
			// here.
			throw new IOException("Could not deserialize" + t.getMessage());
		}

		// The stream is read fully into memory, so after deserialization the input stream is
		// a byte-array stream unless raw bytes were restored, even if none was written.
		ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
		StreamSerializer.deserializeUnknownLenghtStream(in, dataBuf);
		dataBuf.close();
		
		this.inputStream = data != null ? null : new ByteArrayInputStream(dataBuf.toByteArray());
	}
}
