/*
 * JSTL url tag that inserts a version segment before the URL, so a new version yields new URLs.
 * The segment is computed once from the build version and cached in a static field, except in
 * development mode outside tests, where each call produces a fresh timestamp.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.utils.URLCoder;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.apache.taglibs.standard.tag.rt.core.UrlTag;

/**
 * Creates an URL and prefixes it with a version segment.
 */
public class UrlVersioned extends UrlTag {

	@Override
	public int doStartTag() throws JspException {
		int ret = super.doStartTag();
		if (this.value != null) {
			this.setValue(buildUrl(this.value));
		}
		return ret;
	}

	private static String urlVersion = null;
	private static final Date startupDate = new Date();
	private static final SimpleDateFormat VERSION_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");

	public static final String URLVERSIONED = "/urlversioned/";

	private static String getBuildVersion() {
		Config.CBVersion cbVersion = Config.getCBVersion(null);
		String buildVersion = cbVersion.versionMain + cbVersion.versionMinor;
		// With a build date, the class load time in yyyyMMddHHmm is appended, so each restart
		// changes the version.
		if (cbVersion.buildDate != null) {
			buildVersion += "-" + VERSION_DATE_FORMAT.format(startupDate);
		}
		buildVersion = URLCoder.encode(buildVersion);
		return buildVersion;
	}

	public static String newVersionedURLs() {
		// Also replaces the cached value, so outside development mode getVersionParam keeps
		// returning this timestamp afterwards.
		urlVersion = String.valueOf(System.currentTimeMillis());
		return urlVersion;
	}

	public static String getVersionParam() {

		if (!Config.isRunningTests() && Config.isDevelopmentMode()) {
			return newVersionedURLs();
		}

		if (urlVersion == null) {
			urlVersion = getBuildVersion();
		}
		return urlVersion;
	}

	/**
	 * Example: version 51 with /js/app.js or js/app.js gives /urlversioned/51/js/app.js in both
	 * cases; an empty version returns the path unchanged.
	 */
	public static String buildUrl(String path) {
		String cbVersion = getVersionParam();
		if (StringUtils.isEmpty(cbVersion)) {
			return path;
		}
		String prefix = URLVERSIONED + cbVersion;
		if (!path.startsWith("/")) {
			prefix += "/";
		}
		return prefix + path;
	}

}
