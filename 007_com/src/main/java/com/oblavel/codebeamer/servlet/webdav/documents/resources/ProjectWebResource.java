/*
 * Represents a project folder in the WebDAV document tree as a virtual-resource subclass that
 * reports itself as not virtual.
 */
package com.oblavel.codebeamer.servlet.webdav.documents.resources;

import com.oblavel.codebeamer.servlet.webdav.base.CBVirtualResource;

import org.apache.catalina.WebResourceRoot;

public class ProjectWebResource extends CBVirtualResource {
	
	public ProjectWebResource(WebResourceRoot root, String webAppPath) {
		super(root, webAppPath);
	}
	
	@Override
	public boolean isVirtual() {
		return false;
	}
	
}
