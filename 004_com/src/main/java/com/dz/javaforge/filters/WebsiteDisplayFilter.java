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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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

/**
 * Show pages from the www folder of projects as root pages, if they do exist
 * and the filter is correctly mapped. The project is selected by the first
 * part (subdomain) of the current host name. Use specialHostNames to specify
 * which host names should always be handled. Use nonSpecialHostNames to
 * exclude hosts so the filter does not interfere with them.
 * <p>
 * Example snippet for web.xml config to activate the filter:
 * <p>
 * <pre>
 * &lt;filter&gt;
 * &lt;filter-display-name&gt;Project Homepages&lt;/filter-display-name&gt;
 * &lt;filter-name&gt;WebsiteDisplayFilter&lt;/filter-name&gt;
 * &lt;filter-class&gt;com.dz.javaforge.filters.WebsiteDisplayFilter&lt;/filter-class&gt;
 * &lt;init-param&gt;
 * &lt;param-name&gt;specialHostNames&lt;/param-name&gt;
 * &lt;param-value&gt;(host names separated by blanks or semicolons)&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * &lt;init-param&gt;
 * &lt;param-name&gt;nonSpecialHostNames&lt;/param-name&gt;
 * &lt;param-value&gt;(host names separated by blanks or semicolons)&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * &lt;/filter&gt;
 * &lt;filter-mapping&gt;
 * &lt;filter-name&gt;WebsiteDisplayFilter&lt;/filter-name&gt;
 * &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </pre>
 *
 */
public class WebsiteDisplayFilter implements Filter {
    private static final Logger logger = Logger.getLogger(WebsiteDisplayFilter.class);

    public static final String WWW_FOLDER = "www";

    private ArtifactManager artifactManager = ArtifactManager.getInstance();
    private ProjectDao projectDao = ProjectDaoImpl.getInstance();

    /** Host names for which content files shall be found as in a site directory. */
    private Set<String> includedHostNames = new HashSet<String>();

    /** Host names that shall be excluded so the filter does not interfere. */
    private Set<String> excludedHostNames = new HashSet<String>();

    public WebsiteDisplayFilter()
    {}

    /**
     * Local names go in first, then the configured lists. A name in both lists is still handled,
     * because process checks the included set before the excluded one.
     */
    public void init(FilterConfig cfg) {
        // local host names are never treated as project sites
        excludedHostNames.add("localhost");
        excludedHostNames.add("127.0.0.1");
        excludedHostNames.add(Common.getLocalHostName());

        includedHostNames.addAll(WebsiteDisplayFilter.parseHostNamesConfig(cfg, "specialHostNames"));
        excludedHostNames.addAll(WebsiteDisplayFilter.parseHostNamesConfig(cfg, "nonSpecialHostNames"));
    }

    /**
     * Splits the init parameter on blanks and semicolons, so "a.example.org; b.example.org" gives
     * two names. A missing parameter is trimmed to empty and yields an empty list, never null.
     */
    private static List<String> parseHostNamesConfig(FilterConfig cfg, String parameterName) {
        List<String> hostNames = new ArrayList<String>();
        String value = StringUtils.trimToEmpty(cfg.getInitParameter(parameterName));
        StringTokenizer st = new StringTokenizer(value, " ;", false);
        while(st.hasMoreElements()) {
            String name = st.nextToken().trim();
            if (name.length() > 0){
                hostNames.add(name);
            }
        }
        return hostNames;
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        try {
            // A false result means process has already written or forwarded the response, so the
            // chain must not run again.
            if (process(servletRequest, servletResponse)) {
                chain.doFilter(servletRequest, servletResponse);
            }
        } catch (IllegalStateException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug(ex);
            } else {
                logger.warn(ex.toString());
            }
        }
    }

    /**
     * If pathInfo points to an existing artifact in the www folder of the project
     * then forward to it and return false, else return true so the normal filter
     * chain can continue to process the request.
     */
    protected boolean process(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        String serverName = req.getServerName();

        if (logger.isDebugEnabled()) {
            logger.debug("Server: <" + serverName + ">");
        }

        // Included hosts skip every exclusion test, even one for localhost or the location URL
        // host. Other hosts need at least two dots, so "proj.example.org" qualifies but
        // "example.org" does not.
        if(!includedHostNames.contains(serverName)) {
            if( StringUtils.countMatches(serverName, ".") < 2
                || excludedHostNames.contains(serverName) 
                || serverName.equals(Config.getLocationURL().getHostName())) return true;
        }
        
        UserDto user = (UserDto)req.getUserPrincipal();
        
        // The project key is the text before the first dot, so "demo.example.org" selects the
        // project with key "demo".
        String keyName = StringUtils.trim(StringUtils.substringBefore(serverName, ".")); // subdomain name
        String requestURI = req.getRequestURI();
        String contextPath = req.getContextPath();
        // Drops the context path and its slash, then strips slashes at both ends. With context
        // "/cb", "/cb/docs/a.html/" becomes "docs/a.html", and "/cb/" falls back to "index.html".
        String pathInfo = StringUtils.substringAfter(requestURI, contextPath+"/");
        pathInfo = StringUtils.strip(pathInfo, "/");
        if (pathInfo == null || pathInfo.length() == 0 || pathInfo.equals("/")){
                pathInfo = "index.html";
        }
        if (logger.isInfoEnabled()) {
                logger.info("keyName: <" + keyName + "> pathInfo <" + pathInfo + "> <" +req.getPathInfo()+">");
        }
        
        // the www host itself and displayDocument requests are passed on without further checks
        if("www".equals(keyName) || pathInfo.indexOf("displayDocument") != -1) {
            return true;
        }

        ProjectDto project = projectDao.findByKeyName(user, keyName);
        if (project == null) {
            return true;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("keyName <" + keyName + "> proj-id: " + project.getId() + " path <" + pathInfo + ">");
        }

        String folderName = "";
        // Splits at the last slash: "docs/img/a.png" gives folder "www/docs/img" and name "a.png",
        // while "a.png" alone is looked up in "www".
        int lastDirSepOff = pathInfo.lastIndexOf('/');
        if(lastDirSepOff!=-1) {
            folderName = pathInfo.substring(0, lastDirSepOff);
            pathInfo = pathInfo.substring(lastDirSepOff + 1);
        }
        if (StringUtils.isBlank(folderName)) {
            folderName = WWW_FOLDER;
        } else {
            folderName = StringUtils.trim(StringUtils.strip(folderName, "/"));
            folderName = WWW_FOLDER+"/"+folderName;
        }
        logger.info("keyName <" + keyName + "> proj-id: " + project.getId() + " folderName <" + folderName + "> pathInfo <" + pathInfo + ">");
        ArtifactDto exampleArtifact = new ArtifactDto();
        exampleArtifact.setScopeName(folderName);
        exampleArtifact.setName(StringUtils.trim(pathInfo));
        exampleArtifact.setProject(project);
        ArtifactDto foundArtifact = artifactManager.findByExample(user, exampleArtifact);
        if (foundArtifact != null) {
            HttpServletResponse hres = (HttpServletResponse) servletResponse;
            // An unreadable artifact answers 403 and still returns false, so the chain never sees
            // the request.
            if (!foundArtifact.isReadable()) {
                logger.warn("User (id: " + (user == null ? null : user.getId()) + ") has no read access for document (id: " + foundArtifact.getId() + ")");
                hres.setStatus(HttpServletResponse.SC_FORBIDDEN); // HTTP error 403 -- forbidden
            } else {
                String page = null;
                // Type 1 is served through displayDocument with its id. Any other type is
                // forwarded to its own low-level link.
                if (foundArtifact.isA(1)) {
                    page = "/displayDocument/" + hres.encodeURL(foundArtifact.getName()) + "?doc_id=" + foundArtifact.getId();
                } else {
                    page = foundArtifact.getUrlLinkLowLevel();
                }
                logger.info("forwardToPage <" + page + ">");
                servletRequest.getRequestDispatcher(page).forward(servletRequest, servletResponse);
            }
            return false;
        }
        return true;
    }
    
    public static final String getRequestPathInfo(HttpServletRequest req) {
        // fall back to the path info if the servlet path is empty
        String pathInfo = req.getServletPath();
        if (pathInfo.length() == 0) {
                pathInfo = req.getPathInfo();
        }
        return pathInfo;
    }

    public void destroy() {
    }
}
