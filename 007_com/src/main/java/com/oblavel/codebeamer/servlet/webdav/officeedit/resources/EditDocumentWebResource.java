/*
 * A WebDAV resource for editing a stored document. It is backed by an artifact revision, user and
 * ArtifactManager rather than a generated file.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit.resources;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.io.InputStream;

import org.apache.catalina.WebResourceRoot;

public class EditDocumentWebResource extends OfficeEditFileResource implements IOfficeEditWebResource {


	public EditDocumentWebResource(WebResourceRoot webResourceRoot, String webAppPath,
			ArtifactRevision<? extends ArtifactDto> art, UserDto user, ArtifactManager manager) {
		super(webResourceRoot, webAppPath, art, user, manager);
	}


	@Override
	public boolean write(InputStream is, boolean overwrite) {
		// Each write is handed to the office-edit root's document update along with the overwrite
		// flag, and the root's result is returned unchanged.
		return getOfficeEditWebResourceRoot().updateDocument(this, is, overwrite);
	}
}
