package com.oblavel.codebeamer.applet.document.client;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers of the document editing client.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * @return the time as text to the millisecond, e.g. "2024-05-01 13:45:10.123"
	 */
	public static String convertDateToTimeStampString(long time) {
		// A new format on every call, since SimpleDateFormat is not thread safe. Uses the JVM's
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	/**
	 * @return the version of the client, as its jar's manifest gives it; "unknown" if there is none
	 */
	public static String getVersion() {
		// The version is null without a manifest entry, e.g. when run from a classes directory.
		Package pkg = Utils.class.getPackage();
		String version = pkg != null ? pkg.getImplementationVersion() : null;
		return version != null ? version : "unknown";
	}
}
