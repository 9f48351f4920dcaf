package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.extractor.ParserContainerExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.Parser;

public abstract class EmbeddedFileExtractor {
	public static final Logger logger = Logger.getLogger(EmbeddedFileExtractor.class);
	/**
	 * The detector built here is shared by tika and by every extract call, so container and
	 * embedded file types are all resolved against the one default mime repository.
	 */
	private static final TikaConfig config = TikaConfig.getDefaultConfig();
	private static final Detector detector = new DefaultDetector(config.getMimeRepository());
	public static final Tika tika = new Tika(detector, new AutoDetectParser(config), config.getTranslator());

	/**
	 * Copies each extracted file content into a new temporary file and collects it, together with its file name and mime type, as a {@link BinaryStreamDto}.
	 */
	public static class ExtractionHandler implements EmbeddedResourceHandler {
		/**
		 * Stays null until the first file is saved, so a container without embedded files
		 * allocates no list.
		 */
		private List<BinaryStreamDto> extracted = null;
		
		@Override
		public void handle(String filename, MediaType mediaType, InputStream stream) {
			File tempFile = null;
			try {
				// Each embedded stream is spooled to its own temp file, because the Tika stream is
				// only readable during this callback.
				OutputStream out = new FileOutputStream(tempFile = File.createTempFile("extract-", null));
				try {
					IOUtils.copyLarge(stream, out);
				} finally {
					IOUtils.closeQuietly(out);
				}

				// The temp file is handed to an AutoClosingInputStream, which owns it from here
				// on; this handler never deletes it on success.
				BinaryStreamDto file = BinaryStreamDtoHelper.createFromStream(new AutoClosingInputStream(tempFile, true), tempFile.length());
				file.setFileName(filename);
				file.setMimeType(mediaType.toString());
				
				if (extracted == null) {
					extracted = new ArrayList<BinaryStreamDto>();
				}
				extracted.add(file);
			} catch (Throwable ex) {
				logger.warn("Could not save "+filename+" content to temporary file: "+tempFile, ex);
				// The file may be partly written or null if creation failed; deleting it here
				// keeps failed entries from leaving temp files behind.
				FileUtils.deleteQuietly(tempFile);
			}
		}
		
		/**
		 * Returns the extracted attachments.
		 */
		public List<BinaryStreamDto> getExtracted() {
			// Never returns null, so callers can iterate without a check.
			return extracted != null ? extracted : Collections.<BinaryStreamDto> emptyList();
		}
	}
	
	/**
	 * Extracts all the files with embedded content (images, etc.) from the OLE2 Structured Storage file, Zip archive, RTF file, etc.
	 * If the document is known (i.e. mimeType is specified), then we only try that parser, otherwise the auto-detect parser is invoked.
	 * @param	container
	 * 			The container document (RTF, Zip) as input stream.
	 * @param	mimeType
	 * 			The mime type of the container document or null to auto-detect
	 * @return	The extracted attachments.
	 */
	public static List<BinaryStreamDto> extract(InputStream container, String mimeType) throws IOException, TikaException {
		// A null container yields an empty, immutable list rather than an exception.
		List<BinaryStreamDto> result = Collections.emptyList();
		if (container != null) {
			Parser parser = null; 
			if (StringUtils.isNotBlank(mimeType)) {
				MediaType type = MediaType.parse(mimeType);
				parser = config.getParser(type);
				if (parser == null) {
					// If no parser is registered for a text type, retry with the same subtype
					// under application, e.g. text/rtf becomes application/rtf.
					if ("text".equals(type.getType())) {
						parser = config.getParser(MediaType.application(type.getSubtype()));
					} else if ("application".equals(type.getType()) && StringUtils.startsWith(type.getSubtype(), "ole")) {
						parser = config.getParser(MediaType.application("rtf"));
					}
				}
			}
			if (parser == null) {
				// Falls back to auto-detection when the mime type is blank, unknown or has no
				// mapped parser.
				parser = new AutoDetectParser(config);
			}
			
			// The wrapped stream is closed in the finally block, which also closes the caller's
			// container stream.
			TikaInputStream stream = TikaInputStream.get(container);
			try {
				ExtractionHandler handler = new ExtractionHandler();
				new ParserContainerExtractor(parser, detector).extract(stream, null, handler);
				result = handler.getExtracted();
			} finally {
				IOUtils.closeQuietly(stream);
			}
		}
		return result;
	}

	/**
	 * Returns the file type PNG image that stands for the given file name and/or mime type.
	 */
	public static BinaryStreamDto getFileTypePNG(ServletContext context, String fileName, String mimeType) {
		BinaryStreamDto result = null;
		if (context != null && (StringUtils.isNotBlank(fileName) || StringUtils.isNotBlank(mimeType))) {
			String name = null;
			InputStream icon = null;
			// The extension is lower-cased, so "Report.PDF" looks up pdf.png.
			String ext = StringUtils.lowerCase(StringUtils.substringAfterLast(fileName, "."));
			if (StringUtils.isNotBlank(ext)) {
				name = ext + ".png";
				icon = context.getResourceAsStream("/images/filetype/" + name);
				// Long extensions fall back to their first three letters, e.g. "docx" tries
				// docx.png, then doc.png.
				if (icon == null && StringUtils.length(ext) > 3) {
					name = StringUtils.substring(ext, 0, 3) + ".png";
					icon = context.getResourceAsStream("/images/filetype/" + name);
				}
			}
			if (icon == null) {
				if (StringUtils.isBlank(mimeType)) {
					// Without a given mime type, the servlet container's mapping for the file name
					// is used.
					mimeType = context.getMimeType(fileName);
				}
				if (StringUtils.isNotBlank(mimeType)) {
					// The subtype icon is tried before the major type icon, e.g. image/jpeg tries
					// jpeg.png, then image.png.
					name = StringUtils.substringAfter(mimeType, "/") + ".png";
					icon = context.getResourceAsStream("/images/filetype/" + name);
					if (icon == null) {
						name = StringUtils.substringBefore(mimeType, "/") + ".png";
						icon = context.getResourceAsStream("/images/filetype/" + name);
					}
				}
			}
			if (icon == null) {
				name = "file.png";
				icon = context.getResourceAsStream("/images/filetype/" + name);
			}
			if (icon != null) {
				// The returned DTO holds the open resource stream; the caller must consume or
				// close it.
				result = new BinaryStreamDto(name, null, icon);
				result.setMimeType("image/png");
			}
		}
		return result;
	}

	/**
	 * Gets the mime type for the specified local file name.
	 */
	public static String getMimeType(String filename) {
		if (StringUtils.isNotBlank(filename)) {
			try {
				MimeType found = config.getMimeRepository().getMimeType(filename);
				// A generic octet-stream match counts as unknown and yields null, like no match at
				// all.
				if (found == null || MediaType.OCTET_STREAM.equals(found.getType())) {
					return null;
				}
				return found.getName();
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Gets the default extension for the specified mime type.
	 * @return	the correct extension (with dot, if any) or null if the given mime type does not exist in the mime repository
	 */
	public static String getFileExtension(String mimeType) {
		if (StringUtils.isNotBlank(mimeType)) {
			try {
				MimeType found = config.getMimeRepository().forName(mimeType);
				if (found == null) {
					return null;
				}
				return found.getExtension();
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}
}
