/*
 * Sends a finished export document back by HTTP POST to the upload URL carried in the request's
 * callback URLs, using the HttpClient of the injected request factory.
 */
package com.oblavel.codebeamer.export.msword.application;

import com.oblavel.codebeamer.export.api.loader.ExportRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class UploadExportDocumentService {

	private final static Logger logger = LoggerFactory.getLogger(UploadExportDocumentService.class);
	private final HttpComponentsClientHttpRequestFactory requestFactory;

	public UploadExportDocumentService(final HttpComponentsClientHttpRequestFactory requestFactory) {
		this.requestFactory = requestFactory;
	}

	@SuppressWarnings("deprecation")
	public void uploadResultDocument(InputStream exportResultInputStream, ExportRequest exportRequest) {
		logger.info("Sending result back.");
		String uploadDocumentUrl = exportRequest.getCbExportCallbackUrls().getUploadDocumentUrl();
		// the token in the callback URL is masked before logging
		logger.info("POST " + (uploadDocumentUrl == null ? null : uploadDocumentUrl.replaceAll("CB_TOKEN=[^&]*", "CB_TOKEN=***")));
		HttpPost httpPost = new HttpPost(uploadDocumentUrl);

		httpPost.addHeader("Content-Type", "application/zip");
		httpPost.addHeader("user-agent", "Chrome/68.0.3440.106");

		// The stream is wrapped with no known length, so it is read only while the request body is
		// being written.
		httpPost.setEntity(new InputStreamEntity(exportResultInputStream, ContentType.DEFAULT_BINARY));
		// Every status code is only logged, and an IOException is logged and swallowed, so the
		// caller gets no signal that the upload failed.
		try {
			HttpResponse response = requestFactory.getHttpClient().execute(httpPost);
			logger.info("CB response: " + response.getStatusLine().getStatusCode());
			httpPost.releaseConnection();
		} catch (IOException e) {
			logger.error("Error during sending result back", e);
		}
	}
}
