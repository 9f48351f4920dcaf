package com.oblavel.codebeamer.persistence.util.ibatis;

/**
 * State of the database sessions that the application's MyBatis session factory opens.
 */
public class CodeBeamerSqlSessionFactory {

	/**
	 * Set when the database (Oracle) accepted turning off the optimizer's adaptive features
	 * for the session.
	 */
	public static volatile boolean supportAdaptiveFeature = false;
}
