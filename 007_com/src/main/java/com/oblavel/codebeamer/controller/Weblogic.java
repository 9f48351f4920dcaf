package com.oblavel.codebeamer.controller;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * This class represents information for the Weblogic Container.
 */
public class Weblogic implements ContainerRunTime {

	protected Weblogic() {
	}

	/**
	 * {@inheritDoc}
	 * Returns a new UTF-8 writer over the response output stream, or null if there is no response.
	 */
	@Override
	public PrintWriter getResponseWriter(HttpServletResponse response) throws IOException {
		// With no response there is no stream, so callers must handle a null writer.
		if (response == null) {
			return null;
		}
		// Each call wraps the response stream in a new writer that encodes UTF-8, whatever
		// encoding the response declares.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
		return out;
	}

}
