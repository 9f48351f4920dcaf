/*
 * Serves project web pages chosen by host name: the first label of a host such as
 * "abc.sites.example" is read as a project key, and the request path is looked up as an artifact
 * under that project's "www" folder. A readable match is forwarded to a document display URL or to
 * the artifact's own link, while an unreadable match gets a 403. Requests whose host is not routed
 * this way, or that find no project or artifact, go on down the filter chain unchanged. The host
 * lists are filled once in init and only read by later requests.
 */
package com.dz.javaforge.filters;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WebsiteDisplayFilter implements Filter {
	private static final Logger logger = Logger.getLogger(WebsiteDisplayFilter.class);
	
	public static final String WWW_FOLDER		= "www";

	private ArtifactManager artifactManager      = ArtifactManager.getInstance();
	private ProjectDao projectDao = ProjectDaoImpl.getInstance();
	/**
	 * Hosts that always pass through untouched, unless they are also listed in specialHostNames.
	 */
	private Set nonSpecialHostNames = new HashSet();
	/**
	 * Hosts that are always resolved to a project, even with fewer than two dots or when also
	 * listed as non-special.
	 */
	private Set specialHostNames = new HashSet();
	
	public void destroy() {
	}

	public void init(FilterConfig cfg) {
		nonSpecialHostNames.add("localhost");
		nonSpecialHostNames.add("127.0.0.1");
		nonSpecialHostNames.add(Common.getLocalHostName());
		
		String hostNames = StringUtils.trimToEmpty(cfg.getInitParameter("nonSpecialHostNames"));
		// Names may be split by spaces or semicolons; a missing parameter becomes an empty string
		// and adds nothing.
		StringTokenizer st = new StringTokenizer(hostNames, " ;", false);
		while (st.hasMoreElements()) {
			String name = st.nextToken().trim();
			if (name.length() > 0) {
				nonSpecialHostNames.add(name);
			}
		}
		
		hostNames = StringUtils.trimToEmpty(cfg.getInitParameter("specialHostNames"));
		StringTokenizer st1 = new StringTokenizer(hostNames, " ;", false);
		while (st1.hasMoreElements()) {
			String name = st1.nextToken().trim();
			if (name.length() > 0) {
				specialHostNames.add(name);
			}
		}
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		if (process(servletRequest, servletResponse)) {
			chain.doFilter(servletRequest, servletResponse);
		}
	}


	/**
	 * Returns true when the chain should continue and false when this method has already written
	 * the response, either by forwarding or by setting 403.
	 */
	protected boolean process(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
		HttpServletRequest req            = (HttpServletRequest)servletRequest;
		String             serverName     = req.getServerName();
		if (logger.isDebugEnabled()) {
			logger.debug("Server: <" + serverName + ">");	
		}

		if (!specialHostNames.contains(serverName)) {
			// Dot count drives the default: "abc.sites.example" has two dots and is resolved,
			// while "example.com" has one and passes through.
			if (StringUtils.countMatches(serverName, ".") < 2 || nonSpecialHostNames.contains(serverName) || serverName.equals(Config.getLocationURL().getHostName())) {
				return true;
			}
		}


		UserDto            user            = (UserDto)req.getUserPrincipal();
		// Only the text before the first dot is used, so "abc.sites.example" gives the key "abc".
		String             keyName        = StringUtils.trim(StringUtils.substringBefore(serverName, "."));
		final String       requestURI     = req.getRequestURI();
		final String       contextPath    = req.getContextPath();
		// When the URI does not contain contextPath + "/", for example "/ctx" with context "/ctx",
		// this yields an empty string and the root page is used.
		String             pathInfo       = StringUtils.substringAfter(requestURI, contextPath + "/");

		// we always display index.html in the root path
		pathInfo = StringUtils.strip(pathInfo, "/");
		if (pathInfo == null || pathInfo.length() == 0 || pathInfo.equals("/")) {
			pathInfo = "index.html";
		}

		if (logger.isInfoEnabled()) {
			logger.info("keyName: <" + keyName + "> pathInfo <" + pathInfo + "> <" + req.getPathInfo() + ">");	
		}

		// try to find pathInfo under PROJ_KEY/www-folder
		if (WWW_FOLDER.equals(keyName) || pathInfo.indexOf("displayDocument") != -1) {
			// The host "www" and any path containing "displayDocument" pass through without a
			// project lookup.
			return true;
		}

		ProjectDto project = projectDao.findByKeyName(user, keyName);
		if (project == null) {
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("keyName <" + keyName + "> " + "proj-id: " + project.getId() + " path <" +  pathInfo + ">");	
		}

		
		String folderName = "";
		
		// Splits on the last slash: "images/copy.gif" gives folder "images" and name "copy.gif",
		// while a path with no slash keeps an empty folder.
		int lastDirSepOff = pathInfo.lastIndexOf('/');
		if (lastDirSepOff != -1) {
			folderName = pathInfo.substring(0, lastDirSepOff);
			pathInfo   = pathInfo.substring(lastDirSepOff + 1);
		}
		
		if (StringUtils.isBlank(folderName)) {
			folderName = "www";
		} else {
			folderName = StringUtils.trim(StringUtils.strip(folderName, "/"));		
			// The folder becomes the artifact scope, so the example above is looked up in scope
			// "www/images", and a bare name is looked up in "www".
			folderName = "www/" + folderName;
		}

		logger.info("keyName <" + keyName + "> " + "proj-id: " + project.getId() + " folderName <" + folderName + "> pathInfo <" + pathInfo + ">");	

		ArtifactDto exampleArtifact = new ArtifactDto();
		exampleArtifact.setScopeName(folderName);
		exampleArtifact.setName(StringUtils.trim(pathInfo));
		exampleArtifact.setProject(project);

		// The lookup uses the scope name, the file name and the project together, with the
		// request's principal as the user.
		ArtifactDto foundArtifact = artifactManager.findByExample(user, exampleArtifact);
		if (foundArtifact != null) {
			HttpServletResponse hres = (HttpServletResponse)servletResponse;
			if (!foundArtifact.isReadable()) {
				logger.warn("User (id: " + (user == null ? null : user.getId()) + ") has no read access for document (id: " + foundArtifact.getId() + ")");
			    hres.setStatus(HttpServletResponse.SC_FORBIDDEN);
			} else {
				String page = null; 
				if (foundArtifact.isA(1)) {				
					page = "/displayDocument/" + hres.encodeURL( foundArtifact.getName() ) +  "?doc_id=" + foundArtifact.getId();
				} else {
					page = foundArtifact.getUrlLink();
				}
				logger.info("forwardToPage <" + page + ">"); 
				servletRequest.getRequestDispatcher(page).forward(servletRequest,servletResponse);
			}

			// A match is always handled here, so the chain is not continued whether it was
			// forwarded or refused.
			return false;
		}
		
		return true;
	}

	
	public static final String getRequestPathInfo(HttpServletRequest req){
		String pathInfo=req.getServletPath();
		// Uses the servlet path and falls back to the path info only when the servlet path is
		// empty.
		if(pathInfo.length()==0) pathInfo=req.getPathInfo();
		return pathInfo;
	}

}
