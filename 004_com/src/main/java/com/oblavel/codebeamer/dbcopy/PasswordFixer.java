/*
 * Re-hashes each user's password in place, for 4.2.x databases only, by reading the Base64 value
 * in unused1 and writing it back through the database's own password function. fixPasswords reads
 * every user row and updates each one with a single prepared statement built from
 * getDbPasswordFunction. Each user is committed separately, so a failing row does not undo earlier
 * rows. The result string is "OK" or a warning that names the users that failed.
 */
package com.oblavel.codebeamer.dbcopy;

import com.oblavel.codebeamer.utils.Base64;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * For 4.2.x databases, re-hashes each user's password from the Base64 encoded value
 * kept in the unused1 column, using the database's password function.
 */
public class PasswordFixer {

	private final static Logger logger = Logger.getLogger(PasswordFixer.class);

	protected String users_table_name = "users";

	public String fixPasswords(final Connection conn, String[] databaseVersions) throws SQLException {
		// Only the concatenation of the first two array elements is checked for the "4.2" prefix;
		// any later elements are ignored.
		String version = databaseVersions[0] + databaseVersions[1];

		if (!version.startsWith("4.2")) {
			String msg = "Only passwords in databases version 4.2.x need to be converted!";
			logger.info(msg);
			return msg;
		}

		// Auto-commit is turned off so that each updated row is committed explicitly inside the
		// loop.
		conn.setAutoCommit(false);

		String result = (String) JDBCUtils.query(conn, "select id, unused1, name from " + users_table_name, new JDBCUtils.IResultSetHandler() {
			public Object handleResults(ResultSet rs) throws SQLException {
				StringBuffer failedUsers = new StringBuffer();
				String dbPasswordFunction = getDbPasswordFunction(conn);
				// The decoded plain text is bound as a parameter, so the hashing is done by the
				// database inside the UPDATE.
				String updatePasswdSQL = "UPDATE " + users_table_name + " SET passwd = " + dbPasswordFunction +"( ? ) WHERE id= ?";
				PreparedStatement updateStmt = conn.prepareStatement(updatePasswdSQL);

				while (rs.next()) {
					String id = rs.getString(1);
					String unused1 = rs.getString(2);
					String name = rs.getString(3);

					logger.debug("Fixing password for: id=" + id);

					try {
						String passwd = null;
						// Rows whose unused1 is null are skipped and not counted as failures.
						if (unused1 != null) {
							try {
								passwd = Base64.decodeToString(unused1);
							} catch (Exception e) {
								// Wrapping the decode error sends it to the outer catch, which
								// records the user as failed.
								throw new RuntimeException(e);
							}

							updateStmt.clearParameters();
							updateStmt.setString(1, passwd);
							updateStmt.setString(2, id);

							int numUpdated = updateStmt.executeUpdate();
							conn.commit();
							if (numUpdated != 1) {
								throw new RuntimeException("Unexpected number of updates, only one row should be updated, but "
										+ numUpdated + " werw, id=" + id);
							}
						}
					} catch (Exception ex) {
						logger.warn("Could not migrate password for user id:" + id + ", name:" + name +
							", (reason: " + ex.getMessage() + ")",
							ex);

						// Builds a comma-separated name list, for example "alice,bob".
						if (failedUsers.length() != 0) {
							failedUsers.append(",");
						}
						failedUsers.append(name);
					}
				}

				updateStmt.close();

				if (failedUsers.length() == 0) {
					return "OK";
				} else {
					return "WARNING: passwords of users '" + failedUsers
						+ "' are not converted, please review log for details!";
				}
			}
		});

		return result;
	}

	/**
	 * Matches the connection's database name against the known ones ignoring case; any other name
	 * yields an empty function name.
	 */
	protected String getDbPasswordFunction(Connection conn) throws SQLException {
		String dbName = JDBCUtils.getDBName(conn);
		if (dbName.equalsIgnoreCase(JDBCUtils.DBNAME_MY_SQL)) {
			return "MD5";
		} else if (dbName.equalsIgnoreCase(JDBCUtils.DBNAME_ORACLE)) {
			return "PASSWORD_ENCRYPT";
		} else if (dbName.equalsIgnoreCase(JDBCUtils.DBNAME_POSTGRE_SQL)) {
			return "md5";
		} else if (dbName.equalsIgnoreCase(JDBCUtils.DBNAME_DERBY)) {
			return "OLD_PASSWORD";
		} else {
			return "";
		}

	}
}
