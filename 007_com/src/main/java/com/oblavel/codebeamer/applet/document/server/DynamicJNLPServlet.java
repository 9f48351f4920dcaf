package com.oblavel.codebeamer.applet.document.server;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.remoting.RemoteSession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Servlet to generate JNLP for java web-start on the fly. Parse a base JNLP file and insert some properties
 * into it.
 */
public class DynamicJNLPServlet extends HttpServlet {

    private static Logger log = Logger.getLogger(DynamicJNLPServlet.class);
    private static final long serialVersionUID = 1L;

    private static final String PATTERN_CODEBASE = "$$codebase";
    private static final String PATTERN_HREF = "$$href";
    private static final String PATTERN_PROPERTIES = "$$properties";
    private static final String DEFAULT_MIME_TYPE = "application/x-java-jnlp-file";
    private static final String[] IGNORE_COOKIES = {"org.ditchnet", "codebeamer", "CB_"};

    private static boolean useExistingSession = false;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // Register the servlet instance in the servlet context for future retrieval
        config.getServletContext().setAttribute("DynamicJNLPServlet", this);

        useExistingSession = Boolean.parseBoolean(config.getInitParameter("useExistingSession"));
    }

    private String getPropertyXML(String name, String value) {
        return "<property name=\"jnlp." + StringEscapeUtils.escapeXml(name) + "\" value=\"" + StringEscapeUtils.escapeXml(value) + "\"/>\n";
    }

    protected String stripSession(String url) {
        StringBuilder u = new StringBuilder(url);
        int sessionStart = 0, sessionEnd = 0;

        while ((sessionStart = u.toString().indexOf(";jsessionid=")) != -1) {

            sessionEnd = u.toString().indexOf(";", sessionStart + 1);

            if (sessionEnd == -1) sessionEnd = u.toString().indexOf("?", sessionStart + 1);
            if (sessionEnd == -1) sessionEnd = u.length();

            u.delete(sessionStart, sessionEnd);
        }

        return u.toString();
    }

    private boolean addCookie(Cookie cookie) {
        if (cookie != null) {
            for (String prefix : IGNORE_COOKIES) {
                if (StringUtils.startsWithIgnoreCase(cookie.getName(), prefix)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns a string buffer with the contents of the JNLP file.
     */
    protected StringBuilder getJnlpFromDisk(HttpServletRequest req) throws IOException {
        String uriSansContext = req.getRequestURI().substring(req.getRequestURI().indexOf(req.getContextPath()) + req.getContextPath().length());
        uriSansContext = stripSession(uriSansContext);

        String filepath = getServletContext().getRealPath(uriSansContext);

        // first just read in the base jnlp file
        StringBuilder sb = new StringBuilder(FileUtils.readFileToString(new File(filepath)));

        replaceCodebase(req, sb);
        replaceHref(req, sb);
        if (log.isInfoEnabled()) log.info("Found JNLP Template: " + uriSansContext);
        if (log.isDebugEnabled()) {
            log.debug("URL <" + req.getRequestURL() + ">");
            log.debug("File <" + filepath + ">");
        }

        return sb;
    }

    /**
     * Replace parts of the properties XML in the JNLP file with actual properties causing update on the JNLP.
     *
     * @param req Servlet request.
     * @param sb  The XML string to be replaced.
     */
    private void replaceProperties(HttpServletRequest req, StringBuilder sb) {
        UserDto user = ControllerUtils.getCurrentUser(req);
        if (user == null) {
            log.fatal("No user available in request");
            return;
        }

        int start, length;
        String name;

        if ((start = sb.toString().indexOf(PATTERN_PROPERTIES)) == -1) return; // no properties element found

        length = PATTERN_PROPERTIES.length();

        String url = ControllerUtils.getRemoteApiUrl(req);

        StringBuilder propXmlBuffer = new StringBuilder();
        propXmlBuffer.append(getPropertyXML("service.url", url));

        HttpSession session = req.getSession(false);

        if (useExistingSession && session != null) {
            RemoteSession login = new RemoteSession(session.getId(), null);

            Cookie[] cookies = req.getCookies();
            if (cookies != null && cookies.length > 0) {
                for (Cookie cookie : cookies) {
                    if (addCookie(cookie)) {
                        login.setCookie(cookie.getName() + "=" + cookie.getValue() + ";");
                    }
                }
            }

            propXmlBuffer.append(getPropertyXML("sessionId", login.getToken()));
            propXmlBuffer.append(getPropertyXML("cookies", StringUtils.replace(login.getCookie(), "; ", ", ")));
        } else {
            user = UserDaoImpl.getInstance().findById(user.getId());

            String login, password;

            login = user.getName();
            // the stored password is not handed out: the client signs in with the session (useExistingSession)
            password = "";

            if (log.isDebugEnabled()) log.debug("User <" + login + "> password length: " + password.length());

            propXmlBuffer.append(getPropertyXML("login", login));

            propXmlBuffer.append(getPropertyXML("password", password));
        }

        Enumeration<String> enumerator = req.getParameterNames();
        while (enumerator.hasMoreElements()) {
            name = enumerator.nextElement();

            propXmlBuffer.append(getPropertyXML(name, req.getParameter(name)));
            if (log.isDebugEnabled()) log.debug("param <" + name + "> value <" + req.getParameter(name) + ">");
        }

        sb.replace(start, start + length, propXmlBuffer.toString());
    }

    /**
     * Generate the codebase of the applet.
     *
     * @param req Servlet request.
     * @param sb  The XML string to be replaced.
     */
    private void replaceCodebase(HttpServletRequest req, StringBuilder sb) {

        int start, length;

        if ((start = sb.indexOf(PATTERN_CODEBASE)) == -1) return; // no codebase element found

        length = PATTERN_CODEBASE.length();

        String url = req.getRequestURL().toString();

        String codebase = StringUtils.substringBeforeLast(url, "/");

        if (log.isDebugEnabled()) log.debug("codebase <" + codebase + ">");

        sb.replace(start, start + length, codebase);
    }

    /**
     * Replace the href of the JNLP with the requested file name and query string.
     *
     * @param req Servlet request.
     * @param sb  The XML string to be replaced.
     */
    private void replaceHref(HttpServletRequest req, StringBuilder sb) {

        int start, length;

        if ((start = sb.toString().indexOf(PATTERN_HREF)) == -1) return; // no href element found

        length = PATTERN_HREF.length();

        String query = req.getQueryString();
        String url = req.getRequestURI();

        String href = url.substring(url.lastIndexOf("/") + 1) + (query != null ? "?" + query : "");

        sb.replace(start, start + length, StringEscapeUtils.escapeXml(href));
    }

    /**
     * Returns the JNLP with the dynamic properties inserted.
     */
    private String getJnlp(HttpServletRequest req) throws IOException {
        StringBuilder tmpBuffer, jnlp;
        jnlp = getJnlpFromDisk(req); // get the base JNLP from disk

        tmpBuffer = new StringBuilder(jnlp);
        replaceProperties(req, tmpBuffer); // insert dynamic properties

        return tmpBuffer.toString();
    }

    protected void service(
            HttpServletRequest req,
            HttpServletResponse res
    ) throws IOException {
        try {
            String jnlp = getJnlp(req);

            if (jnlp == null) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                String mimeType = getServletContext().getMimeType(".jnlp");
                if (mimeType == null) {    // in case the container doesn't know about .jnlp
                    mimeType = DEFAULT_MIME_TYPE;
                    log.warn("Container doesn't know mime-type for jnlp");
                }

                if (log.isDebugEnabled()) log.debug("Mime-type <" + mimeType + ">");
                res.setContentType(mimeType);
                PrintWriter writer = res.getWriter();
                writer.print(jnlp);
                writer.flush();
                res.flushBuffer();
            }
        }
        catch (IOException e) {
            log.warn("DynamicJNLPServlet Error.", e);
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
