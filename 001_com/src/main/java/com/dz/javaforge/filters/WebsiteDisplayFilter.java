package com.dz.javaforge.filters;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter requests to www.xxx.com then set the response based on the content of the codeBeamer website folder.
 * <p>
 * A document named <pathInfo> is searched in the folder www/<urlSubFolder> of the project <keyName> e.g. www/download
 * <p>
 *
 */
public class WebsiteDisplayFilter extends OncePerRequestFilter implements Filter {

	public static final Logger logger = Logger.getLogger(WebsiteDisplayFilter.class);

	/**
	 * The codeBeamer website folder.
	 * <p>
	 * 
	 * 
	 * TODO: this folder is assumed to be inside every project. Configurable ?
	 */
	public static final String WWW_FOLDER = "www";

	private ArtifactManager artifactManager = ArtifactManager.getInstance();
	private ProjectDao projectDao = ProjectDaoImpl.getInstance();

	public WebsiteDisplayFilter() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {

		// An IllegalStateException from process or the rest of the chain is logged and swallowed,
		// so the response is left as it stands at that point.
		try {
			// process returns false once it has forwarded or set a 403, and the chain must not run
			// on top of that.
			if (process(request, response)) {
				filterChain.doFilter(request, response);
			}
		} catch (IllegalStateException ex) {
			if (logger.isDebugEnabled()) {
				logger.debug(ex);
			} else {
				logger.warn(ex.toString());
			}
		}
	}

	public boolean isEnabled() {
		return Config.getWebsiteDisplayConfig().isEnabled();
	}

	/**
	 * Sets response to the requested document if any
	 * 
	 * @param request
	 * @param response
	 * @return false if response has been set, true to allow use of remaining filters
	 * @throws IOException
	 * @throws ServletException
	 */
	protected boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		if (!isEnabled()) {
			return true;
		}

		String serverName = request.getServerName();

		if (logger.isDebugEnabled()) {
			logger.debug("Server: <" + serverName + ">");
		}

		// explicitly included hosts are always processed
		if (!isIncludedHostName(serverName)) {
			// Hosts with fewer than two dots, such as "localhost" or "example.com", have no
			// project key prefix and pass through untouched.
			if (StringUtils.countMatches(serverName, ".") < 2) {
				return true;
			}
			// don't process excluded hosts
			if (isExcludedHostName(serverName)) {
				return true;
			}
			// Requests to the host of the configured location URL are the application itself,
			// never a project website.
			if (serverName.equals(Config.getLocationURL().getHostName())) {
				return true;
			}
		}
		UserDto user = (UserDto) request.getUserPrincipal();
		// find our what is the serverName, which can be the keyname of a project
		String keyName = StringUtils.trim(StringUtils.substringBefore(serverName, "."));

		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		// The path after the context path, e.g. "/cb/download/a.zip" with context "/cb" gives
		// "download/a.zip".
		String pathInfo = StringUtils.substringAfter(requestURI, contextPath + "/");
		// trim / if any
		pathInfo = StringUtils.strip(pathInfo, "/");

		// An empty path maps to "index.html" in the project's www folder.
		if (pathInfo == null || pathInfo.length() == 0 || pathInfo.equals("/")) {
			pathInfo = "index.html";
		}

		if (logger.isInfoEnabled()) {
			logger.info("keyName: <" + keyName + "> pathInfo <" + pathInfo + "> <" + request.getPathInfo() + ">");
		}

		// exclude default www.xxx.com and www.xxx.com/displayDocument path
		if (!WWW_FOLDER.equals(keyName) && pathInfo.indexOf("displayDocument") == -1) {
			// The lookup runs as the request's principal, which may be null for anonymous
			// requests.
			ProjectDto project = projectDao.findByKeyName(user, keyName);

			if (project == null) {
				return true;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("keyName <" + keyName + "> proj-id: " + project.getId() + " path <" + pathInfo + ">");
			}

			String folderName = "";
			// The path is split at its last slash: "download/sub/a.zip" gives folder
			// "www/download/sub" and name "a.zip"; a path with no slash gives folder "www".
			int lastDirSepOff = pathInfo.lastIndexOf('/');
			if (lastDirSepOff != -1) {
				folderName = pathInfo.substring(0, lastDirSepOff);
				pathInfo = pathInfo.substring(lastDirSepOff + 1);
			}
			if (StringUtils.isBlank(folderName)) {
				folderName = WWW_FOLDER;
			} else {
				// trim surrounding separators
				folderName = StringUtils.trim(StringUtils.strip(folderName, "/"));
				folderName = WWW_FOLDER + "/" + folderName;
			}

			logger.info("keyName <" + keyName + "> proj-id: " + project.getId() + " folderName <" + folderName
					+ "> pathInfo <" + pathInfo + ">");

			ArtifactDto exampleArtifact = new ArtifactDto();
			exampleArtifact.setScopeName(folderName);
			exampleArtifact.setName(StringUtils.trim(pathInfo));
			exampleArtifact.setProject(project);

			// look for requested document in the www directory of the
			// corresponding project
			ArtifactDto foundArtifact = artifactManager.findByExample(user, exampleArtifact);
			if (foundArtifact != null) {
				// The read check applies to any user, known or anonymous, who cannot read the
				// document.
				if (!foundArtifact.isReadable()) {
					logger.warn("User (id: " + (user == null ? null : user.getId())
							+ ") has no read access for document (id: " + foundArtifact.getId() + ")");
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				} else {
					String page = null;
					// artifact type 1: document
					if (foundArtifact.isA(1)) {
						// Documents go through the document display URL with their id; other
						// artifact types go to their own link URL.
						page = DisplayDocument.buildUrl(foundArtifact.getName()) + "?doc_id=" + foundArtifact.getId();
					} else {
						page = foundArtifact.getUrlLinkLowLevel();
					}
					logger.info("forwardToPage <" + page + ">");
					request.getRequestDispatcher(page).forward(request, response);
				}
				// Returning false both after a 403 and after a forward keeps later filters from
				// writing to the response.
				return false;
			}
		}
		return true;
	}

	private boolean isIncludedHostName(String serverName) {
		return Config.getWebsiteDisplayConfig().isIncludedHostName(serverName);
	}

	private boolean isExcludedHostName(String serverName) {
		return Config.getWebsiteDisplayConfig().isExcludedHostName(serverName);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
