package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.search.MimeTypeDocumentHandler;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.lucene.document.Document;

/**
 * Artifact search result that also extracts the file's text so it can be highlighted, unlike the
 * plain ArtifactSearchResult.
 */
public class DetailedArtifactSearchResult extends ArtifactSearchResult {

	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	private static final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();

	public DetailedArtifactSearchResult(ArtifactDto artifact, HttpServletRequest request, PageContext pageContext) {
		super(artifact, request, pageContext);
	}

	/**
	 * Process the content of the document, if necessary
	 */
	@Override
	protected String getDocumentContent() {
        // do not index binary files, if they are above the configured size limit
		ArtifactDto artifact = getDto();
		// Only non-empty readable files with a known mime type and a size strictly below the
		// configured index limit are read; everything else yields null content.
		if (artifact.isReadable() && artifact.isFile() && (getMimeType() != null) && (artifact.getFileSize() != null)
				&& (artifact.getFileSize() > 0) && (artifact.getFileSize() < Config.getSearchConfig().getMaxDocumentLengthToIndex())) {
			BufferedInputStream bis = null;
			try {
				BinaryStreamDto content = artifactManager.getContent(null, artifact, ArtifactManager.SILENTLY);
				if (content == null) {
					return null;
				} else {
					bis = new BufferedInputStream(content.getInputStream());

					// The mime type picks the parser; a null document means the type could not be
					// turned into text.
					Document document = mimeTypeDocumentHandler.getDocument(getMimeType(), bis);
					if (document == null) {
						return null;
					} else {
						String fileContent = document.get("text");
						// Cut to MAX_HIGHLIGHT_TEXT_SIZE (4096) here, so the highlighter never has
						// to truncate it again and log a warning.
						if (fileContent != null && fileContent.length() > LuceneHighlighter.MAX_HIGHLIGHT_TEXT_SIZE) {
							return fileContent.substring(0,LuceneHighlighter.MAX_HIGHLIGHT_TEXT_SIZE);
						} else {
							return fileContent;
						}
					}
				}
			} catch (Throwable ex) {
				// ignore the exception, the file has not been found or it was
				// a binary document but not in a valid format
				return null;
			} finally {
				// The stream is closed whether parsing succeeded, returned null or threw.
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException ex) {
						// ignore the exception
					}
				}
			}
		} else {
			return null;
		}
	}

}
