/*
 * A generated WebDAV resource whose writes replace an issue's description through the office-edit
 * root, passing the overwrite flag and returning its success flag.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit.resources;

import java.io.File;
import java.io.InputStream;

import org.apache.catalina.WebResourceRoot;

public class EditIssueDescriptionWebResource extends OfficeEditGeneratedResource implements IOfficeEditWebResource {

	public EditIssueDescriptionWebResource(WebResourceRoot root, String webAppPath, File resource) {
		super(root, webAppPath, resource);
	}

	@Override
	public boolean write(InputStream is, boolean overwrite) {
		return getOfficeEditWebResourceRoot().updateIssueDescription(this, is , overwrite);
	}
}
