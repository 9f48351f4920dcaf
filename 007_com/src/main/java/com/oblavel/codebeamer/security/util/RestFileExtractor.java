/*
 * Writes an HTTP response body to a file, reading either a RestTemplate ClientHttpResponse or a
 * Spring MVC test MvcResult. With no file configured it creates a temp file named after the
 * Content-Disposition filename. With a directory it places that filename inside it, and otherwise
 * it overwrites the given file. The chosen file replaces the field, so later calls on the same
 * extractor write to that file.
 */
package com.oblavel.codebeamer.security.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.client.ResponseExtractor;

/**
 * Responsible for extracting files from a RestTemplate response.
 */
public class RestFileExtractor implements ResponseExtractor<File> {

	private File file;

	public RestFileExtractor() {
		this(null);
	}

	public RestFileExtractor(File file) {
		this.file = file;
	}

	@Override
	public File extractData(ClientHttpResponse response) throws IOException {
		InputStream body = response.getBody();
		if (body != null) {
			try {
				// The name is null when the header is absent or its filename is not in double
				// quotes.
				String name = StringUtils.substringBetween(response.getHeaders().getFirst("Content-Disposition"), "filename=\"", "\"");

				if (file == null) {
					// createTempFile needs a prefix of at least three characters. For example,
					// "a.txt" gives prefix "a__" and suffix ".txt", and no name gives prefix
					// "download" with the default temp suffix.
					String prefix = StringUtils.rightPad(StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(name, "."), "download"), 3, '_');
					String suffix = StringUtils.substringAfterLast(name, ".");

					file = File.createTempFile(prefix, (suffix != null ? "."+suffix : null));
				}
				else if (file.isDirectory()) {
					file = fileInDirectory(file, name);
				}

				OutputStream out = new FileOutputStream(file);
				try {
					IOUtils.copyLarge(body, out);
				}
				finally {
					IOUtils.closeQuietly(out);
				}
			}
			finally {
				IOUtils.closeQuietly(body);
			}
		}
		return file;
	}
	
	public File extractData(MvcResult result) throws IOException {
		byte[] body = result.getResponse().getContentAsByteArray();
		// Unlike the RestTemplate path, an empty body writes nothing and returns the configured
		// file, which may be null or a directory.
		if (body != null && body.length > 0) {
			String name = StringUtils.substringBetween(result.getResponse().getHeader("Content-Disposition"), "filename=\"", "\"");

			if (file == null) {
				String prefix = StringUtils.rightPad(StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(name, "."), "download"), 3, '_');
				String suffix = StringUtils.substringAfterLast(name, ".");

				file = File.createTempFile(prefix, (suffix != null ? "."+suffix : null));
			}
			else if (file.isDirectory()) {
				file = fileInDirectory(file, name);
			}

			OutputStream out = new FileOutputStream(file);
			try {
				IOUtils.copyLarge(new ByteArrayInputStream(body), out);
			}
			finally {
				IOUtils.closeQuietly(out);
			}
		}
		return file;
	}

	private static File fileInDirectory(File directory, String name) throws IOException {
		// A missing name falls back to a uniquely named temp file inside the directory.
		File result = name != null ? new File(directory, name) : File.createTempFile("download", null, directory);
		String base = directory.getCanonicalPath();
		// The trailing separator stops a sibling path such as "/data2" from matching the base
		// "/data".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		// Rejects names that resolve outside the directory, such as "../x".
		if (!result.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return result;
	}
	
}
