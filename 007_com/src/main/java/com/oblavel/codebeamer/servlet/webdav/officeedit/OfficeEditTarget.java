/*
 * Lists the kinds of Office edit operation, which is the operation field of OfficeEditUriParsed.
 * For each one it says how to build the WebDAV resource that serves it and whether the operation
 * targets an artifact or an issue. createWebResource asks the OfficeEditWebResourceRoot for the
 * source and wraps it in the matching resource class. EditDocument uses the stored document
 * revision, while the other operations use a file generated for an issue description, a comment, a
 * wiki page or a document wiki note.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.webdav.officeedit.resources.AddCommentWebResource;
import com.oblavel.codebeamer.servlet.webdav.officeedit.resources.EditDocumentWebResource;
import com.oblavel.codebeamer.servlet.webdav.officeedit.resources.EditDocumentWikiWebResource;
import com.oblavel.codebeamer.servlet.webdav.officeedit.resources.EditIssueDescriptionWebResource;
import com.oblavel.codebeamer.servlet.webdav.officeedit.resources.EditWikiWebResource;
import com.oblavel.codebeamer.servlet.webdav.officeedit.resources.IOfficeEditWebResource;

import java.io.File;

import javax.naming.NamingException;

public enum OfficeEditTarget {

	EditDocument {
		@Override
		public IOfficeEditWebResource createWebResource(OfficeEditWebResourceRoot root, String webAppPath) throws NamingException {
			ArtifactRevision<ArtifactDto> document = root.findDocument(webAppPath);
			// Only EditDocument passes a user and the artifact manager; the user comes from the
			// root's static accessor.
			return new EditDocumentWebResource(root, webAppPath, document, OfficeEditWebResourceRoot.getUser(), root.getArtifactManager());
		}

		public TargetType getTargetType() {
			return TargetType.Artifact;
		}
	}, 

	EditIssueDescription {
		@Override
		public IOfficeEditWebResource createWebResource(OfficeEditWebResourceRoot root, String webAppPath) throws Exception {
			File content = root.getGeneratedIssueDesc(webAppPath);
			return new EditIssueDescriptionWebResource(root, webAppPath, content);
		}

		public TargetType getTargetType() {
			return TargetType.Issue;
		}		
	}, 

	AddComment {
		@Override
		public IOfficeEditWebResource createWebResource(OfficeEditWebResourceRoot root, String webAppPath) throws Exception {
			File content = root.getGeneratedIssueComment(webAppPath);
			return new AddCommentWebResource(root, webAppPath, content);
		}

		public TargetType getTargetType() {
			// AddComment has no target type, so callers get null for it.
			return null;
		}
	}, 

	EditWiki {
		@Override
		public IOfficeEditWebResource createWebResource(OfficeEditWebResourceRoot root, String webAppPath) throws Exception {
			File content = root.getGeneratedWiki(webAppPath);
			return new EditWikiWebResource(root, webAppPath, content);
		}

		public TargetType getTargetType() {
			return TargetType.Artifact;
		}		
	}, 

	EditDocumentWiki {
		@Override
		public IOfficeEditWebResource createWebResource(OfficeEditWebResourceRoot root, String webAppPath) throws Exception {
			File content = root.getGeneratedWikiNote(webAppPath);
			return new EditDocumentWikiWebResource(root, webAppPath, content);
		}
		
		public TargetType getTargetType() {
			return TargetType.Artifact;
		}
	};

	public enum TargetType {
		Artifact, 
		Issue;
	};

	/**
	 * May throw whatever the root's lookup or file generation throws.
	 */
	public abstract IOfficeEditWebResource createWebResource(OfficeEditWebResourceRoot root, String webAppPath) throws Exception;

	public abstract TargetType getTargetType();
}
