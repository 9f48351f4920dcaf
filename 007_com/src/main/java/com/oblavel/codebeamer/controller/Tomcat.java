/*
 * Hands back the servlet response's writer, or null when there is no response.
 */
package com.oblavel.codebeamer.controller;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class Tomcat implements ContainerRunTime {

	protected Tomcat() {
	}

	@Override
	public PrintWriter getResponseWriter(HttpServletResponse response) throws IOException {
		return response == null ? null : response.getWriter();
	}

}
