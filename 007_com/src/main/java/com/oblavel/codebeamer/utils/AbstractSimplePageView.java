/*
 * Writes a simple HTML page straight to the servlet response as a Spring View. render sets the
 * content type and writes either Sitemesh meta tags or a standalone HTML head and opening body. It
 * then calls the subclass's renderContent and renderAfter, and closes body and html only in the
 * standalone case. Page settings live in fields set through chained setters that return this, so
 * they must be set before render runs.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.ui.SitemeshModuleDefaults;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.View;

public abstract class AbstractSimplePageView<Result> implements View {
	/**
	 * When true, Sitemesh wraps the output, so only meta tags carrying module, popup and title are
	 * written instead of a full HTML skeleton.
	 */
	private boolean sitemeshDecorated = true;
	private String module;
	private boolean popup = false;
	private String pageTitle = null;
	/**
	 * Read from the configuration when the view is constructed.
	 */
	private String contentType = Config.getContentType();
	/**
	 * Appended to the context path for the Continue link; null becomes empty, so the link then
	 * points to the context root.
	 */
	private String continueUrl;

	/**
	 * Not assigned here; subclasses fill it, and callers read it through getResult.
	 */
	protected Result result;

	public AbstractSimplePageView(boolean sitemeshDecorated) {
		this.sitemeshDecorated = sitemeshDecorated;
	}

	public boolean isSitemeshDecorated() {
		return sitemeshDecorated;
	}

	public AbstractSimplePageView setSitemeshDecorated(boolean sitemeshDecorated) {
		this.sitemeshDecorated = sitemeshDecorated;
		return this;
	}

	public String getModule() {
		return module;
	}

	public AbstractSimplePageView setModule(String module) {
		this.module = module;
		return this;
	}

	public boolean isPopup() {
		return popup;
	}

	public AbstractSimplePageView setPopup(boolean popup) {
		this.popup = popup;
		return this;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public AbstractSimplePageView setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
		return this;
	}

	public String getContentType() {
		return contentType;
	}

	public AbstractSimplePageView setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public String getContinueUrl() {
		return continueUrl;
	}

	public AbstractSimplePageView setContinueUrl(String continueUrl) {
		this.continueUrl = continueUrl;
		return this;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The content type is set before getWriter so that the writer picks up its character
		// encoding.
		response.setContentType(getContentType());
		PrintWriter out = response.getWriter();
		
		try {
			if (sitemeshDecorated) {
				out.println(SitemeshModuleDefaults.getModuleDefaultsMetaTags(module, popup, pageTitle));
			} else {
				out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
				out.println("<HTML>");
				out.println("<HEAD>");
				out.println("<LINK REL=\"stylesheet\" HREF=\"" + request.getContextPath() + UrlVersioned.buildUrl("/stylesheet/CB-Style.css") + "\" TYPE=\"text/css\">");
				// trimToEmpty turns a null title into an empty TITLE element.
				out.print("<TITLE>" + StringUtils.trimToEmpty(getPageTitle()) + "</TITLE>");
				out.println("</HEAD>");
				out.println("<BODY>");
			}

			renderContent(model, out, request, response);

			renderAfter(request, out);

			// Mirrors the opening branch: closing tags are written only when this method wrote the
			// opening HTML and BODY.
			if (!sitemeshDecorated) {
				out.println("</BODY>");
				out.println("</HTML>");
			}
		} finally {
			// Flushing in finally pushes partial output to the client even if renderContent
			// throws; the writer is not closed here.
			out.flush();
		}
	}
	
	protected abstract void renderContent(Map model, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws IOException;
	
	/**
	 * The default footer is a paragraph break and a Continue link; subclasses override it to
	 * change or drop the link.
	 */
	protected void renderAfter(HttpServletRequest request, PrintWriter out) {
		out.println("<p />");
		out.println("<a href=\"" + request.getContextPath() + StringUtils.trimToEmpty(continueUrl) + "\">Continue</a>");
	}
}
