package com.oblavel.codebeamer.remoting.client;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.remoting.RemoteApi;

/**
 * Connects a client to the remote API and keeps its session token.
 */
public interface IRemoteApiClientFactory {

	/**
	 * Opens the connection whose session token getToken returns; failures arrive as the checked
	 * CodebeamerException.
	 */
	RemoteApi connect() throws CodebeamerException;

	void disconnect();

	/**
	 * @return the session token of the current connection
	 */
	String getToken();
}
