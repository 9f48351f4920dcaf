/*
 * Supplies the application DataSource as a Spring JNDI factory bean whose lookup chooses the
 * source from the DatabaseConfig connection URL. With no URL, it does the default JNDI lookup of
 * "codeBeamerDataSource". A URL starting with "jndi:" or "jdbc:jndi:" leads to a JNDI lookup of
 * the name after "jndi:". Any other URL builds an iBATIS SimpleDataSource from the config map plus
 * the driver, URL and credentials.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.ibatis.common.jdbc.SimpleDataSource;
import com.oblavel.codebeamer.config.DatabaseConfig;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jndi.JndiObjectFactoryBean;

public class IBatisSimpleDataSourceFactory extends JndiObjectFactoryBean {
	/**
	 * Define a static logger variable so that it references the
	 * Logger instance named <code>IBatisSimpleDataSourceFactory</code>.
	 */
	private static final Logger logger = Logger.getLogger(IBatisSimpleDataSourceFactory.class);

	private DatabaseConfig databaseConfig;

	private Map<String, Object> config;

	public IBatisSimpleDataSourceFactory() {
		// Defaults used by super.lookup and as the fallback name for "jndi:" URLs.
		setJndiName("codeBeamerDataSource");
		setExpectedType(DataSource.class);
	}

	public void setDatabaseConfig(DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}
	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}

	@Override
	protected Object lookup() throws NamingException {
		String jdbcURL = StringUtils.trimToNull(databaseConfig == null ? null : databaseConfig.getConnectionURL());
		if (jdbcURL == null) {
			return super.lookup();
		} else if (jdbcURL.startsWith("jndi:") || jdbcURL.startsWith("jdbc:jndi:")) {
			// For "jdbc:jndi:java:comp/env/db" the name is "java:comp/env/db"; an empty name falls
			// back to the default JNDI name.
			String jndiName = StringUtils.trimToNull(StringUtils.substringAfter(jdbcURL, "jndi:"));
			return lookup(StringUtils.defaultString(jndiName, getJndiName()), getExpectedType());
		}
		return createDataSource();
	}

	/**
	 * @return the datasource to be used by IBatis implementation
	 */
	public DataSource createDataSource() {
		// Works on a copy so the injected map is left unchanged; the four JDBC.* entries override
		// any matching keys from config, which must be set beforehand.
		Map<String, Object> clone = new HashMap<String, Object>(config);
		clone.put ("JDBC.Driver", databaseConfig.getDriver());
		clone.put ("JDBC.ConnectionURL", databaseConfig.getConnectionURL());
		clone.put ("JDBC.Username", databaseConfig.getUsername());
		clone.put ("JDBC.Password", databaseConfig.getPassword());
		SimpleDataSource datasource = new SimpleDataSource(clone);
		if (logger.isDebugEnabled()) {
			logger.debug(datasource.getStatus());
		}
		return datasource;
	}

}
