/*
 * Builds a JNLP launch file on each request by reading the template file that the request URI maps
 * to inside the web application and filling in its placeholders. getJnlpFromDisk removes any
 * jsessionid segment from the path, reads the file, and replaces $$codebase and $$href. getJnlp
 * then replaces $$properties on a copy of that buffer with the remote API URL, the principal's
 * name and stored credential value, and every request parameter. service writes the result with
 * the JNLP MIME type, or answers 404 when any IOException occurs. Each placeholder is replaced
 * only at its first occurrence.
 */
package com.oblavel.codebeamer.applet.document.server;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Serves JNLP templates from disk, filling in the codebase, the href and
 * properties taken from the logged in user and the request parameters.
 */
public class DynamicJNLPServlet extends HttpServlet {

	private static Logger log = Logger.getLogger( DynamicJNLPServlet.class );

	private static final long serialVersionUID = 1L;

	/**
	 * These placeholders are searched for in the template; only the first occurrence of each is
	 * replaced, and any later ones stay in the output as they are.
	 */
	private final static String PATTERN_CODEBASE = "$$codebase";
	private final static String PATTERN_HREF = "$$href";
	private final static String PATTERN_PROPERTIES = "$$properties";

	private static final String DEFAULT_MIME_TYPE = "application/x-java-jnlp-file"; //$NON-NLS-1$

	@Override
	public void init(ServletConfig initParams) throws ServletException {
		// After the standard initialisation, the instance is stored as a context attribute named
		// DynamicJNLPServlet so other components of the same web application can reach it.
		super.init( initParams );

		// Register this servlet in the servlet context
		initParams.getServletContext().setAttribute( "DynamicJNLPServlet", this );
	}

	/**
	 * Builds one property element with the name prefixed by jnlp., XML-escaping both name and
	 * value, so a name a&b is written as jnlp.a&amp;b; each element ends with a newline.
	 */
	private String getPropertyXML(String name, String value) {
		return "<property name=\"jnlp." + StringEscapeUtils.escapeXml( name ) + "\"" + " value=\"" + StringEscapeUtils.escapeXml( value ) + "\"/>\n";
	}

	/**
	 * Takes out jsessionid properties
	 */
	protected String stripSession( String url ) {
		StringBuilder u = new StringBuilder( url );
		int sessionStart = 0;

		// Repeats until no ;jsessionid= remains. Each match is cut up to the next semicolon, else
		// the next question mark, else the end, so /app.jnlp;jsessionid=AB?x=1 becomes
		// /app.jnlp?x=1 and the query is kept.
		while ((sessionStart = u.toString().indexOf(";jsessionid=")) != -1) {
			int sessionEnd = u.toString().indexOf(";", sessionStart + 1);
			if (sessionEnd == -1) {
				sessionEnd = u.toString().indexOf("?", sessionStart + 1);
			}

			if (sessionEnd == -1) {
				sessionEnd = u.length();
			}

			u.delete(sessionStart, sessionEnd);
		}

		return u.toString();
	}

	/**
	 * Draws jnlp file from disk.
	 */
	protected StringBuilder getJnlpFromDisk(HttpServletRequest req) throws IOException {
		// get the path from URL
		String uriSansContext = req.getRequestURI().substring( req.getRequestURI().indexOf( req.getContextPath() ) + req.getContextPath().length() );
        // This is the path after the context path, e.g. /cb/docs/a.jnlp under context /cb gives
        // /docs/a.jnlp; any session segment is removed so it does not end up in the file name.
        uriSansContext = stripSession(uriSansContext);

		// convert it to path on the server
		String filepath = this.getServletContext().getRealPath( uriSansContext );

		// The whole file is read into memory; a missing file raises an IOException, which service
		// turns into a 404. Codebase and href are filled here, and properties only later in
		// getJnlp.
		StringBuilder sb = new StringBuilder( FileUtils.readFileToString( new File( filepath ) ) );
		replaceCodebase( req, sb );
		replaceHref(req, sb);

		if (log.isInfoEnabled()) {
			log.info( "Found JNLP Template: " + uriSansContext );
		}

		if (log.isDebugEnabled()) {
			log.debug( "...URL: " + req.getRequestURL() );
			log.debug( "...File: " + filepath );
		}

		return sb;
	}

	/**
	 * Replace properties text with the service url, the user's credentials and the request parameters
	 */
	private void replaceProperties(HttpServletRequest req, StringBuilder sb) {
		// The principal must be a UserDto; without one, the $$properties placeholder is left
		// untouched in the output.
		UserDto  user = (UserDto )req.getUserPrincipal();
		if (user == null) {
			log.fatal("No user available in request");
			return;
		}
		// The user is looked up again by id, and the value of getUnused1 is taken from that
		// result, becoming an empty string when null.
		user = Acl.findUser(user.getId());

		String url = Config.getRemoteApiUrl();
		String login = user.getName();
		String password = ((user.getUnused1() == null) ? "" : user.getUnused1()) ;
		if (log.isDebugEnabled()) {
			log.debug("User <" + login + "> password length: " + password.length());
		}

		final int start = sb.toString().indexOf( PATTERN_PROPERTIES );
		final int length = PATTERN_PROPERTIES.length();

		if ( start == -1 ) {
			return;
		}

		StringBuilder propXmlBuffer = new StringBuilder();

		// The fixed properties come first, in the order service.url, login, password, followed by
		// one per request parameter in the container's enumeration order. A parameter named login
		// adds a second jnlp.login element rather than replacing the first.
		propXmlBuffer.append( getPropertyXML( "service.url", url ) );
		propXmlBuffer.append( getPropertyXML( "login", login ) );
		propXmlBuffer.append( getPropertyXML( "password", password ) );

		Enumeration<String> enumerator = req.getParameterNames();
		while( enumerator.hasMoreElements() ) {
			final String name = enumerator.nextElement();
			// getParameter yields only the first value of a multi-valued parameter, so further
			// values are dropped.
			propXmlBuffer.append( getPropertyXML( name, req.getParameter( name ) ) );
			if (log.isDebugEnabled()) {
				log.debug("param <" + name + "> value <" + req.getParameter(name) + ">");
			}
		}

		sb.replace( start, start + length, propXmlBuffer.toString() );
	}

	/**
	 * Replace codebase text with web application related value
	 *
	 * @param sb jnlp render context
	 */
	private void replaceCodebase( HttpServletRequest req, StringBuilder sb ) {

		final int start = sb.indexOf( PATTERN_CODEBASE );
		final int length = PATTERN_CODEBASE.length();

		if ( start == -1 ) {
			return;
		}

		// The codebase does not depend on the request: it is always the docs/jnlp folder under the
		// configured base URL.
		String codebase = Config.getCodeBeamerBaseUrl() + "/docs/jnlp"; //$NON-NLS-1$
		sb.replace( start, start + length, codebase );
	}

    /**
     * Replace href text with web application related value
     *
     * @param sb jnlp render context
     */
    private void replaceHref( HttpServletRequest req, StringBuilder sb ) {

        final int start = sb.toString().indexOf( PATTERN_HREF );
        final int length = PATTERN_HREF.length();

        if ( start == -1 ) {
            return;
        }

        String query = req.getQueryString();
        // The href is the last path segment plus any query, e.g. /cb/docs/jnlp/app.jnlp with query
        // a=1 gives app.jnlp?a=1.
        String url = req.getRequestURI().toString() + (query == null ? "" : "?" + query);
        String href = url.substring(url.lastIndexOf("/") + 1);
        sb.replace( start, start + length, href );
    }

	private String getJnlp(HttpServletRequest req) throws IOException {
		StringBuilder jnlp = getJnlpFromDisk(req);
		// Properties are filled on a copy of the buffer returned from disk.
		StringBuilder tmpBuffer = new StringBuilder(jnlp);
		replaceProperties(req, tmpBuffer);
		return tmpBuffer.toString();
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		PrintWriter writer = null;
		try {
			String jnlp = getJnlp( req );
			if (jnlp == null) {
				res.sendError(404);
			} else {
				// Falls back to application/x-java-jnlp-file when the container has no type mapped
				// for the .jnlp extension.
				String mimeType = getServletContext().getMimeType(".jnlp");
				if (mimeType == null) {
					mimeType = DEFAULT_MIME_TYPE;
					log.warn("Container doesn't know mime-type for jnlp");
				}

				if (log.isDebugEnabled()) {
					log.debug("Mime-type <" + mimeType + ">");
				}

				res.setContentType(mimeType);
				writer = res.getWriter();
				writer.print( jnlp );
				writer.flush();
				res.flushBuffer();
			}
		} catch (IOException e) {
			// Any IOException from reading the template or writing the response is logged and
			// answered with 404.
			log.warn( "DynamicJNLPServlet Error.", e );
			res.sendError(404);
		}
	}

}
