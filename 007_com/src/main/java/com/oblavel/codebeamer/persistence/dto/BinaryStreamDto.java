package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * DTO class to support Blob streaming between the layers of the CodeBeamer application.
 */
public class BinaryStreamDto extends IdentifiableDto {

	/** The version. */
	private Integer version;

	/** The file name. */
	private String fileName;

	/** The mime type. */
	private String mimeType;

	/** The length. */
	private Long length;

	private transient InputStream inputStream;

	private byte[] data;

	private String md5;

	/**
	 * Default constructor.
	 */
	public BinaryStreamDto() {
	}

	/**
	 * Instantiates a new binary stream dto.
	 *
	 * @param fileName the file name
	 * @param length the length
	 * @param inputStream the input stream
	 */
	public BinaryStreamDto(String fileName, Long length, InputStream inputStream) {
		this.fileName = fileName;
		this.length = length;
		this.inputStream = inputStream;
	}

	/**
	 * Gets the version.
	 *
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * Sets the version.
	 *
	 * @param version the new version
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Gets the file name.
	 *
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the file name.
	 *
	 * @param fileName the file name
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Gets the mime type.
	 *
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the mime type.
	 *
	 * @param mimeType the new mime type
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Gets the length.
	 *
	 * @return the length
	 */
	public Long getLength() {
		return length;
	}

	/**
	 * Sets the length.
	 *
	 * @param length the new length
	 * @return this
	 */
	public BinaryStreamDto setLength(Long length) {
		this.length = length;
		return this;
	}

	/**
	 * @return the {@link #inputStream}, or a stream over the in-memory {@link #data} if there is no stream
	 */
	public InputStream getInputStream() {
		// The live stream takes precedence; the stored bytes give a fresh stream on every call.
		if (inputStream == null && data != null) {
			return new ByteArrayInputStream(data);
		} else {
			return inputStream;
		}
	}

	/**
	 * @param inputStream clears the in-memory store
	 * @return this
	 */
	public BinaryStreamDto setInputStream(InputStream inputStream) {
		return setInputStream(inputStream, true);
	}

	/**
	 * @param inputStream clears the in-memory store
	 * @return this
	 */
	public BinaryStreamDto setInputStream(InputStream inputStream, boolean changingContent) {
		// Any in-memory bytes are dropped whenever a stream is set, even a null one.
		data = null;
		if (this.inputStream == null) {
			// Replacing a missing stream is not treated as a content change, so length and md5 are
			// kept.
			changingContent = false;
		}
		this.inputStream = inputStream;
		if (changingContent) {
			onDataChanged();
		}
		return this;
	}
	public byte[] getBytes() {
		return data;
	}
	public void setBytes(byte[] bytes) {
		this.inputStream = null;
		this.data = bytes;
		// The length is reset here and then set again from the array, so it ends correct, while
		// md5 stays cleared.
		onDataChanged();
		// this is just a shortcut since the length is relatively cheap to retrieve
		this.length = (bytes != null ? new Long(bytes.length) : null);
	}
	protected void onDataChanged() {
		// reset the length to avoid it pointing to an older data
		setLength(null);
		// ..same to md5Hex
		setMd5(null);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		buf.append("BinaryStreamDto[id=").append(getId()).append(", version=").append(getVersion());
		buf.append(", fileName='").append(getFileName()).append("', length=").append(getLength());
		buf.append("', mimeType=").append(StringUtils.defaultIfEmpty(getMimeType(), "unknown"));
		buf.append(", stream=").append(inputStream).append(", byte-data=").append(data).append("]");
		return buf.toString();
	}

    /**
     * java.io.Serialization
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// load the stream content into memory, so it is serialized with the data
    	BinaryStreamDtoHelper.loadToMemory(this);
        out.writeObject(getId());
        out.writeObject(version);
        out.writeObject(fileName);
        out.writeObject(length);
		out.writeObject(data);
		out.writeObject(mimeType);
		out.writeObject(md5);
    }

	/*
	 * (non-Javadoc)
	 * @see java.io.Serializable#readObject(java.io.ObjectInputStream)
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		try {
			setId((Integer)in.readObject());
	        version = (Integer)in.readObject();
	        fileName = (String)in.readObject();
	        length = (Long)in.readObject();
			// The read order must match writeObject exactly; a deserialized object has no stream,
			// only data.
			data = (byte[]) in.readObject();
			mimeType = (String) in.readObject();
			md5 = (String) in.readObject();
		} catch (ClassNotFoundException ex) {
			// Any ClassNotFoundException is reported as an IOException.
			throw new IOException("Could not deserialize" + ex.getMessage());
		}
	}

	/**
	 * @return the md5Hex
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * @param md5 the md5Hex to set
	 */
	public BinaryStreamDto setMd5(String md5) {
		this.md5 = md5;
		return this;
	}

	public void clear() {
		// Setting a null stream clears data and, if a stream existed, length and md5; the calls
		// after it cover the case with no stream.
		setInputStream(null);
		data = null;
		setLength(null);
		setMd5(null);
	}

}
