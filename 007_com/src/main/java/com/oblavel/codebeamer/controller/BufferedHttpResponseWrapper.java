package com.oblavel.codebeamer.controller;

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
 * A Generic HttpServletResponse wrapper.
 * The output, encoding, locale and buffer methods of the <code>HttpServletResponse</code>
 * are implemented by a MockHttpServletResponse buffer, which is the wrapped
 * response itself if that is a MockHttpServletResponse.
 */
public class BufferedHttpResponseWrapper
	extends HttpServletResponseWrapper {
	private MockHttpServletResponse buffer = new MockHttpServletResponse();

	/**
    * Constructs a response wrapper.
    */
	public BufferedHttpResponseWrapper() {
		this(null);
	}

	/**
	 * Constructs a response wrapper using MockHttpServletResponse
	 * as a buffer.
	 *
	 * @param response the response to be wrapped
	 */
	public BufferedHttpResponseWrapper(HttpServletResponse response) {
		// With no response given, a mock response is wrapped so the wrapper also works outside a
		// real request.
		super(response != null ? response : (response = new MockHttpServletResponse()));
		// A mock response is reused as the buffer itself; otherwise output goes to a separate mock
		// and never reaches the wrapped response.
		if (response instanceof MockHttpServletResponse) {
			buffer = (MockHttpServletResponse)response;
		}
		else {
			buffer = new MockHttpServletResponse();
		}
		// Reset clears anything already in a reused mock before UTF-8 becomes the default
		// encoding.
		buffer.reset();
		buffer.setCharacterEncoding("utf-8");
	}
	public void setLocale(Locale locale) {
		buffer.setLocale(locale);
	}
	public Locale getLocale() {
		// Falls back to the wrapped response only when the buffer has no locale.
		return buffer.getLocale() != null ? buffer.getLocale() : super.getLocale();
	}
	public void setCharacterEncoding(String characterEncoding) {
		buffer.setCharacterEncoding(characterEncoding);
	}
	public String getCharacterEncoding() {
		return StringUtils.defaultString(buffer.getCharacterEncoding(), super.getCharacterEncoding());
	}
	public ServletOutputStream getOutputStream() {
		return buffer.getOutputStream();
	}
	public PrintWriter getWriter() throws IOException {
		return buffer.getWriter();
	}
	public void setContentLength(int contentLength) {
		buffer.setContentLength(contentLength);
	}
	public int getContentLength() {
		return buffer.getContentLength();
	}
	public void setBufferSize(int bufferSize) {
		buffer.setBufferSize(bufferSize);
	}
	public int getBufferSize() {
		return buffer.getBufferSize();
	}
	/**
	 * Flushing only commits the buffer; nothing is sent to the wrapped response.
	 */
	public void flushBuffer() {
		buffer.flushBuffer();
	}
	public void resetBuffer() {
		buffer.resetBuffer();
	}
	public boolean isCommitted() {
		return buffer.isCommitted();
	}
	public void reset() {
		buffer.reset();
	}

	/**
	 * Returns the response buffer's content as a string.
	 */
	public String getContentAsString() throws UnsupportedEncodingException {
		return buffer.getContentAsString();
	}
}
