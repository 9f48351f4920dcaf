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
 * Transfer object for binary field streams. This helper can hold a reference
 * to a binary object, related to a parent element or entity, or can hold a
 * temporary byte data containing a stream for the data.
 * 
 */
public class BinaryStreamDto extends IdentifiableDto {
	/** cached data version reference. May be null. */
	private Integer version;
	
	/** data file path. May be null. */
	private String fileName;
	
	/** data stream length. May be null. */
	private Long length;
	
	/** small array of data in memory, intended for small data forwarding. */
	private byte[] data;
	
	/** actual data stream to use at lower level. */
	private transient InputStream inputStream;
	
	/**
	 * Creates new empty stream holder.
	 */
	public BinaryStreamDto() {
	}
	
	/**
	 * Creates new prefilled stream holder.
	 * 
	 * @param fileName the quoted file name.
	 * @param length the resource length.
	 * @param inputStream the underlying data stream.
	 */
	public BinaryStreamDto(String fileName, Long length, InputStream inputStream) {
		this.fileName = fileName;
		this.length = length;
		this.inputStream = inputStream;
	}
	
	/**
	 * Get cached data version identifier helper.
	 * 
	 * @return version. May be null.
	 */
	public Integer getVersion() {
		return this.version;
	}

	/**
	 * Changes the cached data version helper.
	 * 
	 * @param version the new version.
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Get associated data file name.
	 * 
	 * @return quoted file name. May be null.
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Assigns a new data file name and extension.
	 * 
	 * @param fileName new file name to assign. can be null.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Get the stream length.
	 * 
	 * @return data length. May be null.
	 */
	public Long getLength() {
		return this.length;
	}

	/**
	 * Assign a possibly known length for this binary item.
	 * 
	 * @param length new length to assign. May be null.
	 */
	public void setLength(Long length) {
		this.length = length;
	}

	/**
	 * Get the underlying stream mapped to the content
	 * of this stream holder.
	 * 
	 * @return the active stream. May be null.
	 */
	public InputStream getInputStream() {
		// A fresh stream over the byte data is returned on each call, so every caller reads from
		// the start; a held stream is returned as is.
		if (this.inputStream == null && this.data != null) {
			return new ByteArrayInputStream(this.data);
		}
		return this.inputStream;
	}

	/**
	 * Assigns a new input stream from a given source.
	 * 
	 * @param inputStream the new input stream source.
	 */
	public void setInputStream(InputStream inputStream) {
		// Byte data and stream exclude each other; setting one clears the other, so getInputStream
		// never returns stale bytes.
		this.data = null;
		this.inputStream = inputStream;
	}

	/**
	 * Get the binary data mapped to this object.
	 * 
	 * @return the byte array. May be null.
	 */
	public byte[] getBytes() {
		return this.data;
	}
	
	/**
	 * Maps the given reference to the passed binary data.
	 * 
	 * @param bytes the byte data to reference. Can be null.
	 */
	public void setBytes(byte[] bytes) {
		this.inputStream = null;
		this.data = bytes;
		// The length is kept in step with the byte array; with a stream the length has to be set
		// separately.
		this.length = bytes != null ? new Long(bytes.length) : null;
	}
	
	/**
	 * Representation of this stream holder. Does not attempt
	 * to access the stream contents.
	 * 
	 * @return stream holder representation.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		buf.append("BinaryStreamDto[id=").append(this.getId()).append(", version=").append(this.getVersion());
		buf.append(", fileName='").append(getFileName()).append("', length=").append(getLength());
		// The byte array prints by identity, not by content, so no data is read for this string.
		buf.append(", stream=").append(this.inputStream).append(", byte-data=").append(this.data).append(']');
		return buf.toString();
	}
	
	/**
	 * Helper method for the Java serialization mechanism, which needs a bit better handling
	 * for the unknown length stream than what Java can offer by default.
	 * 
	 * @param out the potential target stream.
	 * @throws IOException if the serialization went wrong.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(this.getId());
		out.writeObject(this.version);
		out.writeObject(this.fileName);
		out.writeObject(this.length);
		out.writeObject(this.data);
		// The stream is written after the fixed fields and consumes it; readObject must read the
		// fields in this exact order.
		StreamSerializer.serializeUnknownLengthStream(this.inputStream, out);
	}

	/**
	 * Helper method for the Java serialization mechanism, which needs a bit better handling
	 * for the unknown length stream than what Java can offer by default.
	 * 
	 * @param in the potential data source.
	 * @throws IOException if the deserialization went wrong
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		try {
			this.setId((Integer)in.readObject());
			this.version = (Integer)in.readObject();
			this.fileName = (String)in.readObject();
			this.length = (Long)in.readObject();
			this.data = (byte[])in.readObject();
		} catch (ClassNotFoundException ex) {
			throw new IOException("Could not deserialize" + ex.getMessage());
		}
		
		ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
		// The whole serialized stream is buffered in memory, so a deserialized object without byte
		// data always has a non-null input stream.
		StreamSerializer.deserializeUnknownLenghtStream(in, dataBuf);
		dataBuf.close();
		if (this.data == null) {
			this.inputStream = new ByteArrayInputStream(dataBuf.toByteArray());
		}
	}
}
