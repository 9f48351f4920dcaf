/*
 * Holds the upload filter settings: an allow-deny order flag and four lists of MIME types, exact
 * or regular expression, for allowing and for denying. onConfigLoad fills them from the
 * "uploads.filter" subset of a loaded configuration, and UploadFilter reads them through the
 * getters. Each list getter replaces null with an empty list, so callers never get null even after
 * a setter was given null.
 */
package com.oblavel.codebeamer.security.uploadfilters;

import com.oblavel.codebeamer.config.IConfigLoadListener;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;

import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * This class loads file uploads filtering config parameters.
 */
public class UploadFilterConfig implements IConfigLoadListener {
	private static final Logger logger = Logger.getLogger(UploadFilterConfig.class);

	/**
	 * False means deny-allow order, in which any type not on a deny list passes.
	 */
	private boolean orderAllowDeny = false;
	private List<String> allowMimeRegexp = noNull(null);
	private List<String> denyMimeRegexp = noNull(null);
	private List<String> allowMime = noNull(null);
	private List<String> denyMime = noNull(null);

	private List<String> noNull(List<String> list) {
		return list != null ? list : Collections.emptyList();
	}

	public boolean isOrderAllowDeny() {
		return orderAllowDeny;
	}

	public UploadFilterConfig setOrderAllowDeny(boolean orderAllowDeny) {
		this.orderAllowDeny = orderAllowDeny;
		return this;
	}

	public List<String> getAllowMimeRegexp() {
		return noNull(allowMimeRegexp);
	}

	public UploadFilterConfig setAllowMimeRegexp(List<String> allowMimeRegexp) {
		this.allowMimeRegexp = allowMimeRegexp;
		return this;
	}

	public List<String> getDenyMimeRegexp() {
		return noNull(denyMimeRegexp);
	}

	public UploadFilterConfig setDenyMimeRegexp(List<String> denyMimeRegexp) {
		this.denyMimeRegexp = denyMimeRegexp;
		return this;
	}

	public List<String> getAllowMime() {
		return noNull(allowMime);
	}

	public UploadFilterConfig setAllowMime(List<String> allowMime) {
		this.allowMime = allowMime;
		return this;
	}

	public List<String> getDenyMime() {
		return noNull(denyMime);
	}

	public UploadFilterConfig setDenyMime(List<String> denyMime) {
		this.denyMime = denyMime;
		return this;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	@Override
	public void onConfigLoad(org.apache.commons.configuration2.Configuration config) {
		logger.info("Loading configuration from " + config);

		try {
			// Any exception from the injector is rethrown wrapped in a RuntimeException, so
			// loading stops before the lists below are read.
			new PropertyInjectorConfig(config, CONFIG_TAG_NAME, this);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		Configuration sub = config.subset(CONFIG_TAG_NAME);
		// Each list is replaced on every load, so entries from an earlier load do not carry over.
		allowMimeRegexp = loadList(sub, "allowMimeRegexp");
		denyMimeRegexp = loadList(sub, "denyMimeRegexp");
		allowMime = loadList(sub, "allowMime");
		denyMime = loadList(sub, "denyMime");
	}

	private List<String> loadList(Configuration sub, String name) {
		List filter = sub.getList(name);
		return filter;
	}

	/**
	 * Key prefix used both by the injector and by the subset lookup.
	 */
	public static final String CONFIG_TAG_NAME = "uploads.filter";
}
