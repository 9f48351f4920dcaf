package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Stores global HTTP configuration of the current webapp.
 */
public class LocationURL implements Cloneable {
	
	private static final Logger log = Logger.getLogger(LocationURL.class);

	private static LocationURL defaultLocationURL = new LocationURL();

	public static LocationURL getDefaultLocationURL() {
		return defaultLocationURL;
	}
	
	public static void setDefaultLocationURL(LocationURL defaultLocationURL) {
		LocationURL.defaultLocationURL = defaultLocationURL;
	}
	
	private String scheme = "http";
	private String hostName = null;
	private int port = 8080;
	private String contextPath = null;
	

	/**
	 * @return Returns the scheme.
	 */
	public String getScheme() {
		return scheme;
	}

	/**
	 * @param scheme
	 *            The scheme to set: http or https
	 */
	public void setScheme(String scheme) {
		// A blank scheme is ignored so the previous value, "http" by default, stays.
		if (StringUtils.isBlank(scheme))
			return;
		this.scheme = scheme.trim();
	}

	public String getServerScheme() {
		return getScheme();
	}

	public void setServerScheme(String scheme) {
		setScheme(scheme);
	}

	/**
	 * Set this to the hostname of this sytem if it was not available otherwise.
	 * 
	 * @param hostName
	 *            the new hostname value to set.
	 */
	public void setHostName(String hostName) {
		if (hostName == null)
			return;
		this.hostName = hostName.trim();
		log.info("Set local hostname to: <" + hostName + ">");
	}

	/**
	 * A blank host name is replaced by the local host name on first read and kept from then on.
	 */
	public String getHostName() {
		if (StringUtils.isBlank(hostName)) {
			// in case the hostname is not set, just use the first hostname that is available (for now)
			hostName = Common.getLocalHostName();
		}
		return hostName;
	}
	
	public void setLocalname(String localname) {
		setHostName(localname);
	}
	
	public String getLocalname() {
		return getHostName();
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getServerPort(){
		return getPort();
	}
	
	/**
	 * Despite the parameter name this sets the same port used for building base URLs.
	 */
	public void setServerPort(int mailSendServerPort){
		setPort(mailSendServerPort);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	

	/**
	 * Read from Configuration settings after those have been read from the
	 * environment
	 * <ul>
	 * <li>General Configuration</li>
	 * </ul>
	 * 
	 * @param config
	 *            the Configuration.
	 */

	public void readConfig(Configuration config) {
		
		setHostName(PropertyInjectorConfig.ConfigFunctionValue.getValue(config.subset("mail"), "[@localname]", "localname", "mail_localname", String.class));
		setScheme(PropertyInjectorConfig.ConfigFunctionValue.getValue(config.subset("mail"), "[@serverScheme]", "serverScheme", "mail_serverScheme", String.class));
		Integer mailPort = PropertyInjectorConfig.ConfigFunctionValue.getValue(config.subset("mail"), "[@serverPort]", "serverPort", "mail_serverPort", int.class);
		// Only a positive port replaces the current one, default 8080.
		if (mailPort != null && mailPort > 0){
			setPort(mailPort);
		}
		
		log.debug("Configuration read:" + this);
	}

	/**
	 * Pack this Class into the config object.
	 * 
	 * @param config to write into.
	 */
	public void saveConfig(Configuration config) {
		
		config.setProperty("mail[@localname]", getHostName());
		config.setProperty("mail[@serverScheme]", getScheme());
		config.setProperty("mail[@serverPort]", Integer.toString(getPort()));
	}
	
	private boolean isDefaultPort() {
		// Schemes other than http and https have no default port, so their port is always printed.
		int defaultPort = -1;
		if ("http".equalsIgnoreCase(getScheme())) {
			defaultPort = 80;
		}
		if ("https".equalsIgnoreCase(getScheme())) {
			defaultPort = 443;
		}
		return getPort() == defaultPort;
	}
	
	public String getCodeBeamerBaseUrl(boolean includeContextPath) {

		String url = getScheme() + "://" + getHostName();

		if ( !isDefaultPort() ) {
			url += ":" + getPort();
		}

		if ( includeContextPath ) {
			url += getContextPath();
		}

		return url;
	}

	
	
	/**
	 * @return the mailContextPath
	 */
	public String getContextPath() {
		// An unset context path reads as "/cb", but the field itself stays null.
		return contextPath == null ? "/cb" : contextPath;
	}

	/**
	 * @param contextPath
	 *            the mailContextPath to set
	 */
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
		log.info("Setting mailContextPath to <" + contextPath + ">");
	}
	
	@Override
	public LocationURL clone() throws CloneNotSupportedException{
		return (LocationURL) super.clone();
	}
	
	public boolean isLocalHost(){
		return Common.isLocalHost(getHostName());
	}
}
