package com.oblavel.codebeamer.persistence.util.ibatis;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * A DataSource implementation that forwards all method calls to
 * the given delegate DataSource (transparently exposing it to its client)
 * but calls {@link #decorateConnection(Connection)} when they return from the {@link #getConnection()}.
 * The default impl of decorator callbacks just returns the Connection itself.
 */
public class DelegateDataSource implements DataSource {
	/** The DataSource which call will be redirected to */
	DataSource delegate;

	public DelegateDataSource(DataSource delegate) {
		this.delegate = delegate;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection conn = delegate.getConnection();
		// Both getConnection variants pass the new connection through decorateConnection;
		// subclasses override only that hook.
		return decorateConnection(conn);
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		Connection conn = delegate.getConnection(username, password);
		return decorateConnection(conn);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return delegate.getLoginTimeout();
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		return delegate.getParentLogger();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return delegate.getLogWriter();
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		delegate.setLoginTimeout(seconds);
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		delegate.setLogWriter(out);
	}

    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
	    // Wrapper lookups are not delegated. Both methods always throw, even for DataSource
	    // itself.
	    throw new SQLException("Not implemented");
    }

    @Override
    public Object unwrap(Class iface) throws SQLException {
        throw new SQLException("Not implemented");
    }

	/**
	 * Default hook: returns the connection unchanged.
	 */
	public Connection decorateConnection(Connection connection) throws SQLException {
		return connection;
	}

	public static Connection createConnectionProxy(InvocationHandler inv) {
				// The proxy is created with the handler's class loader and implements only
				// Connection.
				Connection proxy = (Connection)Proxy.newProxyInstance(
						inv.getClass().getClassLoader(), new Class[] {Connection.class}, inv);

		return proxy;
	}

	/**
	 * InvocationHandler that records the SQL strings passed to
	 * {@link Connection#prepareStatement(String) prepareStatement} on the given Connection
	 * into the given list, and forwards every call to that Connection.
	 */
	public static class RecordPrepareStatementSQLCalls implements InvocationHandler {

		private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RecordPrepareStatementSQLCalls.class);
		private Connection delegate;

		private List<String> sqls;

		public RecordPrepareStatementSQLCalls(Connection delegate, List<String> sqls) {
			this.delegate = delegate;
			this.sqls = sqls;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			// The match ignores case and covers every prepareStatement overload. In every one the
			// SQL is the first argument.
			if (method.getName().equalsIgnoreCase("prepareStatement")) {
				onPrepareStatement((String)args[0], args);
			}

			// Every call, including recorded ones, is forwarded to the real connection with the
			// original arguments.
			try {
				return method.invoke(delegate, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}

		protected void onPrepareStatement(String sql, Object[] args) {
			logger.info("PrepareStatement called with sql:<" + sql + ">");
			// The list is shared with the caller and gets no synchronization here.
			this.sqls.add(sql);
		}
	}
}
