/*
 * Renders the error page that ErrorHandlerFilter redirects to. It reads the last error the filter
 * stored in the session and exposes it, along with a server-info string, as request attributes. It
 * then answers with status 500 and the error JSP. The license given through setLicense is used
 * only to build the version and server-info text.
 */
package com.oblavel.codebeamer.controller.admin.errorhandling;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.servlet.AboutCB;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Generates the error page.
 */
public class ErrorHandlerController extends AbstractController {
	
	private LicenseCode license;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This is null when no error was recorded in this session, and the JSP then receives null.
		ErrorHandlerFilterContext lastError = ErrorHandlerFilter.getLastError(request.getSession());
		request.setAttribute("errorHandlerContext", lastError);
		request.setAttribute("serverInfo", getServerInfo(request));

		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		return new ModelAndView("/templates/errors/errorHandler.jsp");
	}

	private String getServerInfo(HttpServletRequest request) {
		String info = "Codebeamer version: " + AboutCB.getCodebeamerVersion(license);
		
		// The full server details are appended only in verbose mode; otherwise the text holds just
		// the version line.
		if (Config.isVerboseErrorPage()) {
			info += AboutCB.collectServerInfo(request, request.getSession().getServletContext(), license, false);
		}
		return info;
	}

	public void setLicense(LicenseCode license) {
		this.license = license;
	}

}
