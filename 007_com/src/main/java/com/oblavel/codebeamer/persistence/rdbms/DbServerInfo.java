/*
 * Splits a JDBC connection URL into host, port and database name by plain string cutting, then
 * stores them through the setters, which trim blank values to null. The text after "://" is used,
 * or, for URLs without it, the text after "@". The host runs to the first ':' or '/', an optional
 * port follows the ':', and the name runs up to the next ':', '/' or '?'. The product version is
 * not parsed and is only set from outside. isLocalDatabase reads the parsed host.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.utils.SocketUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * DB server info parsed from a JDBC connection URL.
 */
public class DbServerInfo {
	private final static Logger logger = Logger.getLogger(DbServerInfo.class);

	private String productVersion;
	private String host;
	private int port;
	private String databaseName;

	public DbServerInfo() {
	}

	public DbServerInfo(String connectionURL, int defaultPort, String schema) {
		connectionURL = StringUtils.trimToNull(connectionURL);

		/**
		 * TODO: use JDBC driver-specific rules instead
		 */

		String constr = StringUtils.trimToEmpty(StringUtils.substringAfter(connectionURL, "://"));

		if (StringUtils.isBlank(constr)) {
			// for ORACLE: jdbc:oracle:thin:@//localhost:1521/SERVICE
			constr = StringUtils.trimToEmpty(StringUtils.substringAfter(connectionURL, "@"));
			if (constr!=null && constr.startsWith("//")) {
				constr = constr.substring(2);
			}
		}

		// With no separator, off is the length, so the whole remainder is the host and the else
		// branch below yields an empty name, which setDatabaseName turns into null.
		int off = StringUtils.indexOfAny(constr, ":/");
		if (off < 0) {
			off = constr.length();
		}
		String databaseHost = constr.substring(0, off).trim();
		int databasePort = defaultPort;
		String dbName = null;
		if (off < constr.length() && constr.charAt(off) == ':') {
			constr = constr.substring(off + 1).trim();

			off = StringUtils.indexOfAny(constr, ":/");
			if (off > 0) {
				// Reached only when a separator follows the port text. A port that is not a number
				// keeps defaultPort, e.g. "h:abc/db" gives defaultPort with name "db".
				databasePort = NumberUtils.toInt(constr.substring(0, off).trim(), databasePort);
				constr = constr.substring(off + 1).trim();
			}
		}
		else {
			// Here the host was followed by '/' or by nothing, so the port stays defaultPort and
			// the text after the separator becomes the name. StringUtils.substring returns an
			// empty string rather than failing when off + 1 is past the end.
			constr = StringUtils.substring(constr, off + 1).trim();
		}

		// Now constr is just the database name, remove parameters from constr if any, JDBC connectionURL may have parameters separated by '?'
		off = StringUtils.indexOfAny(constr, ":/?");
		if (off > 0) {
			dbName = constr.substring(0, off).trim();
		}
		else {
			dbName = constr;
		}

		setDatabaseName(dbName);
		setHost(databaseHost);
		setPort(databasePort);
		logger.info("Host <" + databaseHost + "> port <" + databasePort + "> name <" + dbName + "> connectionURL <" + connectionURL + ">, schema:<" + schema + ">");
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = StringUtils.trimToNull(host);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = StringUtils.trimToNull(databaseName);
	}

	/**
	 * A null host counts as local. Any Throwable from the host check is logged and reported as not
	 * local.
	 */
	public boolean isLocalDatabase() {
		boolean localDatabase = false;
		try {
			localDatabase = (host == null || SocketUtils.isLocalHost(host));
		}
		catch (Throwable ex) {
			logger.warn("Could not determine if the host <" + host + "> is localhost!", ex);
		}
		return localDatabase;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

}
