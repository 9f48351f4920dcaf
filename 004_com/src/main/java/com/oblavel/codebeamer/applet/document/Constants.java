package com.oblavel.codebeamer.applet.document;

public final class Constants {

	private Constants() {
		// prevent instantiation
	}

	/**
	 * The value of those constants are used keys in JNLP file.
	 */
	public static final String PROP_PREFIX = "jnlp.";
	/**
	 * Each key is read with PROP_PREFIX in front, e.g. "jnlp.doc_id".
	 */
	public static final String PROP_DOCUMENTID = "doc_id";
	public static final String PROP_LOGIN = "login";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_SERVICE_URL = "service.url";
	public static final String PROP_DEBUG = "debug";
	public static final String PROP_UNMODIFIED_INTERVAL = "unmodified_interval";

	/** Prefix of the temp files on the client side */
	public static final String TMP_FILE_PREFIX = "CBApplet_";
}
