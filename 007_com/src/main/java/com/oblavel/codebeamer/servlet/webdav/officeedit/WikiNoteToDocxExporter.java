/*
 * Loads the stored text of an artifact revision so that the office-edit roundtrip exporter base,
 * built from the request and Velocity context, has content to export. The content is fetched
 * through the injected ArtifactManager for the inherited user and read as UTF-8.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public class WikiNoteToDocxExporter extends AbstractOfficeEditRoundtripExporter<ArtifactRevision<ArtifactDto>> {

	@Autowired
	private ArtifactManager artifactManager;

	public WikiNoteToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
		super(request, velocityContext);
	}

	@Override
	protected String loadContent(ArtifactRevision<ArtifactDto> input) {
		final BinaryStreamDto content = artifactManager.getContent(user, input, ArtifactManager.SILENTLY);
		try {
			// If the manager returns no content, the method yields null instead of failing.
			return content!=null ? Common.readFileToString(content.getInputStream(), "UTF-8"):null;
		} catch (IOException e) {
			// A read failure is reported the same way as absent content, by returning null.
			return null;
		}
	}
}
