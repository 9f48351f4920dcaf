/*
 * Lets download servlets detect and refuse partial-content requests, since only whole files are
 * served. A Range header of "bytes=0-", ignoring case and surrounding spaces, asks for the full
 * file and is not treated as a real range. Any other value is treated as one, and
 * rejectRangeRequest answers it with 501 and "accept-ranges: none".
 */
package com.oblavel.codebeamer.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractDownloadServlet extends AutowiringServlet {
	public boolean isRealRangeRequest(final HttpServletRequest request) {
		final String rangeHeader = getRangeHeader(request);
		return rangeHeader != null && !rangeHeader.trim().equalsIgnoreCase("bytes=0-");
	}

	protected void rejectRangeRequest(final HttpServletResponse response) throws IOException {
		response.setHeader("accept-ranges", "none"); // we only support full file downloads and reject range requests
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	private String getRangeHeader(final HttpServletRequest request) {
		final String result = request.getHeader("range");
		return result != null ? result : request.getHeader("Range");
	}
}
