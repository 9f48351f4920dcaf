/*
 * Serves the one configured custom logo image from the logo directory. It answers 404 for any
 * other requested name or a missing file, and 304 when the client's ETag matches. service takes
 * the file name from the last path segment of the request URI and compares it with the name in
 * custom.logo.url. It then uses the file's modification time both for the ETag check and for the
 * cache headers set through CacheControlFilter, so replacing the file changes the ETag.
 */
package com.oblavel.codebeamer.servlet.logo;

import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.perffilters.CacheControlFilter;
import com.oblavel.codebeamer.servlet.perffilters.Wro4jManagerFactory;
import com.oblavel.codebeamer.utils.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * This servlet is responsible for getting the uploaded logo (in case it's not the default logo) from the correct location and serving it to the client.
 *
 */
public class ApplicationLogoServlet extends AbstractDownloadServlet {

	private static final Logger logger = Logger.getLogger(Wro4jManagerFactory.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Only the last path segment is compared, e.g. "/cb/logo/acme.png" gives "acme.png".
		final String logoName = getLogoName(request.getRequestURI());
		final String customLogoName = getLogoName(getCustomLogoUrl());
		if (!StringUtils.equals(logoName, customLogoName)) {
			logger.warn("Somebody tried to access a file that is not the logo");
			response.setStatus(HttpStatus.NOT_FOUND.value());
			return;
		}

		File logo = getLogo(logoName);
		if (logo.exists()) {
			Date lastModifiedOfCustomLogo = new Date(logo.lastModified());
			// A true result means the client's If-None-Match already equals the current ETag, so
			// no body is sent.
			if (hasChanged(request, lastModifiedOfCustomLogo)) {
				response.setStatus(HttpStatus.NOT_MODIFIED.value());
				return;
			}

			// The configured URL, not the request path, goes into the ETag, so it matches the
			// value hasChanged computes on the next request.
			CacheControlFilter.enableCaching(response, getCustomLogoUrl(), lastModifiedOfCustomLogo);
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			response.setHeader("Content-Type", "image/png");
			response.setContentLengthLong(logo.length());

			copyImageToResponse(response, logo);

		} else {
			response.setStatus(HttpStatus.NOT_FOUND.value());
		}

	}

	/**
	 * Blank names fail the assertion with IllegalArgumentException; "acme.png" gives
	 * "/logo/acme.png".
	 */
	public static String buildPath(String logoName) {
		Assert.isTrue(StringUtils.isNotBlank(logoName));
		return "/logo/" + logoName;
	}

	protected void copyImageToResponse(HttpServletResponse response, File logo) throws IOException, FileNotFoundException {
		try (FileInputStream logoStream = new FileInputStream(logo)) {
			FileCopyUtils.copy(logoStream, response.getOutputStream());
		}
	}

	protected File getLogo(String logoName) {
		// The name has already been matched against the configured logo name before it reaches
		// here.
		return new File(CBPaths.getInstance().getLogoDir(), logoName);
	}

	protected String getCustomLogoUrl() {
		return ResourceBundle.getBundle(Bundle.class.getName()).getString("custom.logo.url");
	}

	protected boolean hasChanged(HttpServletRequest request, Date lastModifiedOfCustomLogo) {
		// ETag check
		String etag = CacheControlFilter.getEtag(getCustomLogoUrl(), lastModifiedOfCustomLogo);
		String currentETag = request.getHeader("If-None-Match");

		// The match ignores case; a missing header is null and gives false.
		return StringUtils.equalsIgnoreCase(currentETag, etag);
	}

	private String getLogoName(String logoUrl) {
		if (StringUtils.isBlank(logoUrl)) {
			return null;
		}

		UriComponents uriComponents = UriComponentsBuilder.fromUriString(logoUrl).build();
		List<String> pathSegments = uriComponents.getPathSegments();
		return pathSegments.get(pathSegments.size() - 1);
	}

}
