package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.utils.Common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Represents the base URL of the codeBeamer server, as used in mails.
 */
public class LocationURL implements Cloneable {

	private static final Logger log = Logger.getLogger(LocationURL.class);

	String scheme = "http";

	String hostName = null;
	int port = 8080;

	/** The servlet context path, used in mail generated URLs. */
	String contextPath = null;

	public String getScheme() {
		return scheme;
	}
	
	public void setScheme(final String scheme) {
		if (StringUtils.isBlank(scheme)) {
			return;
		}
		// Blank schemes are ignored so the previous scheme, "http" by default, remains.
		this.scheme  = scheme.trim();
	}

	public void setHostName(final String hostName) {
		if (hostName != null) {
			this.hostName = hostName.trim();
			log.info("Set local hostname to: <" + hostName + ">");
		}
	}
	
	public String getHostName() {
		// The local host name is looked up lazily on first use and cached in this field.
		if (hostName == null) {
			hostName = Common.getLocalHostName();
		}
		
		return hostName;
	}

	/**
	 * @return The TCP port of the local tomcat/codeBeamer service.
	 */
	public int getPort() {
		return port;
	}
	
	public void setPort(int mailSendServerPort) {
		this.port = mailSendServerPort;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Reads the configuration into this location potentially overriding the already set properties.
	 */
	public void readConfig(final Configuration config) {
		setHostName(StringUtils.trimToNull(config.getString("mail[@localname]")));
		setScheme(StringUtils.trimToNull(config.getString("mail[@serverScheme]")));
		
		// A missing or non-numeric port gives 0 and is ignored, keeping the current port.
		final int mailPort = NumberUtils.toInt(StringUtils.trimToNull(config.getString("mail[@serverPort]")));
		if (mailPort > 0) {
			setPort(mailPort);
		}

		log.debug("Configuration read:" + this);
	}

	/**
	 * Save contents to the codebeamer config.
	 */
	public void saveConfig(final Configuration config) {
		// getHostName here may store the looked-up local name, so saving writes a concrete host
		// even if none was configured.
		config.setProperty("mail[@localname]", getHostName());
		config.setProperty("mail[@serverScheme]", getScheme());
		config.setProperty("mail[@serverPort]", Integer.toString(getPort()));
	}

	/**
	 * Only http maps to 80 and https to 443; any other scheme matches no port and the port is
	 * always shown.
	 */
	private boolean isDefaultPort() {
		int defaultPort = -1;
		if ("http".equalsIgnoreCase(getScheme())) {
			defaultPort = 80;
		}
		if ("https".equalsIgnoreCase(getScheme())) {
			defaultPort = 443;
		}
		
		return getPort() == defaultPort;
	}

	/**
	 * @param includeContextPath add servlet context path to url (for links to CB page)
	 * @return the server base URL of location in the format of http://host.of.trimmed:port (everything after port is trimmed, port is trimmed if default port)
	 */
	public String getCodeBeamerBaseUrl(final boolean includeContextPath) {
		String url = getScheme() + "://" + getHostName();

		if (!isDefaultPort()) {
			url += ":" + getPort();
		}

		if (includeContextPath) {
			url += getContextPath();
		}
		return url;
	}

	/**
	 * To form relative paths to mail generated URLs.
	 * 
	 * @return The contextPath, or "/cb", if the contextPath was not determined yet.
	 */
	public String getContextPath() {
		return this.contextPath == null ? "/cb": this.contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
		log.info("Setting mailContextPath to <" + contextPath + ">");
	}

	/**
	 * Sets the context path from the request, if it was not set yet.
	 */
	public void setupMailContextPath(final HttpServletRequest request) {
		// The first known context path wins; later requests do not change it.
		if (this.contextPath == null && request != null) {
			setContextPath(request.getContextPath());
		}
	}
	
	/**
	 * Sets the context path from the servletContext, if it was not set yet.
	 */
	public void setupMailContextPath(final ServletContext servletContext) {
		if (this.contextPath == null && servletContext != null) {
			try {
				final String contextPath = servletContext.getContextPath();
				setContextPath(contextPath);
			}
			catch(final Throwable th) {
				log.debug("Can not retrieve contextPath from ServletContext, probably the container is not Servlet spec 2.5", th);
			}
		}
	}

	@Override
	public LocationURL clone() throws CloneNotSupportedException {
		return (LocationURL) super.clone();
	}

	public boolean isLocalHost() {
		return Common.isLocalHost(getHostName());
	}
}
