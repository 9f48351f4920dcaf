package com.oblavel.codebeamer.persistence.rdbms;

import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * This class encapsulates database server connection data.
 */
public class DbServerInfo {
	/**
	 * Define a static logger variable so that it references the
	 * Logger instance named <code>DbServerInfo</code>.
	 */
	private static final Logger logger = Logger.getLogger(DbServerInfo.class);
	private String productVersion;
	private String host;
	private int port;
	private String databaseName;

	public DbServerInfo() {
	}

	/**
	 * DbServerInfo object constructor based on JDBC URL and a default port.
	 * 
	 * @param connectionURL - the JDBC url
	 * @param defaultPort - database port which is used if the port is missing from the JDBC URL.
	 */
	public DbServerInfo(String connectionURL, int defaultPort) {
		// A null or blank URL becomes null here, so the substring calls below return empty strings
		// instead of throwing.
		connectionURL = StringUtils.trimToNull(connectionURL);
		// connectionURL = mysql://localhost:3660/cb3?useUnicode=true&characterEncoding=UTF-8
		String constr = StringUtils.trimToEmpty(StringUtils.substringAfter(connectionURL, "://"));
		if (StringUtils.isBlank(constr)) {
			// no "://" in the URL, the host follows an '@', optionally prefixed with "//"
			constr = StringUtils.trimToEmpty(StringUtils.substringAfter(connectionURL, "@"));
			if (constr != null && constr.startsWith("//")) {
				constr = constr.substring(2);
			}
		}
		// Host ends at the first ':' (a port follows) or '/' (the database name follows).
		int off = StringUtils.indexOfAny(constr, ":/");
		if (off < 0) {
			off = constr.length();
		}
		String databaseHost = constr.substring(0, off).trim();
		int databasePort = defaultPort;
		String dbName = null; 

		if (off < constr.length() && constr.charAt(off) == ':') {
			// localhost:3600/db
			constr = constr.substring(off+1).trim();
			// The port is read only if at least one character comes before the next ':' or '/'. A
			// non-numeric port falls back to defaultPort through NumberUtils.toInt.
			if ((off = StringUtils.indexOfAny(constr, ":/")) > 0) {
				// 3600/db
				//3660?useUnicode
				databasePort = NumberUtils.toInt(constr.substring(0, off).trim(), databasePort);
				// /db
				constr = constr.substring(off+1).trim();
			}
		} else {
			// localhost/db
			constr = StringUtils.substring(constr, off+1).trim();
		}

		// db | db?useUnicode
		if ((off = StringUtils.indexOfAny(constr, ":/?")) > 0) {
			// Anything after the name, such as "?useUnicode=true", is cut off here.
			dbName = constr.substring(0, off).trim();
		} else {
			dbName = constr;
		}
		// The setters trim to null, so an empty host or database name is stored as null.
		setDatabaseName(dbName);
		setHost(databaseHost);
		setPort(databasePort);

		logger.info("Host <"+databaseHost+"> port <" + databasePort + "> name <"+dbName+"> connectionURL <"+connectionURL+">");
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

	public boolean isLocalDatabase() {
		boolean localDatabase = false;
		try {
			// A missing host counts as local. The name checks run before any lookup, and the
			// address comparison resolves the host.
			localDatabase = host == null || host.equals("localhost") || host.startsWith("127.0.") || host.equals(InetAddress.getLocalHost().getHostName()) || Arrays.equals(InetAddress.getLocalHost().getAddress(), InetAddress.getByName(host).getAddress());
		} catch (Throwable ex) {
			// A failed lookup or any other error leaves the result false.
			logger.warn("Could not determine if the host is localhost!", ex);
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
