package com.oblavel.codebeamer.remoting.test;

/**
 * A call of the remote API, run by {@link AbstractRemotingTests#assertErrorHappened(RemoteOperation)}
 * and {@link AbstractRemotingTests#assertNoErrorHappened(RemoteOperation)}.
 */
public abstract class RemoteOperation {

	/**
	 * Any exception thrown here counts as the operation failing.
	 */
	public abstract void execute() throws Exception;
}
