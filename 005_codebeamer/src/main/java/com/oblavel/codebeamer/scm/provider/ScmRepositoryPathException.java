/*
 * Subtype of ScmRepositoryException, built from a message or by wrapping a cause whose stack trace
 * it adopts.
 */
package com.oblavel.codebeamer.scm.provider;

public class ScmRepositoryPathException extends ScmRepositoryException {
	public ScmRepositoryPathException(Throwable ex) {
		super(ex);
		
		this.setStackTrace(ex.getStackTrace());
	}
	
	public ScmRepositoryPathException(String msg) {
		super(msg);
	}
}
