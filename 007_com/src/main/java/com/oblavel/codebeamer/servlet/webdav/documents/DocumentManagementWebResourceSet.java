/*
 * Tomcat resource set that holds no state except the DocumentManagementWebResourceRoot it was
 * built with, registered as its root through setRoot. Each lookup, listing, mkdir and write
 * forwards unchanged to that root's method of the same name.
 */
package com.oblavel.codebeamer.servlet.webdav.documents;

import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBResourceSet;

import java.io.InputStream;
import java.util.Set;

import org.apache.catalina.WebResource;

@SuppressWarnings("unused")
public class DocumentManagementWebResourceSet extends AbstractCBResourceSet {

	/**
	 * Kept with the concrete root type so the forwarding methods can call the root's document
	 * operations directly.
	 */
	private DocumentManagementWebResourceRoot root;

	public DocumentManagementWebResourceSet(final DocumentManagementWebResourceRoot root) {
		this.root = root;
		setRoot(root);
	}

	private DocumentManagementWebResourceRoot getHelper() {
		return root;
	}

	@Override
	public WebResource getResource(String path) {
		return getHelper().getResource(path);
	}

	@Override
	public String[] list(String path) {
		return getHelper().list(path);
	}

	@Override
	public Set<String> listWebAppPaths(String path) {
		return getHelper().listWebAppPaths(path);
	}

	@Override
	public boolean mkdir(String path) {
		return  getHelper().mkdir(path);
	}

	@Override
	public boolean write(String path, InputStream is, boolean overwrite) {
		return  getHelper().write(path,is,overwrite);
	}
}
