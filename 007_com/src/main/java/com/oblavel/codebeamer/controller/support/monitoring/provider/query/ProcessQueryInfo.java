package com.oblavel.codebeamer.controller.support.monitoring.provider.query;

/**
 * Something wants see whether the query is run.So it implements this interface
 */
public interface ProcessQueryInfo {

	/**
	 * Called once per finished statement from QueryLogHelper.flushStatement, which discovers every
	 * Spring bean of this type.
	 */
	public void addQuery(SqlCommand command);
}
