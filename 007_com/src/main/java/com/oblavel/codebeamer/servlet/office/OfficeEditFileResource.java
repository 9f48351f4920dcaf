/*
 * Presents an artifact revision as a WebDAV file resource for a given user, adding nothing to the
 * inherited CbFileResource behaviour.
 */
package com.oblavel.codebeamer.servlet.office;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.webdav.cbprovider.CbFileResource;

public class OfficeEditFileResource extends CbFileResource {

	public OfficeEditFileResource(UserDto user, ArtifactRevision<? extends ArtifactDto> file, ArtifactManager manager) {
		super(user, file, manager);
	}
}
