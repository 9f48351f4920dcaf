package com.oblavel.codebeamer.security.util;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

import java.io.IOException;

import org.springframework.core.io.InputStreamResource;

/**
 * Spring resource over a BinaryStreamDto that reports the DTO's own name and length, so the stream
 * is not read to measure it.
 */
public class BinaryStreamResource extends InputStreamResource {

	private BinaryStreamDto content;

	public BinaryStreamResource(BinaryStreamDto content) {
		super(content.getInputStream(), content.getFileName());
		this.content = content;
	}

	@Override
	public String getFilename() {
		return content.getFileName();
	}

	@Override
	public long contentLength() throws IOException {
		// An unknown length is reported as -1, not as an error, so no Content-Length is declared.
		return content.getLength() != null ? content.getLength() : -1;
	}
}
