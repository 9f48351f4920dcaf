/*
 * Lets callers obtain a response writer without depending on a specific servlet container.
 */
package com.oblavel.codebeamer.controller;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public interface ContainerRunTime {

	public PrintWriter getResponseWriter(HttpServletResponse response) throws IOException;

}
