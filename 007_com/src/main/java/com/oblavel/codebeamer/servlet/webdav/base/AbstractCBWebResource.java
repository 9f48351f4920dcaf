/*
 * Base for the WebDAV resources that fixes the parts of Tomcat's resource contract they all share.
 * A resource is a file exactly when the subclass says it is not a directory, and its canonical
 * path is its webapp path. It is always readable. It has no certificates, manifest, URL or code
 * base; the last two log a warning when asked.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.AbstractResource;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.log4j.Logger;

public abstract class AbstractCBWebResource extends AbstractResource {
	private static final Logger logger = Logger.getLogger(AbstractCBWebResource.class);

	protected AbstractCBWebResource(WebResourceRoot root, String webAppPath) {
		super(root, webAppPath);
	}

	@Override
	public final boolean isFile() {
		return !isDirectory();
	}

	@Override
	public final String getCanonicalPath() {
		String canon = getWebappPath();
		return canon;
	}

	@Override
	public final boolean canRead() {
		return true;
	}

	@Override
	public final URL getURL() {
		logger.warn("TODO: getURL() is not implemented yet:" + this);
		return null;
	}

	@Override
	public final URL getCodeBase() {
		logger.warn("TODO: getCodeBase() is not implemented yet:" + this);
		return null;
	}

	@Override
	public final Certificate[] getCertificates() {
		return null;
	}

	@Override
	public final Manifest getManifest() {
		return null;
	}

	/**
	 * getClass() here returns the concrete subclass, so messages are logged under that subclass's
	 * name.
	 */
	private final Log log = LogFactory.getLog(getClass());

	protected final Log getLog() {
		return log;
	}

	@Override
	public final String toString() {
		// For example, a CBVirtualResource at /proj prints as CBVirtualResource[/proj].
		return this.getClass().getSimpleName() + "[" + getWebappPath() + "]";
	}
}
