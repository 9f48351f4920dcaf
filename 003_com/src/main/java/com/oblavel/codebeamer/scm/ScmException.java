/*
 * Checked exception for SCM failures, built from a message, a cause, or both; the cause-only form
 * also takes over the cause's stack trace.
 */
package com.oblavel.codebeamer.scm;

/**
 * Base class for scm exceptions.
 */
public class ScmException extends Exception {
	public ScmException(String msg) {
		super(msg);
	}
	
	public ScmException(Throwable ex) {
		super(ex);
		setStackTrace(ex.getStackTrace());
	}

	public ScmException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
