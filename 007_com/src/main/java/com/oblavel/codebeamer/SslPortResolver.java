package com.oblavel.codebeamer;

import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.log4j.Logger;

/**
 * Finds the SSL port of the application server: the port of the first connector marked secure in
 * Tomcat's conf/server.xml.
 */
public class SslPortResolver {
	private static final Logger log = Logger.getLogger(SslPortResolver.class);

	/**
	 * @param defaultPort returned when no Tomcat directory is known, server.xml cannot be read or
	 *        no connector is secure
	 * @return the SSL port
	 */
	public int resolveSslPort(Integer defaultPort) {
		File tomcatHome = CBPaths.getInstance().getTomcatDir();
		// No known or readable Tomcat directory means defaultPort without reading anything.
		if (tomcatHome == null || !tomcatHome.canRead()) {
			return defaultPort.intValue();
		}

		try {
			XMLConfiguration config = XmlConfigLoader.loadXMLConfiguration(new File(tomcatHome, "conf" + File.separatorChar + "server.xml"), false);
			String prefix = "Service.Connector";
			// Only the number of entries is used, to bound the loop over the connectors.
			List<Object> connector = config.getList(prefix + "[@port]");

			for (int i = 0; i < connector.size(); i++) {
				// A connector without a "secure" attribute counts as not secure; the first secure
				// one wins.
				if (config.getBoolean(prefix + "(" + i + ")[@secure]", false)) {
					int port = config.getInt(prefix + "(" + i + ")[@port]");
					log.info("SSL port is: " + port);
					return port;
				}
			}
		} catch (Exception ex) {
			log.error("Tomcat configuration cannot be read", ex);
		}
		return defaultPort.intValue();
	}
}
