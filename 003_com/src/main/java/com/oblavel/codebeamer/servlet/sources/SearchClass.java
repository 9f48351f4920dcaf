/*
 * Turns a class or symbol reference from a request into a page to show. If the request names a
 * file and a highlight offset, `service` forwards to the class frame page, copying the request
 * parameters across. Otherwise it splits a dotted name into package, class and symbol, and counts
 * matching symbols in the current project's sources. When nothing matches, `searchExternalURLS`
 * tries documentation URLs from the project preferences and redirects to the first one that
 * answers. If none does, or symbols matched, `forwardToPage` sends the request on to the
 * class-member search; both DAOs must be injected through the setters before any request is
 * served.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SearchClass extends AutowiringServlet {
    private static final Logger log = Logger.getLogger(SearchClass.class);

    /**
     * Injected through `setSourceFileDao`; used only for the symbol count in `service`.
     */
    private SourceFileDao sourceFileDao;
    /**
     * Injected through `setProjectPreferencesDao`; read only by `searchExternalURLS` to get the
     * documentation URL list.
     */
    private ProjectPreferencesDao projectPreferencesDao;
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        ProjectDto project = ControllerUtils.getCurrentProject(request);

        // Without a project the method returns and writes nothing to the response.
        if (project == null) {
            log.warn("No project is set in sesssion");
            return;
        }

        // A value of -1 in either of these marks it as absent in the checks below.
        int file_id = Common.parseInt(request.getParameter("file_id"));
        int h_start_offset = Common.parseInt(request.getParameter("high_start_offset"));
        String exec = request.getParameter("exec");
        // only the class frame, the one page the class summary's links name, is forwarded to
        if (!"/classview/class_frame.jsp".equals(exec)) {
            exec = "/classview/class_frame.jsp";
        }

        // Both a file and a highlight offset are known, so the class frame can be shown directly.
        if (file_id != -1 && h_start_offset != -1) {
            String type = request.getParameter("type");
            if (type == null) {
                type = "";
            }

            StringBuffer href_cmd = new StringBuffer(exec);
            char pars_sep = '?';
            Enumeration<?> e = request.getParameterNames();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                String value = request.getParameter(key);
                // Unless the type is "cl", `start_offset` and `end_offset` are passed on as -1
                // whatever the request held.
                if( !type.equals("cl") ) {
                    if (key.equals("start_offset") || key.equals("end_offset")) {
                        value = "-1";
                    }
                }
                // The first parameter is joined with '?' and each later one with '&'; only the
                // values are URL-encoded, not the keys.
                href_cmd.append(pars_sep);
                pars_sep = '&';
                href_cmd.append(key + "=" + URLCoder.encode(value));
            }

            forwardToPage(request, response, href_cmd.toString());

            return;
        }

        String package_name = request.getParameter("packageName");
        String alt_package_name = null;
        String class_name = request.getParameter("className");
        String symbol_name = null;
        // A blank `className` falls back to `symbolName`, and if both are missing, the empty
        // string.
        if (class_name == null || class_name.trim().length() == 0) {
            class_name = request.getParameter("symbolName");
            if (class_name == null) {
                class_name = "";
            }
        }

        // A trailing dot is dropped, so "Foo." becomes "Foo".
        if (class_name.length() > 0 && class_name.endsWith(".")) {
            class_name = class_name.substring(0, class_name.length() - 1);
        }
        class_name = class_name.trim();
        if (package_name == null) {
            package_name = "";
        } else {
            package_name = package_name.trim();
        }

        // Built before the name is split below, and used as the key for the external documentation
        // search; for example, package "java.util" and class "Map" give "java.util.Map".
        String fullClassName = package_name;
        if (fullClassName.length() != 0) {
            fullClassName += '.';
        }
        fullClassName += class_name;

        log.info("Searching for CLASS <" + class_name + "> package: <" + package_name + ">");

        // With a package given, the last segment of a dotted class name is the symbol: "Map.put"
        // gives class "Map" and symbol "put".
        if (package_name.length() != 0) {
            int off = class_name.lastIndexOf('.');
            if (off != -1) {
                symbol_name = class_name.substring(off + 1);
                class_name = class_name.substring(0, off);
            }
        } else {

            // With no package, a dotted name is read two ways at once. For "a.b.C.m", `pck1` is
            // "a.b.C" and `pck2` is "a.b"; from `cnm2` = "C.m` the class becomes "C" and the
            // symbol "m", while "a.b.C" and "a.b" are passed as the package and the alternative
            // package.
            String[] nm = Utils.splitString(class_name, '.');
            if (nm.length == 1) {
                symbol_name = class_name;
            } else {
                String pck1 = "";
                String pck2 = "";
                for (int i = 0; i < nm.length - 1; i++) {
                    if (i < nm.length - 2) {
                        if (pck2.length() != 0) {
                            pck2 += ".";
                        }
                        pck2 += nm[i];
                    }
                    if (pck1.length() != 0) {
                        pck1 += ".";
                    }
                    pck1 += nm[i];
                }

                String cnm1 = class_name.substring(pck1.length() + 1);
                String cnm2 = class_name.substring(pck2.length() + 1);
                int off = cnm2.indexOf('.');

                package_name = pck1;
                alt_package_name = pck2;
                symbol_name = cnm1;
                if (off != -1) {
                    class_name = cnm2.substring(0, off);
                    symbol_name = cnm2.substring(off + 1);
                } else {
                    symbol_name = cnm2;
                }
            }
        }

        // A file id of -1 is passed as null rather than as -1.
        Integer fileIdValue = null;
        if (file_id != -1) {
            fileIdValue = new Integer(file_id);
        }
        int count = sourceFileDao.countSourceFileSymbolsByNameClassAndProject(project.getId(), fileIdValue, "", symbol_name, class_name, package_name, alt_package_name, null, null);

        // Because of the short-circuit, external URLs are only probed when no project symbol
        // matched.
        if (count == 0 && searchExternalURLS(request, response, project, fullClassName)) {
            // one of the URLS returned a valid HTTP 200 response
            return;
        }

        /* Search in the project */
        String pg = "/proj/sources/searchClassMembers.do?classNamePattern=" + class_name + "&packageNamePattern=" + package_name;

        // Uses `class_name` and `package_name` as they stand after the reparsing above, not as
        // they came in.
        forwardToPage(request, response, pg);
    }

    /**
     * The `packageURL` preference holds newline-separated records, each a tab-separated package
     * prefix and a base URL. Returns true only after a redirect has been sent; with false, the
     * response is left untouched for the caller.
     */
    protected boolean searchExternalURLS(HttpServletRequest request, HttpServletResponse response, ProjectDto project, String class_name) {
        log.debug("SEARCH FOR CLASS: <" + class_name + ">");

        List<String[]> links = new ArrayList<String[]>();
        ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(project.getId());
        if (preferences != null) {
            String line = preferences.getPackageURL();
            String[] rec = Utils.splitString(line.trim(), '\n');
            for (int i = 0; i < rec.length; i++) {
                String[] field = Utils.splitString(rec[i], '\t');
                links.add(field);
            }
        }

        // A name without a dot has no package prefix, so no record is tried.
        int soff = class_name.indexOf('.');
        if (soff != -1) {
            // Keeps the first segment with its dot, so "java.util.Map" gives "java.", and records
            // whose prefix starts with it are tried in their stored order.
            String spck = class_name.substring(0, soff + 1);
            for (String[] field : links) {
                if (field[0].startsWith(spck) && field.length > 1) {
                    String curl = field[1];
                    if (!curl.endsWith("/")) {
                        curl = curl + '/';
                    }
                    String pageURL = curl + class_name.replace('.', '/') + ".html";

                    try {
                        String pg = pageURL;
                        // `file:` URLs are redirected to without a probe, since only HTTP
                        // connections can be checked.
                        if (!pageURL.startsWith("file:")) {
                            log.info("Trying URL <" + pg + ">");
                            URL url = new URL(pg);
                            HttpURLConnection uconn = (HttpURLConnection)url.openConnection();
                            // Opens the connection and blocks until the remote server replies; any
                            // status other than 200 moves on to the next record.
                            int code = uconn.getResponseCode();
                            log.info("ResponseCode: " + code + " ResponseMessage:" + uconn.getResponseMessage());
                            if (code != HttpServletResponse.SC_OK) {
                                // page not found, try next URL
                                continue;
                            }
                        }
                        log.debug("sendRedirect to: <" + pg + ">");
                        response.sendRedirect(response.encodeRedirectURL(pg));
                        return true;
                    } catch (Exception ex) {
                        // continue with the next URL - if all fails then send "searchClassMembers"
                        log.error("searchExternalURLS", ex);
                    }
                }
            }
        }

        // this will send "searchClassMembers"
        return false;
    }

    /**
     * The page must be a context-relative path, since it is resolved by the servlet context's
     * dispatcher.
     */
    protected void forwardToPage(HttpServletRequest request, HttpServletResponse response, String page) throws ServletException, IOException {
        log.debug("forwardToPage: <" + page + ">");

        // `encodeRedirectURL` may add the session id to the path before dispatch.
        page = response.encodeRedirectURL(page);

        ServletContext context = getServletConfig().getServletContext();
        // The content type is set before forwarding so that the target page's output carries it.
        response.setContentType(Config.getContentType());

        RequestDispatcher rd = context.getRequestDispatcher(page);
        rd.forward(request, response);
    }
    
    /**
     * Must be called before the first request reaches `searchExternalURLS`.
     */
    public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
        this.projectPreferencesDao = projectPreferencesDao;
    }
    
    /**
     * Must be called before the first request reaches the symbol count in `service`.
     */
    public void setSourceFileDao(SourceFileDao sourceFileDao) {
        this.sourceFileDao = sourceFileDao;
    }
}
