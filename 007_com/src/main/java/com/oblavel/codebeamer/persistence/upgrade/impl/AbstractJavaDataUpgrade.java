/*
 * Base for upgrades whose done state is stored in the database under the id from getStatementId.
 * Each check and each mark borrows a connection through JdbcTemplate from the DataSourceFactory
 * bean and wraps it in DatabaseUpgradeHelper. Subclasses supply upgrade and the statement id.
 */
package com.oblavel.codebeamer.persistence.upgrade.impl;

import com.oblavel.codebeamer.persistence.rdbms.DataSourceFactory;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseUpgradeHelper;
import com.oblavel.codebeamer.persistence.upgrade.JavaDataUpgrade;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class AbstractJavaDataUpgrade implements JavaDataUpgrade {

	protected ApplicationContext applicationContext;
	/**
	 * Holds the latest isExecuted result. The callback writes it here because an anonymous class
	 * cannot assign a local variable.
	 */
	protected boolean executed;
	
	public AbstractJavaDataUpgrade(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	protected DataSourceFactory getDatasourceFactory() {
		return applicationContext.getBean(DataSourceFactory.class);
	}

	@Override
	public boolean isExecuted(final ServletContext servletContext) {
		new JdbcTemplate(getDatasourceFactory().getDataSource()).execute(new ConnectionCallback<Void>() {
			@Override
			public Void doInConnection(Connection con) throws SQLException, DataAccessException {
				DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(con);
				// True when the helper reports that this statement id has already run.
				executed = !helper.notRunYet(getStatementId());

				return null;
			}
		});
		
		return executed;
	}

	@Override
	public void setExecuted(final ServletContext servletContext) {
		new JdbcTemplate(getDatasourceFactory().getDataSource()).execute(new ConnectionCallback<Void>() {
			@Override
			public Void doInConnection(Connection con) throws SQLException, DataAccessException {
				DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(con);
				// Records the statement id as finished, through the same helper that isExecuted
				// queries.
				helper.finishStatement(getStatementId());

				return null;
			}
		});
	}
}
