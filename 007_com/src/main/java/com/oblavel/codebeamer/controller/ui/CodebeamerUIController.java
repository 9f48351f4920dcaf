package com.oblavel.codebeamer.controller.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves the index page of the browser UI, the web application's /ui/index.html, as a string body
 * (so response body advices can rewrite it).
 */
@Controller
public class CodebeamerUIController {

	public static final String INDEX_PAGE = "/ui/index.html";

	@RequestMapping(value = "/ui.spr", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
	@ResponseBody
	public String serverIndexPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Loaded from the servlet context, not the class path, so the page comes from the deployed
		// web application.
		InputStream page = request.getServletContext().getResourceAsStream(INDEX_PAGE);
		if (page == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, INDEX_PAGE);
			// Returns null after sendError, so no body is written for the 404.
			return null;
		}
		// The existing stream variable is closed once it has been read, also on failure.
		try (page) {
			return IOUtils.toString(page, StandardCharsets.UTF_8);
		}
	}
}
