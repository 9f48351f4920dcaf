/*
 * Exposes Office-edit paths as Tomcat WebDAV resources. Directory URIs become empty virtual
 * resources, and every other path is parsed so that its operation builds the resource. Listing and
 * creating directories are refused with empty results or false. Writes resolve the path through
 * getResource, so a write succeeds only when the operation produced an IWritableWebResource.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBResourceSet;
import com.oblavel.codebeamer.servlet.webdav.base.IWritableWebResource;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import org.apache.catalina.WebResource;
import org.apache.catalina.webresources.VirtualResource;
import org.apache.log4j.Logger;

public class OfficeEditWebResourceSet extends AbstractCBResourceSet {

	private static final Logger logger = Logger.getLogger(OfficeEditWebResourceSet.class);
	/**
	 * Kept in its own field with the Office-edit type so it can be handed to VirtualResource and
	 * createWebResource; the same object also goes to setRoot for the base class.
	 */
	private OfficeEditWebResourceRoot root;

	public OfficeEditWebResourceSet(OfficeEditWebResourceRoot root) {
		this.root = root;
		this.setRoot(root);
	}

	@Override
	public WebResource getResource(String path) {

		// Directory URIs are answered before parsing, so only file paths reach parseOfficeEditUri.
		if (OfficeEditWebResourceRoot.isDirectoryUri(path)) {
			return new VirtualResource(root, path, "");
		}

		try {
			OfficeEditUriParsed parsedPath = OfficeUtils.parseOfficeEditUri(path);
			return parsedPath.operation.createWebResource(root, path);
		} catch (Exception ex) { // parseOfficeEditUri throws exception on invalid path.
			logger.info("Failed to create Resource for " + path, ex);
			// Null means no resource exists for this path; write then returns false without
			// logging a warning.
			return null;
		}

	}

	@Override
	public String[] list(String path) {
		logger.info("Listing dirs is no supported in Office-edit:" + path);
		return new String[0];
	}

	@Override
	public Set<String> listWebAppPaths(String path) {
		logger.info("Listing dirs is no supported in Office-edit:" + path);
		return Collections.emptySet();
	}

	@Override
	public boolean mkdir(String path) {
		logger.info("Creating directry is not supported in Office-edit:" + path);
		return false;
	}

	@Override
	public boolean write(String path, InputStream is, boolean overwrite) {
		// Going through getResource applies the same parsing as reads, so a path that fails to
		// parse yields null and the write returns false.
		WebResource resource=this.getResource(path);
		if(resource instanceof IWritableWebResource) {
			IWritableWebResource writable=(IWritableWebResource)resource;
			return writable.write(is, overwrite);
		} else {
			if(resource!=null) {
				logger.warn("I don't know how to write the data to "+resource);
			}
			return false;
		}
	}

}
