package com.oblavel.codebeamer.scm.chain.client;

/**
 *
 * A burlap based interface to store a bundle of commit information with some additional data
 *
 */
public interface ChangeSetStorage {

	/**
	 * The pre-push (pre-update) mode
	 */
	public static final String PRE_MODE = "pre_update";
	
	/**
	 * The post-push (post-receive) mode
	 */
	public static final String POST_MODE = "post_receive";

	/**
	 * Error return value
	 */
	public static final String ERROR = "error";
	
	/**
	 * Success return value
	 */
	public static final String SUCCESS = "success";

	/**
	 * Stores the received commit information
	 */
	public String store(ChangeSetInfo info);

}
