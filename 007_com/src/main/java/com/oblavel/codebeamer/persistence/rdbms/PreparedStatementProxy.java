/*
 * Wraps a PreparedStatement in a JDK dynamic proxy that reports to a QueryLogHelper. Calls whose
 * name starts with "execute" are timed, indexed setter arguments are recorded, and every call is
 * passed on to the wrapped statement. wrapPreparedStatement builds the proxy, which implements
 * only the PreparedStatement interface, so callers cannot cast it to the driver's class.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.controller.support.monitoring.provider.query.QueryLogHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;

import org.apache.commons.lang.ArrayUtils;

public class PreparedStatementProxy implements InvocationHandler {

	private final PreparedStatement preparedStatement;
	private final QueryLogHelper queryLogHelper;

	public PreparedStatementProxy(PreparedStatement preparedStatement, QueryLogHelper queryLogHelper) {
		this.preparedStatement = preparedStatement;
		this.queryLogHelper = queryLogHelper;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object args[]) throws Throwable {
		Object result;

		// Elapsed wall-clock milliseconds go to the helper in finally, so a failing execute is
		// timed too.
		if (method.getName().startsWith("execute")) {
			long start = System.currentTimeMillis();
			try {
				result = method.invoke(preparedStatement, args);
			} catch (InvocationTargetException e) {
				// The cause is rethrown, so callers see the driver's exception instead of the
				// reflection wrapper.
				throw (e.getCause() != null ? e.getCause() : e);
			} finally {
				queryLogHelper.setExecutionTime(System.currentTimeMillis() - start);
			}
		} else {
			// Records the index and value of set calls with two or more arguments. For example,
			// setString(2, "abc") records (2, "abc"), and setNull(3, Types.VARCHAR) records the
			// type code as the value. Stream setters are skipped. A null args array has length 0,
			// so no-argument methods never reach args[0].
			if ((ArrayUtils.getLength(args) > 1) && method.getName().startsWith("set")
				&& !method.getName().toUpperCase().contains("STREAM")
				&& (args[0] instanceof Integer || args[0].getClass() == int.class)) {

				queryLogHelper.addQueryParameter((Integer) args[0], args[1]);
			}
			try {
				result = method.invoke(preparedStatement, args);
			} catch (InvocationTargetException e) {
				throw (e.getCause() != null ? e.getCause() : e);
			}
		}

		return result;
	}

	public static PreparedStatement wrapPreparedStatement(PreparedStatement preparedStatement, QueryLogHelper queryLogHelper) {
		return (PreparedStatement) Proxy.newProxyInstance(PreparedStatementProxy.class.getClassLoader(), new Class[] {PreparedStatement.class}, new PreparedStatementProxy(preparedStatement, queryLogHelper));
	}
}
