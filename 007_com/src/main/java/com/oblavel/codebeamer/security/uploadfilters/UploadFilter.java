/*
 * Decides whether an upload may be stored by mapping its file name to a MIME type through the
 * servlet context and testing that type against the allow and deny lists of an UploadFilterConfig.
 * isUploadFileAllowed runs mimeMatches once for the allow lists and once for the deny lists, then
 * lets evalAllowDeny combine the two results. Until setServletContext is called no type is found,
 * so every named file passes.
 */
package com.oblavel.codebeamer.security.uploadfilters;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.PatternCache;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.ServletContextAware;

public class UploadFilter implements IUploadFilter, ServletContextAware {
	private static final Logger logger = Logger.getLogger(UploadFilter.class);
	private ServletContext servletContext;
	private UploadFilterConfig config = Config.getUploadFilterConfig();

	public UploadFilterConfig getConfig() {
		return config;
	}

	public UploadFilter setConfig(UploadFilterConfig config) {
		this.config = config;
		return this;
	}

	@Override
	public boolean isUploadFileAllowed(UserDto owner, String fileName, File tempFile) {
		if (fileName == null)
			return false;

		boolean allow = true;

		if (config != null) {
			final String mime = getMimeType(fileName);
			if (logger.isDebugEnabled())
				logger.debug("Checking file <" + fileName + ">, mime:<" + mime +  "> using configuration: " + getConfig());

			// An unknown type, such as an extension with no mapping, skips the check and the file
			// is allowed.
			if (mime != null) {
				// The defaults make empty lists neutral: empty allow lists count as a match, and
				// empty deny lists count as no match.
				boolean allowed = mimeMatches(config.getAllowMime(), config.getAllowMimeRegexp(), mime, true);
				boolean denied = mimeMatches(config.getDenyMime(), config.getDenyMimeRegexp(), mime, false);
				allow = evalAllowDeny(allowed, denied, config.isOrderAllowDeny());
			}
		}
		return allow;
	}

	/**
	 * Allow-deny order returns allowed, and the other order returns !denied. For example, in
	 * deny-allow order with only "application/x-msdownload" denied, that type is rejected and
	 * "text/plain" is accepted.
	 */
	public static boolean evalAllowDeny(boolean allowed, boolean denied, boolean orderAllowDeny) {
		if (orderAllowDeny) {
			if (allowed)
				return true;
			if (denied)
				return false;
			return false;
		} else {
			if (denied)
				return false;
			if (allowed)
				return true;
			return true;
		}
	}

	protected String getMimeType(String fileName) {
		if (servletContext == null || fileName == null)
			return null;
		String mime = servletContext.getMimeType(fileName.toLowerCase());
		return mime;
	}

	private PatternCache patterns = new PatternCache();

	private boolean mimeMatches(List<String>mimes, List<String>mimeRegexps, String mime, boolean defaultVal) {
		if (mime == null)
			return defaultVal;

		mime = StringUtils.trimToEmpty(mime);

		if (mimes != null)
			for (final String mi : mimes) {
				if (mime.equalsIgnoreCase(StringUtils.trimToEmpty(mi)))
					return true;
			}

		if (mimeRegexps != null)
			for (final String re : mimeRegexps) {
				try {
					final Pattern pattern = patterns.compileRegexp(re);
					// The whole type must fit the pattern, so "image/.*" matches "image/png".
					final boolean matches = pattern.matcher(mime).matches();
					if (!matches)
						continue;

					return true;
				} catch (Throwable th) {
					// A pattern that fails is logged and counts as no match.
					logger.warn("Can not evaluate <" + re + "> on <" + mime + ">", th);
				}
			}
		final boolean listsEmpty = (mimes == null || mimes.isEmpty()) && (mimeRegexps == null || mimeRegexps.isEmpty());
		// When the lists have entries but none matched, the result is false whatever the default.
		return listsEmpty ? defaultVal : false;
	}

	/*
	 * @see org.springframework.web.context.ServletContextAware#setServletContext(javax.servlet.ServletContext)
	 */
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
