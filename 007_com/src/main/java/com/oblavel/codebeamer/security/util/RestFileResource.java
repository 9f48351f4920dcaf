/*
 * Supplies a file's content lazily: the base class's stream is returned when present, otherwise
 * the file is fetched with a GET through the REST client and wrapped in a stream.
 */
package com.oblavel.codebeamer.security.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.springframework.http.HttpMethod;

/**
 * Binary stream whose content is downloaded from a REST URL on demand
 */
public class RestFileResource extends BinaryStreamDto {

	public static final Logger log = Logger.getLogger(RestFileResource.class);

	private RestHttpClient restApi;

	private String url;

	public RestFileResource(RestHttpClient restApi, String name, Long length, String url) {
		super(name, length, null);
		this.restApi = restApi;
		this.url = url;
	}

	public RestFileResource(RestHttpClient restApi, ArtifactDto attachment, String url) {
		super(attachment.getName(), attachment.getFileSize(), null);
		this.restApi = restApi;
		this.url = url;
	}

	/**
	 * Returns the InputStream of the file, downloading it if necessary
	 */
	@Override
	public InputStream getInputStream() {
		InputStream result = super.getInputStream();

		// Without a client or URL, a missing base stream yields null to the caller.
		if (result == null && restApi != null && url != null) {
			try {
				// The downloaded file is not kept, so each call that finds no base stream
				// downloads again.
				File file = restApi.execute(url, HttpMethod.GET, null, new RestFileExtractor());
				if (file != null) {
					result = new AutoClosingInputStream(file, true);
				}
			}
			catch (Throwable ex) {
				log.warn("Could not get " + getFileName() + " from " + url, ex);
			}
		}
		return result;
	}
}
