/*
 * Wraps a servlet response so text written through its writer is copied to a file, framed by begin
 * and end markers naming the request method and URL. getWriter opens the file on its first call,
 * and flushBuffer adds the end marker only once that has happened.
 */
package com.oblavel.codebeamer.servlet.webdav;

import com.oblavel.codebeamer.utils.TeeWriter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

class DebugResponseWrapper extends HttpServletResponseWrapper {
	private PrintWriter pr;
	private PrintWriter fileWriter;
	private String method;
	private String url;
	private File responseFile;

	public DebugResponseWrapper(HttpServletRequest request,
			HttpServletResponse response,File responseFile2) {
		super(response);
		method = request.getMethod();
		url = request.getRequestURL().toString();
		responseFile=responseFile2;
	}
	
	@Override
	public PrintWriter getWriter() throws IOException {
		// Returning the cached writer keeps the file from being reopened and truncated on later
		// calls.
		if (pr != null) {
			return pr;
		}
		
		fileWriter = new PrintWriter(responseFile);
		
		Writer teeWriter = new TeeWriter(super.getWriter(), fileWriter);

		pr = new PrintWriter(teeWriter);
		// The marker goes only to the file, not to the client.
		fileWriter.println("<!--  begin " + method + "  " + url + "-->");

		return pr;
	}

	@Override
	public void flushBuffer() throws IOException {
		super.flushBuffer();
		// Stays null if getWriter was never called, so no file output happens; each later
		// flushBuffer call appends another end marker.
		if (fileWriter != null) {
			fileWriter.println("<!--  end " + method + "  " + url + "-->");
			fileWriter.flush();
		}
	}

}
