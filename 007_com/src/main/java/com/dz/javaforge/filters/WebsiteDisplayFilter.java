/*
 * When enabled, this filter serves a project's website from its stored documents if a request
 * arrives on that project's subdomain; all other requests continue down the filter chain. At
 * startup, values from the filter's configuration section are injected into its setters, which
 * switch it on and fill the host name lists. For each request, process checks the host, takes the
 * project key from the first host label and splits the request path into a folder under "www" and
 * a file name. It then looks up a matching document: on a hit it answers 403 or forwards to the
 * document, and the chain stops.
 */
package com.dz.javaforge.filters;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.web.filter.OncePerRequestFilter;

public class WebsiteDisplayFilter extends OncePerRequestFilter implements Filter {

	public static final String WWW_FOLDER = "www";

	private ArtifactManager artifactManager = ArtifactManager.getInstance();

	private ProjectDao projectDao = ProjectDaoImpl.getInstance();

	/**
	 * Hosts in this set skip the dot-count, exclusion and location checks.
	 */
	protected Set<String> includedHostNames = new HashSet<String>();

	/**
	 * This set is empty until setExcludedHostNames runs and adds the loopback names.
	 */
	protected Set<String> excludedHostNames = new HashSet<String>();

	private boolean enabled = false;

	private static final String CONFIG_SECTION = "websiteDisplayFilter";

	/** {@inheritDoc} */
	@Override
	protected void initFilterBean() throws ServletException {
		readFromConfiguration(Config.getConfiguration());
		logger.info("Using configuration:" + this);
	}

	protected void readFromConfiguration(final Configuration config) {
		logger.debug("Reading configuration from general.xml if possible:" + this);
		try {
			// Any failure, including errors, is only logged, and the fields keep their previous
			// values, so enabled remains false unless it was already set.
			new PropertyInjectorConfig(config, CONFIG_SECTION, this);
		} catch (Throwable t) {
			logger.info("Can not read configuration from general.xml", t);
		}
	}

	/**
	 * Perform the filtering, serving the request from the project's website
	 * documents if it is a subdomain request.
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		try {
			// process returns false when it has already answered or forwarded the request, so the
			// chain must not run a second time.
			if (process(request, response)) {
				filterChain.doFilter(request, response);
			}
		} catch (IllegalStateException ex) {
			// An IllegalStateException, such as one from forwarding after the response is
			// committed, is logged and not rethrown, so the chain does not continue; the full
			// trace appears only at debug level.
			if (logger.isDebugEnabled()) {
				logger.debug(ex);
			} else {
				logger.warn(ex.toString());
			}
		}
	}

	/**
	 * @param value host names separated by spaces or semicolons
	 */
	private static List<String> parseHostNames(final String value) {
		// For example, " a.com; b.com  c.com" gives [a.com, b.com, c.com], and null or blank input
		// gives an empty list.
		List<String> hostNames = new ArrayList<String>();
		String trimmedValue = StringUtils.trimToEmpty(value);
		final StringTokenizer st = new StringTokenizer(trimmedValue, " ;", false);
		while (st.hasMoreElements()) {
			final String name = st.nextToken().trim();
			if (name.length() > 0)
				hostNames.add(name);
		}
		return hostNames;
	}

	/**
	 * Inject the included HostNames information from the configuration file.
	 * @param includedHostNames host names separated by spaces or semicolons
	 */
	public void setIncludedHostNames(final String includedHostNames) {
		// Replaces the whole set, so a later call drops hosts from an earlier one.
		this.includedHostNames = new HashSet<String>(parseHostNames(includedHostNames));
	}

	/**
	 * Inject the excludedHostNames information from the configuration file.
	 */
	public void setExcludedHostNames(final String excludedHostNames) {
		this.excludedHostNames.clear();
		this.excludedHostNames.addAll(Arrays.asList("localhost", "127.0.0.1", Common.getLocalHostName()));
		this.excludedHostNames.addAll(parseHostNames(excludedHostNames));
	}

	/**
	 * Same as setExcludedHostNames().
	 */
	public void setNonSpecialHostNames(final String nonSpecialHostNames) {
		setExcludedHostNames(nonSpecialHostNames);
	}
	/**
	 * Same as setIncludedHostNames().
	 */
	public void setSpecialHostNames(final String specialHostNames) {
		setIncludedHostNames(specialHostNames);
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return true, if it is not a subdomain request, so the intended functionality can be continued;
	 * 		   false, if the request was processed as a subdomain request
	 */
	protected boolean process(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {
		if (!enabled) {
			return true;
		}

		final String serverName = request.getServerName();
		if (logger.isDebugEnabled()) {
			logger.debug("Server: <" + serverName + ">");
		}
		// Included hosts bypass all three checks below and go straight to the project lookup.
		if (!includedHostNames.contains(serverName)) {
			// ignore host names with fewer than two dots, e.g. localhost and single hostnames.
			if (StringUtils.countMatches(serverName, ".") < 2) {
				return true;
			}

			if (excludedHostNames.contains(serverName)) {
				return true;
			}

			// The application's own location host passes through unless it is listed as included.
			if (serverName.equals(Config.getLocationURL().getHostName())) {
				return true;
			}
		}

		// This is null for anonymous requests and is passed unchanged to the project and document
		// lookups.
		UserDto user = (UserDto)request.getUserPrincipal();

		// The project key is the first host label, so "proj.example.com" gives "proj".
		final String keyName = StringUtils.trim(StringUtils.substringBefore(serverName, "."));

		final String requestURI = request.getRequestURI();
		final String contextPath = request.getContextPath();

		// For example, URI "/cb/docs/a/b.html" with context "/cb" gives "docs/a/b.html"; an empty
		// result falls back to "index.html".
		String pathInfo = StringUtils.substringAfter(requestURI, contextPath + "/");

		pathInfo = StringUtils.strip(pathInfo, "/");

		if (pathInfo == null || pathInfo.length() == 0 || pathInfo.equals("/")) {
			pathInfo = "index.html";
		}

		if (logger.isInfoEnabled()) {
			logger.info("keyName: <" + keyName + "> pathInfo <" + pathInfo + "> <" + request.getPathInfo() + ">");
		}

		// Requests for the "www" key, and paths containing "displayDocument" (the form this filter
		// forwards to), are left to the chain.
		if (StringUtils.equals(WWW_FOLDER, keyName) || pathInfo.indexOf("displayDocument") != -1) {
			return true;
		}

		final ProjectDto project = projectDao.findByKeyName(user, keyName);
		if (project == null) {
			return true;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("keyName <" + keyName + "> proj-id: " + project.getId() + " path <" + pathInfo + ">");
		}

		String folderName = "";
		// The path is split at its last slash, so "docs/a/b.html" becomes scope "www/docs/a" and
		// name "b.html"; a path with no slash is looked up directly in "www".
		final int lastDirSepOff = pathInfo.lastIndexOf('/');
		if (lastDirSepOff != -1) {
			folderName = pathInfo.substring(0, lastDirSepOff);
			pathInfo = pathInfo.substring(lastDirSepOff + 1);
		}

		if (StringUtils.isBlank(folderName)) {
			folderName = WWW_FOLDER;
		} else {
			folderName = StringUtils.trim(StringUtils.strip(folderName, "/"));
			folderName = WWW_FOLDER + "/" + folderName;
		}

		logger.info("keyName <" + keyName + "> proj-id: " + project.getId() + " folderName <" + folderName + "> pathInfo <"
				+ pathInfo + ">");

		ArtifactDto exampleArtifact = new ArtifactDto();
		exampleArtifact.setScopeName(folderName);
		exampleArtifact.setName(StringUtils.trim(pathInfo));
		exampleArtifact.setProject(project);

		ArtifactDto foundArtifact = artifactManager.findByExample(user, exampleArtifact);

		// Once a document is found, the request is answered here, with either 403 or a forward,
		// and false stops the chain; no match returns true.
		if (foundArtifact != null) {
			// The forbidden status is set for any user, known or anonymous, who cannot read the
			// document.
			if (!foundArtifact.isReadable()) {
				logger.warn("User (id: " + (user == null ? null : user.getId())
						+ ") has no read access for document (id: " + foundArtifact.getId() + ")");
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			} else {
				String page = null;
				// When isA(1) holds, the request is forwarded to the displayDocument path with the
				// URL-encoded name and doc_id; otherwise it is forwarded to the document's
				// low-level link.
				if (foundArtifact.isA(1)) {
					page = "/displayDocument/" + response.encodeURL(foundArtifact.getName())
						 + "?doc_id="
						 + foundArtifact.getId();
				} else {
					page = foundArtifact.getUrlLinkLowLevel();
				}
				logger.info("forwardToPage <" + page + ">");
				request.getRequestDispatcher(page).forward(request, response);
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the servlet path, or the path info when the servlet path is empty; the path info may
	 * be null.
	 */
	public static final String getRequestPathInfo(final HttpServletRequest req) {
		String pathInfo = req.getServletPath();
		if (pathInfo.length() == 0) {
			pathInfo = req.getPathInfo();
		}
		return pathInfo;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Lists every field by reflection; initFilterBean logs this to show the configuration that
		// was loaded.
		return ReflectionToStringBuilder.toString(this);
	}
}
