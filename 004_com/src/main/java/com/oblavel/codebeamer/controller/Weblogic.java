/*
 * Wraps the servlet response's raw output stream in a UTF-8 PrintWriter and returns null for a
 * null response; the writer buffers output, so callers must flush it.
 */
package com.oblavel.codebeamer.controller;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class Weblogic implements ContainerRunTime {
	protected Weblogic() {}

	@Override
	public PrintWriter getResponseWriter(HttpServletResponse response) throws IOException {
		if (response == null) {
			return null;
		}

		PrintWriter out = new PrintWriter(new OutputStreamWriter((response.getOutputStream()), "UTF-8"));

		return out;
	}
}
