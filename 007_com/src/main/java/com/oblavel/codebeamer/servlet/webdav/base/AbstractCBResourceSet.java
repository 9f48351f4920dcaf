/*
 * Base for the WebDAV resource sets: it builds the base URL from the configured application base
 * URL plus the servlet path of the request being served. It treats the lifecycle, read-only and gc
 * hooks as no-ops, so the set always reports itself writable.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.webresources.AbstractResourceSet;
import org.apache.log4j.Logger;

public abstract class AbstractCBResourceSet extends AbstractResourceSet {

	private static final Logger logger = Logger.getLogger(AbstractCBResourceSet.class);

	protected final String getServletPath() {
		return AbstractCBWebdavServlet.getRequest().getServletPath();
	}

	@Override
	public URL getBaseUrl() {
		// The request comes from AbstractCBWebdavServlet's thread-local, so this only works on a
		// thread inside its service call; e.g. a base ending in /cb plus servlet path /dav gives
		// .../cb/dav. A malformed result is logged and rethrown unchecked.
		String url = Config.getCodeBeamerBaseUrl(true) + getServletPath();
		try {
			return new URL(url);
		} catch (MalformedURLException ex) {
			final String msg = "Invalid url? " + url;
			logger.warn(msg, ex);
			throw new CodebeamerRuntimeException(msg, ex);
		}
	}

	@Override
	protected void initInternal() throws LifecycleException {
	}

	@Override
	public void setReadOnly(boolean readOnly) {
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void gc() {
	}
}
