/*
 * A one-time data upgrade driven with the servlet context: isExecuted gates upgrade, and
 * setExecuted records it.
 */
package com.oblavel.codebeamer.persistence.upgrade;

import javax.servlet.ServletContext;

public interface JavaDataUpgrade {

	public void upgrade(final ServletContext servletContext) throws Exception;

	public boolean isExecuted(final ServletContext servletContext);

	public void setExecuted(final ServletContext servletContext);

	public String getStatementId();
	
}
