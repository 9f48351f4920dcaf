package com.oblavel.codebeamer.controller.support;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * Decorates {@link PrintWriter} by flushing the response buffer on flush, so that the response
 * commits earlier.
 *
 */
public class ResponseFlushingPrintWriter extends PrintWriter {

	private HttpServletResponse response;

	/**
	 * Constructors
	 */
	public ResponseFlushingPrintWriter(boolean autoFlush, HttpServletResponse response) throws IOException {
		this(autoFlush, response, response.getWriter());
	}

	/**
	 * Constructors
	 */
	public ResponseFlushingPrintWriter(boolean autoFlush, HttpServletResponse response, Writer out) {
		super(out, autoFlush);
		this.response = response;
	}

	/**
	 * Flushing the writer also flushes the servlet response buffer, committing the response and
	 * sending data to the client at once.
	 */
	@Override
	public void flush() {
		super.flush();

		try {
			// Failures when committing are ignored so flush keeps PrintWriter's non-throwing
			// contract.
			response.flushBuffer();
		} catch (IOException e) {
			// ignored
		}
	}

}
