/*
 * Supplies the searchable text of a readable file artifact by loading its stored content, parsing
 * it with the MIME-type document handler into a Lucene document, and returning that document's
 * "text" field cut to 4096 characters. Missing content, an unparsed document, a size outside the
 * allowed range or any failure while reading all give null.
 */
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
 * Extension of ArtifactSearchResult which also takes the indexed document of the content into account
 *
 */
public class DetailedArtifactSearchResult extends ArtifactSearchResult {

	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();
	private static final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();

	/**
	 * @param artifact
	 * @param request
	 * @param context
	 */
	public DetailedArtifactSearchResult(ArtifactDto artifact, HttpServletRequest request, PageContext context) {
		super(artifact, request, context);
	}
	
	/**
	 * @return artifact content
	 */
	@Override
	protected String getDocumentContent() {
		// Only artifacts that are readable, are files and have a known MIME type are read;
		// everything else gives null.
		if (getDto().isReadable() && getDto().isFile() && getMimeType()!=null) {
			// we have a file
			Long size = getDto().getFileSize();
			// The size must be known, positive and strictly below the configured limit, so an
			// empty file or one exactly at the limit is not read.
			if (size!=null && size>0 && size<Config.getSearchConfig().getMaxDocumentLengthToIndex()) {
				BufferedInputStream inputStream = null;
				try {
					// try to get the document
					BinaryStreamDto content = artifactManager.getContent(null, getDto(), ArtifactManager.SILENTLY);
					if ( content==null ) {
						return null;
					}
						
					// Buffering wraps the raw content stream before it is handed to the MIME-type
					// parser.
					inputStream = new BufferedInputStream(content.getInputStream());
					Document document = mimeTypeDocumentHandler.getDocument(getMimeType(), inputStream);
					if (document==null) {
						return null;
					} else {
						String text = document.get("text");
						// Extracted text longer than 4096 characters keeps only its first 4096, so
						// a 10,000-character text returns characters 0 to 4095.
						if ( text!=null && text.length() > 4096) {
							text = text.substring(0,4096);
						}
						return text;
					}
				} catch (Throwable e) {
					// Catching Throwable turns any fetch or parse failure into null instead of
					// letting it propagate out of result rendering.
					return null;
				} finally {
					// The stream is closed on every path once it has been opened, and an error
					// while closing is ignored.
					if (inputStream!=null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				return null;
			}
		}
	
		return null;
	}
}
