/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;

public class URLDataProvider {

	/** Downloads the resource into a temporary file and returns that file's path. */
	public String cacheResource(String location, Credential credential, ConnectionArguments arguments) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
		if (credential != null) {
			if (credential.getUsername() != null) {
				String login = credential.getUsername() + ":" + (credential.getPassword() == null ? "" : credential.getPassword());
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
			}
			if (credential.getCookies() != null) {
				connection.setRequestProperty("Cookie", credential.getCookies());
			}
		}
		if (arguments != null) {
			for (Map.Entry<String, String> header : arguments.getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if (connection.getResponseCode() / 100 != 2) {
			throw new RPEException("Cannot download " + location + ", http status: " + connection.getResponseCode());
		}
		File file = File.createTempFile("rpe", ".tmp");
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getPath();
	}
}
