/*
 * A directory-like web resource with no backing content. It always exists, is virtual and is a
 * directory. It refuses deletion and reports zero times, length -1 and no content or stream.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

import java.io.InputStream;

import org.apache.catalina.WebResourceRoot;

public class CBVirtualResource extends AbstractCBWebResource {

	public CBVirtualResource(WebResourceRoot root, String webAppPath) {
		super(root, webAppPath);
	}

	@Override
	public long getLastModified() {
		return 0;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean isVirtual() {
		return true;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public String getName() {
		// Drops one trailing slash, then takes the text after the last slash. "/a/b/" gives "b",
		// "name" gives "name" and "/" gives "".
		String path = getWebappPath();
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		int index = path.lastIndexOf('/');
		if (index == -1) {
			return path;
		}
		return path.substring(index + 1);
	}

	@Override
	public long getContentLength() {
		return -1;
	}

	@Override
	public byte[] getContent() {
		return null;
	}

	@Override
	public long getCreation() {
		return 0;
	}

	@Override
	protected InputStream doGetInputStream() {
		return null;
	}
}
