/*
 * Captures a servlet response in memory by sending output, content length, buffer size, commit
 * state, locale and encoding to a MockHttpServletResponse buffer. Methods not overridden here
 * still reach the wrapped response. Callers write through getWriter or getOutputStream, then read
 * the result back with getContentAsString or getContentAsByteArray.
 */
package com.oblavel.codebeamer.controller.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Response wrapper that writes all output into an internal mock response buffer instead of the
 * wrapped response. The buffered content can be read with getContentAsString() or
 * getContentAsByteArray().
 */
public class BufferedHttpResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * This initializer is replaced in every constructor, which chooses the buffer itself.
	 */
	private MockHttpServletResponse buffer = new CBMockHttpServletResponse();

	public BufferedHttpResponseWrapper() {
		this(null);
	}

	/**
	 *
	 * @param response The original response object of the request that wants to be encapsulated.
	 */
	public BufferedHttpResponseWrapper(HttpServletResponse response) {
		// With no response given, a new CBMockHttpServletResponse is assigned to the parameter
		// inside the super call. It becomes both the wrapped response and, through the check
		// below, the buffer.
		super(response != null ? response : (response = new CBMockHttpServletResponse()));

		// A mock passed in is reused as the buffer, so output lands in the caller's own mock. Any
		// other response gets a separate buffer and receives none of the output written through
		// this wrapper.
		if (response instanceof MockHttpServletResponse)
			buffer = (MockHttpServletResponse) response;
		else
			buffer = new CBMockHttpServletResponse();

		// Resetting clears anything already held by a reused mock before UTF-8 is set as the
		// starting encoding.
		buffer.reset();
		buffer.setCharacterEncoding("utf-8");
	}

	@Override
	public void setLocale(Locale locale) {
		buffer.setLocale(locale);
	}

	@Override
	public Locale getLocale() {
		return buffer.getLocale() != null ? buffer.getLocale() : super.getLocale();
	}

	@Override
	public void setCharacterEncoding(String characterEncoding) {
		buffer.setCharacterEncoding(characterEncoding);
	}

	@Override
	public String getCharacterEncoding() {
		return StringUtils.defaultString(buffer.getCharacterEncoding(), super.getCharacterEncoding());
	}

	@Override
	public ServletOutputStream getOutputStream() {
		return buffer.getOutputStream();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		return buffer.getWriter();
	}

	@Override
	public void setContentLength(int contentLength) {
		buffer.setContentLength(contentLength);
	}

	public int getContentLength() {
		return buffer.getContentLength();
	}

	public void setBufferSize(int bufferSize) {
		buffer.setBufferSize(bufferSize);
	}

	@Override
	public int getBufferSize() {
		return buffer.getBufferSize();
	}

	@Override
	public void flushBuffer() {
		buffer.flushBuffer();
	}

	public void resetBuffer() {
		buffer.resetBuffer();
	}

	@Override
	public boolean isCommitted() {
		return buffer.isCommitted();
	}

	@Override
	public void reset() {
		buffer.reset();
	}

	public String getContentAsString() throws UnsupportedEncodingException {
		return buffer.getContentAsString();
	}

	public byte[] getContentAsByteArray() {
		return buffer.getContentAsByteArray();
	}
}
