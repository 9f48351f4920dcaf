package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.collections.Closure;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Factory methods to build {@link BinaryStreamDto}s from bytes, streams and files, and to move
 * their content into memory or into a file.
 */
public class BinaryStreamDtoHelper {

	/**
	 * A DTO holding no content (zero bytes).
	 */
	public static BinaryStreamDto createEmptyStr() {
		// Length is 0, not unknown, unlike createFromStream without a length.
		return createFromBytes(new byte[0]);
	}

	/**
	 * The bytes are kept in memory; the length is their count.
	 */
	public static BinaryStreamDto createFromBytes(byte[] bytes) {
		BinaryStreamDto dto = new BinaryStreamDto();
		dto.setBytes(bytes);
		return dto;
	}

	/**
	 * The length stays unknown (null); the persistence layer determines it when storing.
	 */
	public static BinaryStreamDto createFromStream(InputStream stream) {
		return new BinaryStreamDto(null, null, stream);
	}

	public static BinaryStreamDto createFromStream(InputStream stream, long length) {
		return new BinaryStreamDto(null, Long.valueOf(length), stream);
	}

	public static BinaryStreamDto createFromStream(InputStream stream, String fileName, long length) {
		return new BinaryStreamDto(fileName, Long.valueOf(length), stream);
	}

	/**
	 * Streams the file; the stream closes itself when read to the end.
	 *
	 * @param deleteOnClosed whether to remove the file when the stream is closed
	 * @param onDeleteFailed called when the file could not be removed, may be null
	 */
	public static BinaryStreamDto createFromFile(File file, boolean deleteOnClosed, Closure onDeleteFailed) throws IOException {
		// The file length is read when the DTO is built; later changes of the file are not
		// reflected.
		AutoClosingInputStream stream = new AutoClosingInputStream(file, deleteOnClosed);
		stream.setOnDeleteFailed(onDeleteFailed);
		return new BinaryStreamDto(file.getName(), Long.valueOf(file.length()), stream);
	}

	/**
	 * Reads the whole file into memory.
	 */
	public static BinaryStreamDto loadFromFile(File file) throws IOException {
		BinaryStreamDto dto = createFromBytes(FileUtils.readFileToByteArray(file));
		dto.setFileName(file.getName());
		return dto;
	}

	/**
	 * Reads the stream of the DTO (if any) into memory and closes it, so the content can be read
	 * again and serialized.
	 *
	 * @return the same DTO
	 */
	public static BinaryStreamDto loadToMemory(BinaryStreamDto dto) throws IOException {
		// Bytes already in memory need no loading; a DTO with neither bytes nor stream is returned
		// unchanged.
		if (dto != null && dto.getBytes() == null) {
			InputStream stream = dto.getInputStream();
			if (stream != null) {
				// Read before setBytes and written back after it.
				String md5 = dto.getMd5();
				try {
					// same content, so the checksum stays valid
					dto.setBytes(IOUtils.toByteArray(stream));
					dto.setMd5(md5);
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}
		}
		return dto;
	}

	/**
	 * Writes the content of the DTO to the file and closes the DTO's stream.
	 */
	public static void saveToFile(BinaryStreamDto dto, File file) throws IOException {
		InputStream stream = (dto != null ? dto.getInputStream() : null);
		// With a null DTO or no stream the file is still created, or truncated, and left empty.
		OutputStream out = new FileOutputStream(file);
		try {
			if (stream != null) {
				IOUtils.copy(stream, out);
			}
		} finally {
			IOUtils.closeQuietly(stream);
			// Closed with close() rather than quietly, so a failure when flushing the file is
			// thrown.
			out.close();
		}
	}
}
