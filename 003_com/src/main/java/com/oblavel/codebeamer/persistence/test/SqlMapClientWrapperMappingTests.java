/*
 * Checks the SQL that the iBatis sql maps produce for the configured database. testSQLTemplates
 * routes the SqlMapClient through a connection proxy that adds every prepared statement's SQL to
 * recordedSQLs. Those statements are then removed in order and compared with the expected MySQL or
 * Oracle prefixes after whitespace is collapsed. The other tests load dialect-specific sqlmap
 * files through DatabaseDialectGeneratorClassLoader. They check the dialect's functions are filled
 * in and no ${ placeholders remain.
 */
package com.oblavel.codebeamer.persistence.test;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserSessionDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.ibatis.DatabaseDialectGeneratorClassLoader;
import com.oblavel.codebeamer.persistence.util.ibatis.DelegateDataSource;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SqlMapClientWrapperMappingTests extends AbstractPersistenceTests {
	private static final Logger logger = Logger.getLogger(SqlMapClientWrapperMappingTests.class);
	/**
	 * Filled by the recording connection proxy in the order statements are prepared, and emptied
	 * from the front by assertRecordedSQLStartsWith.
	 */
	public List<String> recordedSQLs = new ArrayList<String>();

	/**
	 * Replace runs of whitespace characters with a single one
	 * in a string
	 */
	private String compact(String str) {
		// Collapses each run of blank characters to its first character after trimming. For
		// example, "a \t\n b" becomes "a b". Both the expected and the recorded SQL pass through
		// here so layout differences do not matter.
		str = str.trim();

		final StringBuffer result = new StringBuffer(str.length());
		boolean wasWhitespace = false;
		for (int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);
			// isSpaceChar also covers Unicode spaces such as the no-break space, which
			// isWhitespace does not.
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				if (!wasWhitespace) {
					result.append(c);
				}
				wasWhitespace = true;
			} else {
				wasWhitespace = false;
				result.append(c);
			}
		}
		return result.toString();
	}

	private void assertRecordedSQLStartsWith(String expectedStart) {
		// Removes the oldest recorded statement, so each call checks the next statement in order.
		// An empty list makes remove throw.
		String sql = recordedSQLs.remove(0);
		sql = compact(sql);
		logger.info(sql);
		expectedStart = compact(expectedStart);
		boolean matches = sql.startsWith(expectedStart);
		assertTrue("SQL should start with '" + expectedStart + "', but it is not sql='" + sql + "'", matches);
	}

	/**
	 * Tests if the SQL template has generated the correct SQL
	 * statements based on the template
	 */
	public void testSQLTemplates() throws Exception {
		SqlMapClient sqlMapClient = dataAccessSupport.getSqlMapInstance();

		// The recorder wraps a real connection and writes each prepared SQL string into
		// recordedSQLs.
		DelegateDataSource.RecordPrepareStatementSQLCalls sqlRecorder = new DelegateDataSource.RecordPrepareStatementSQLCalls(dataAccessSupport.getConnection(), recordedSQLs);
		sqlMapClient.setUserConnection(DelegateDataSource.createConnectionProxy(sqlRecorder));

		try {
			UserDto user = new UserDto();
			user.setName("hihi" + Math.random());
			sqlMapClient.insert("createUser", user);
			garbage.add(user);

			// Only MySQL and Oracle have expectations. On other databases the statements are
			// recorded but not checked.
			if (DatabaseProviderFactory.isMySqlProvider()) {
				assertEquals(2, recordedSQLs.size());
				assertRecordedSQLStartsWith("INSERT INTO users ( name ,");
				// On MySQL the insert comes first and the generated key is read back afterwards.
				// On Oracle the sequence value is selected before the insert.
				assertRecordedSQLStartsWith("SELECT LAST_INSERT_ID() /* comment out table:users*/");
			}
			if (DatabaseProviderFactory.isOracleProvider()) {
				assertEquals(2, recordedSQLs.size());
				assertRecordedSQLStartsWith("SELECT /* */users_s.NEXTVAL FROM DUAL");
				assertRecordedSQLStartsWith("INSERT INTO users (id, name ,status,");
			}

			user.setPassword("titok!");
			sqlMapClient.update("updateUserPassword", user);
			if (DatabaseProviderFactory.isMySqlProvider()) {
				assertEquals(1, recordedSQLs.size());
				// Password hashing is dialect-specific: MD5 on MySQL, PASSWORD_ENCRYPT on Oracle.
				assertRecordedSQLStartsWith("UPDATE users SET passwd = MD5(?), unused1 = ? WHERE id = ?");
				recordedSQLs.clear();
			}
			if (DatabaseProviderFactory.isOracleProvider()) {
				assertEquals(1, recordedSQLs.size());
				assertRecordedSQLStartsWith("UPDATE users SET passwd = PASSWORD_ENCRYPT(?), unused1 = ? WHERE id = ?");
			}

			UserSessionDto session = new UserSessionDto();
			session.setSessionId("" + Math.random());
			session.setUser(user);
			session.setLoginAt(new Date());
			sqlMapClient.insert("createUserSession", session);
			if (DatabaseProviderFactory.isMySqlProvider()) {
				assertEquals(2, recordedSQLs.size());
				assertRecordedSQLStartsWith("INSERT INTO session_history ( session_id,remote_host,");
				assertRecordedSQLStartsWith("SELECT LAST_INSERT_ID() /* comment out table:session_history*/");
				recordedSQLs.clear();
			}
			if (DatabaseProviderFactory.isOracleProvider()) {
				assertEquals(2, recordedSQLs.size());
				assertRecordedSQLStartsWith("SELECT /* */session_history_s.NEXTVAL FROM DUAL");
				assertRecordedSQLStartsWith("INSERT INTO session_history (event_id, session_id,remote_host");
				recordedSQLs.clear();
			}
		} finally {
			try {
				// Closes the proxied connection and detaches it from the shared client. Errors are
				// swallowed so cleanup cannot replace an assertion failure from the try block.
				sqlMapClient.getCurrentConnection().close();
				sqlMapClient.setUserConnection(null);
			} catch (Exception ignored) {
			}
		}
	}

	private DatabaseDialectGeneratorClassLoader createDefaultDatabaseDialectGeneratorClassLoader() {
		DatabaseDialectGeneratorClassLoader classloader = new DatabaseDialectGeneratorClassLoader();
		classloader.addPath("com/oblavel/codebeamer/persistence/dao/sqlmap");
		return classloader;
	}

	public void testDatabaseDialectGeneratorClassLoaderWithOracle() throws IOException {
		DatabaseDialectGeneratorClassLoader classloader = createDefaultDatabaseDialectGeneratorClassLoader();
		String resource = loadDBResource(classloader, "oracle", "UserDao.xml");
		assertContains(resource, "PASSWORD_ENCRYPT");
		// Any remaining "${" means a template variable was left unresolved for this dialect.
		assertTrue("No more unresolved variables", resource.indexOf("${") == -1);
	}

	public void testDatabaseDialectGeneratorClassLoaderWithMySQL() throws IOException {
		DatabaseDialectGeneratorClassLoader classloader = createDefaultDatabaseDialectGeneratorClassLoader();
		String resource = loadDBResource(classloader, "mysql", "UserDao.xml");
		assertContains(resource, "MD5");
		assertTrue("No more unresolved variables", resource.indexOf("${") == -1);
	}

	public void testDatabaseDialectGeneratorClassLoaderWithInvalidPaths() throws IOException {
		DatabaseDialectGeneratorClassLoader classloader = createDefaultDatabaseDialectGeneratorClassLoader();
		// Both an unknown dialect and an unknown template must throw. Any exception type is
		// accepted.
		try {
			loadDBResource(classloader, "invalid-db-dialect", "UserDao.xml");
			fail("Should fail, because invalid db-dialect");
		} catch (Exception expected) {
			// good
		}

		try {
			loadDBResource(classloader, "mysql", "invalid-sqlmap-template");
			fail("Should fail, because invalid sqlmap-template");
		} catch (Exception expected) {
			// good
		}
	}

	private String loadDBResource(ClassLoader classloader, String dbName, String sqlmap) throws IOException {
		// DataAccessSupport builds the resource path from the dialect and sqlmap names, and the
		// dialect class loader serves the generated content.
		InputStream in = classloader.getResourceAsStream(DataAccessSupport.getDefaultSqlmapPath(dbName, sqlmap));

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Common.copyStream(in, buf);
		// The bytes are decoded with the platform default charset.
		return new String(buf.toByteArray());
	}
}
