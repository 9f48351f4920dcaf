package com.oblavel.codebeamer.persistence.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

public class BinaryStreamDtoHelperTest {

	@Test
	public void temporaryFileIsReadIntoMemoryAndRemoved() throws Exception {
		byte[] content = "attachment".getBytes(StandardCharsets.UTF_8);
		File file = File.createTempFile("blob", ".tmp");
		Files.write(file.toPath(), content);

		// The length is taken from the file.
		BinaryStreamDto dto = BinaryStreamDtoHelper.createFromFile(file, true, null);
		assertEquals(Long.valueOf(content.length), dto.getLength());
		dto.setMd5("0123");

		// Loading into memory deletes the file but keeps the md5 set beforehand.
		BinaryStreamDtoHelper.loadToMemory(dto);
		assertFalse(file.exists());
		assertEquals("0123", dto.getMd5());
		// readable again, as often as needed
		assertArrayEquals(content, IOUtils.toByteArray(dto.getInputStream()));
		assertArrayEquals(content, IOUtils.toByteArray(dto.getInputStream()));
	}

	@Test
	public void streamOfUnknownLengthLeavesTheLengthOpen() {
		// A plain stream has no known length, so it stays null. A byte array gives its own length.
		assertNull(BinaryStreamDtoHelper.createFromStream(new ByteArrayInputStream(new byte[3])).getLength());
		assertEquals(Long.valueOf(3), BinaryStreamDtoHelper.createFromBytes(new byte[3]).getLength());
	}
}
