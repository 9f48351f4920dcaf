/*
 * Gates each request while an installation is running. The root URI, and any URI that is neither
 * under the installer base path nor an excluded file extension, is redirected to the installer
 * start page. Installer URIs and excluded extensions go on down the chain. initFilterBean reads
 * the base path, start page and extension list from init parameters once, and doFilter uses them
 * on each request. When no installation is running, every request passes through unchanged.
 */
package com.oblavel.codebeamer.installer;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Servlet filter to redirect to the installer if local installation is running.
 */
public class InstallerFilter extends GenericFilterBean {

	private static final Logger log = Logger.getLogger(InstallerFilter.class);

	/**
	 * Names of the filter init parameters that initFilterBean reads.
	 */
	private final String PARAM_EXCLUDE_EXTENSIONS = "excludeExtensions";

	private final String PARAM_INSTALL_START_PAGE = "startpage";
	
	private final String PARAM_INSTALL_URL_PATH = "installerBaseUri";
	
	private String startPage;
	private String baseUri;
	private String[] extensionList;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse servletResponse = (HttpServletResponse) response;
		HttpServletRequest servletRequest = (HttpServletRequest) request;
		String requestUri = null;
		try {
			requestUri = ControllerUtils.getOriginatingRequestUri(servletRequest, false, false);
		} catch(IllegalStateException e){
			logger.warn(e.getMessage(), e);
			// If the originating URI cannot be resolved, the response redirects to the configured
			// context path, or to /cb when there is no location URL or its context path is blank.
			String context = "/cb";
			if (Config.getLocationURL() != null && StringUtils.isNotBlank(Config.getLocationURL().getContextPath() )) {
				   context = Config.getLocationURL().getContextPath();
			}
			   // redirect to the application context
			   ((HttpServletResponse)response).sendRedirect(((HttpServletResponse)response).encodeRedirectURL(context));

			return;
		}
		if (Config.isInstallationRunning()) {
			if (!StringUtils.isBlank(requestUri) && StringUtils.equals(requestUri, "/")) {
				servletResponse.sendRedirect(servletRequest.getContextPath() + baseUri + startPage);
			} else if (StringUtils.startsWith(requestUri, baseUri) || isExcludedExtension(requestUri, extensionList)) {
				chain.doFilter(request, response);
			} else {
				servletResponse.sendRedirect(servletRequest.getContextPath() + baseUri + startPage);
			}
		} else {
			chain.doFilter(request, response);
		}
	}
	
	private boolean isExcludedExtension(final String requestUri, final String[] extensions) {
		// This needs a dot in the URI and a non-empty list. extensionList stays null when its
		// parameter is blank, and then nothing is excluded. Example: /img/logo.png ends with .png,
		// so it matches the entry png.
		if (extensions != null && extensions.length > 0 && StringUtils.contains(requestUri, ".")) {
			
			for (String extension : extensions) {
				if (StringUtils.endsWith(requestUri, "."+extension)) {
					return true;
				}
			}
		}
		return false;
	}

	protected void initFilterBean() throws ServletException {
		startPage = getUrIFromParameter(PARAM_INSTALL_START_PAGE);
		baseUri = getUrIFromParameter(PARAM_INSTALL_URL_PATH);
		
		final String extensions = getFilterConfig().getInitParameter(PARAM_EXCLUDE_EXTENSIONS);
		// The value is split on commas without trimming, so a space after a comma becomes part of
		// the next extension.
		if (StringUtils.isNotBlank(extensions)) {
			extensionList = extensions.split(",");
		}
	}

	private String getUrIFromParameter(String paramName) throws ServletException {
		String uriValue = getFilterConfig().getInitParameter(paramName);
		// A blank startpage or installerBaseUri stops filter initialization with a
		// ServletException.
		if (StringUtils.isBlank(uriValue)) {
			
			final String errorMessage = "Installer servlet is not configured properly: " + paramName + " property is missing or empty!";
			log.error(errorMessage);
			throw new ServletException(errorMessage);
		}

		// A leading slash is added so that parts concatenate as paths; for example, index.spr
		// becomes /index.spr.
		if(!uriValue.startsWith("/")) {
			uriValue = "/" + uriValue;
		}
		return uriValue;
	}
}
