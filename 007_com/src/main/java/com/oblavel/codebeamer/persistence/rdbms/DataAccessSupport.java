package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.utils.SocketUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataAccessSupport extends JdbcTemplate {
	private static final DataAccessSupport instance = new DataAccessSupport();

	@Autowired
	private SqlSession sqlSession;

	protected DataAccessSupport() {
	}

	public static DataAccessSupport getInstance() {
		return instance;
	}

	/**
	 * @return the databaseProvider
	 */
	public DatabaseProvider getDatabaseProvider() {
		return DatabaseProviderFactory.getProvider();
	}

	public SqlSession getSqlSession() {
		return sqlSession;
	}

	/**
	 * Return true if is select command
	 * @param cmd
	 * @return
	 */
	public static boolean isSelectCommand(String cmd) {
		// Only the first six characters are compared, covering SELECT, SHOW, EXPLAIN, DESCRIBE and
		// WITH prefixes; null counts as not a select.
		cmd = StringUtils.trimToEmpty(cmd);
		String selectCmd = "SELECT";
		int length = cmd.length() > selectCmd.length() ? selectCmd.length() : cmd.length();
		String startCmd = cmd.substring(0, length).toUpperCase();
		boolean isSelect = startCmd.startsWith(selectCmd) || startCmd.startsWith("SHOW") || startCmd.startsWith("EXPL") || startCmd.startsWith("DESC") || startCmd.startsWith("WITH");
		return isSelect;
	}

	/**
	 * Return true if nothing is listening on the given host and port, so the database server is not running there
	 * @param host
	 * @param port
	 * @param logger to write messages to
	 * @return
	 */
	public static boolean isServerPortAvailable(String host, int port, Logger logger) {
		try {
			// A successful connect means something listens there, so the port is reported as not
			// available.
			SocketUtils.testConnection(host, port);
			if (logger != null) {
				logger.debug("Port " + port + " is used on " + host + ", thus considering this is already running");
			}
			return false;
		} catch (Exception ex) {
			if (logger != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Couldn't connect to host: <" + host + "> port: " + port, ex);
				} else {
					logger.info("Couldn't connect to host: <" + host + "> port: " + port + ";" + ex.getMessage());
				}
			}
			return true;
		}
	}
}
