/*
 * Renders the error page for a failure that ErrorHandlerFilter stored in the session. It always
 * answers with status 500 and adds the product version, plus detailed server information only when
 * the configuration enables the verbose error page.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.servlet.AboutCB;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Controller for the error renderer.
 */
public class ErrorHandlerController extends AbstractController {
	
	private LicenseCode license;

	/**
	 * Handle all errors.
	 */
	protected ModelAndView handleRequestInternal(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// The context comes from the session, so it is null if no error was stored for this
		// session.
		request.setAttribute("errorHandlerContext", ErrorHandlerFilter.getLastError(request.getSession()));
		request.setAttribute("serverInfo", getServerInfo(request));

		// The 500 status is set even though the filter sent the browser here with a redirect.
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		return new ModelAndView("/templates/errors/errorHandler.jsp");
	}

	private String getServerInfo(final HttpServletRequest request) {
		String info = "Codebeamer version: " + AboutCB.getCodebeamerVersion(license);
		
		// only show verbose info if this is allowed explicitly
		if (Config.isVerboseErrorPage()) {
			info = info + AboutCB.collectServerInfo(request, request.getSession().getServletContext(), license, false);
		}
		return info;
	}
	
	public void setLicense(LicenseCode license) {
		this.license = license;
	}

}
