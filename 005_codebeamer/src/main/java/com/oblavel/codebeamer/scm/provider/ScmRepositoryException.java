package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.scm.ScmException;

/**
 * Base class for SCM repository exceptions. When wrapping a cause, the cause's stack trace is kept.
 */
public class ScmRepositoryException extends ScmException {
	/**
	 * Reuses the cause's stack trace, so the trace points at where the cause was thrown; ex must
	 * not be null.
	 */
	public ScmRepositoryException(Throwable ex) {
		super(ex);
		
		this.setStackTrace(ex.getStackTrace());
	}
	
	public ScmRepositoryException(String msg) {
		super(msg);
	}
}
