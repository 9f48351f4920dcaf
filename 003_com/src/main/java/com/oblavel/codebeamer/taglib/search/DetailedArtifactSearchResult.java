/*
 * Supplies the plain text of a file, wiki note or wiki page artifact so that search results can
 * show excerpts around the matches. The content is checked out through the document store obtained
 * with the "db" key. It is parsed by the shared MIME-type handler, and the parsed document's
 * "text" field is returned. Any other artifact kind, a missing MIME type, an unsuitable size, or
 * any exception during checkout or parsing yields null, and everything else is inherited from
 * ArtifactSearchResult.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.search.MimeTypeDocumentHandler;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.lucene.document.Document;

/**
 * Artifact search result that includes the raw (unformatted) text content of the document,
 * so that textual excerpts of the matches can be shown.
 */
public class DetailedArtifactSearchResult extends ArtifactSearchResult {

	/**
	 * Both handlers are static, so every result shares the instances fetched once when the class
	 * loads.
	 */
	private static final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();
	private static final DocumentScc documentScc = DocumentScc.getInstance("db");

	public DetailedArtifactSearchResult(ArtifactDto artifact, HttpServletRequest request, PageContext context) {
		super(artifact, request, context);
	}
	
	@Override
	public Map<Integer, SearchResultMeta> getMetadata() {
		Map<Integer, SearchResultMeta> metas = super.getMetadata();
		return metas;
	}

	@Override
	protected String getDocumentContent() {
		Document documentContent = null;

		// Only these artifact kinds carry stored content; any other kind falls straight through to
		// the final null.
		if (artifact.isFile() || artifact.isWikiNotes() || artifact.isWikiPage()) {
			BufferedInputStream inputStream = null;
			try {
				File theFile = documentScc.checkout(null, artifact);
				// The file must be shorter than the configured maximum and longer than one byte,
				// so an empty or one-byte file returns null without being opened; for example,
				// with a maximum of 1000, a 1000-byte file is also rejected.
				if(this.getMimeType() != null && (int)theFile.length() < Config.getMaxDocumentLengthToIndex() && theFile.length()>1) {
					
					inputStream = new BufferedInputStream(new FileInputStream(theFile));
					documentContent = mimeTypeDocumentHandler.getDocument(this.getMimeType(), inputStream);
					// Lucene's Document.get returns null when the "text" field is absent.
					return documentContent.get("text");
				} else {
					return null;
				}
				
			} catch (DocumentHandlerException e) {
				// do nothing
			} catch (DocumentSccException e) {
				// the document content is not available, no content is returned
			} catch (Throwable e) {
				// do nothing
			}
			finally {
				// Runs on every path, including the returns inside the try, so the stream opened
				// for parsing is always closed.
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException dontcare) {
						// do nothing
					}
				}
			}
		}
		
		// Reached for other artifact kinds and after any caught exception.
		return null;
	}
}
