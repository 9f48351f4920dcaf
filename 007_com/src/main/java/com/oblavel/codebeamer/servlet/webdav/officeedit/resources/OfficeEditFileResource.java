/*
 * Adapts the artifact-backed WebDAV resource for office editing. It does this by exposing its
 * resource root as the office-edit root, where subclasses send their writes.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit.resources;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.webdav.documents.resources.CbArtifactWebResource;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditWebResourceRoot;

import org.apache.catalina.WebResourceRoot;

public class OfficeEditFileResource extends CbArtifactWebResource {

    public OfficeEditFileResource(WebResourceRoot webResourceRoot, String webAppPath,
            ArtifactRevision<? extends ArtifactDto> art, UserDto user, ArtifactManager manager) {
        super(webResourceRoot, webAppPath, art, user, manager);
    }

    /**
     * The cast assumes the root passed at construction is an OfficeEditWebResourceRoot. Any other
     * root makes this throw ClassCastException on the first write routed through it.
     */
    protected OfficeEditWebResourceRoot getOfficeEditWebResourceRoot() {
        return (OfficeEditWebResourceRoot)getWebResourceRoot();
    }
}
