package com.oblavel.codebeamer.applet.document;

/**
 * Stores constants, which are used in various modules of this applet.
 */

public final class Constants {

	/**
	 * Not instantiable; the class only holds shared names.
	 */
	private Constants() {
	}

	/**
	 * Every parameter name below is read as a system property with this prefix, so "doc_id" is
	 * looked up as "jnlp.doc_id".
	 */
	public static final String PROP_PREFIX = "jnlp."; //$NON-NLS-1$
	public static final String PROP_DOCUMENTID = "doc_id"; //$NON-NLS-1$
	public static final String PROP_LOGIN = "login"; //$NON-NLS-1$
	public static final String PROP_PASSWORD = "password"; //$NON-NLS-1$
	public static final String PROP_SESSION_ID = "sessionId"; //$NON-NLS-1$
	public static final String PROP_COOKIES = "cookies"; //$NON-NLS-1$
	public static final String PROP_SERVICE_URL = "service.url"; //$NON-NLS-1$
	public static final String PROP_DEBUG = "debug"; //$NON-NLS-1$
	public static final String PROP_UNMODIFIED_INTERVAL = "unmodified_interval"; //$NON-NLS-1$

	public static final String TMP_FILE_PREFIX = "CBApplet_"; //$NON-NLS-1$

}
