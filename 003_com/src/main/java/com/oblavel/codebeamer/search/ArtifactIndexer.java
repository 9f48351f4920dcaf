/*
 * Builds the Lucene document for an artifact. It adds the artifact type id as an exact-match field
 * and the name without its extension as text. For files, wiki notes and wiki pages, processContent
 * also checks the content out of the "db" DocumentScc into a local file and skips it if it is too
 * large or at most one byte. Otherwise it parses the file by the mime type of its title and adds
 * the extracted "text". Every exception inside processContent is handled there, so createDocument
 * still returns a document when extraction fails.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.search.handler.DocumentHandlerException;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class ArtifactIndexer extends IdentifiableDtoIndexer {

	private static final Logger logger = Logger.getLogger(ArtifactIndexer.class);

	private static final DocumentScc documentScc = DocumentScc.getInstance("db");
	private static final MimeTypeDocumentHandler mimeTypeDocumentHandler = MimeTypeDocumentHandler.getInstance();

	private static final List<PropertyFieldAssignment> propertiesToFields = new LinkedList<PropertyFieldAssignment>();

	@Override
	protected List<PropertyFieldAssignment> getDtoPropertiesToFields() {
		return propertiesToFields;
	}

	@Override
	protected Document createDocument(IdentifiableDto dto, ServletContext servletContext) {
		Document doc = super.createDocument(dto, servletContext);

		ArtifactDto artifact = (ArtifactDto) dto;
		// Stored as one unanalyzed token so searches can filter on the exact type id.
		doc.add(createField("artifact_type", String.valueOf(artifact.getTypeId()), Field.Store.NO, Field.Index.NOT_ANALYZED, 1.0f));

		String name = artifact.getName();
		// Same stem rule as for comment attachments: "plan.doc" adds "plan", and a name without an
		// extension adds nothing.
		if (StringUtils.isNotBlank(StringUtils.substringAfterLast(name, "."))) {
			doc.add(createField("text", StringUtils.substringBeforeLast(name, "."), Field.Store.NO,
					Field.Index.ANALYZED, 1.0f));
		}

		if (artifact.isFile() || artifact.isWikiNotes() || artifact.isWikiPage()) {
			processContent(doc, artifact, servletContext);
		}

		return doc;
	}

	protected void processContent(Document doc, ArtifactDto document, ServletContext servletContext) {
		final long start_time;
		final long end_time;
		String artifactTitle = StringUtils.defaultString(document.getName());
		try {
			File file = documentScc.checkout(null, document);
			// The long length is cast to int before the inherited size check.
			if (isTooLarge((int)file.length())) {
				logger.warn("Skipping large document id: " + document.getId() + " <" + artifactTitle + "> size: "
						+ NumberFormat.getInstance().format(file.length()));
			} else if (file.length() <= 1){
				logger.info("Empty document: " + artifactTitle + " id: " + document.getId());
			} else {
				// Because the whole title is replaced, the mime lookup and the error messages
				// below see ".wki" instead of the artifact name.
				if ((document.getTypeId() != null) && ((document.getTypeId().intValue() == 6) || (document.getTypeId().intValue() == 7) || (document.getTypeId().intValue() == 8))) {
					// forcefully use the ".wki" extension for these artifact types
					artifactTitle = ".wki";
				}
				String mimeType = servletContext.getMimeType(artifactTitle.toLowerCase());
				// With no mime type mapping, the content is neither parsed nor logged.
				if (StringUtils.isNotBlank(mimeType)) {
					BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
					// Timing covers only the parse, not the checkout.
					start_time = System.currentTimeMillis();
					Document documentContent = null;
					try {
						documentContent = mimeTypeDocumentHandler.getDocument(mimeType, inputStream);
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException ex) {
								//ignore
							}
						}
					}
					end_time = System.currentTimeMillis();

					if (documentContent != null) {
						String body = documentContent.get("text");
						// Empty or missing bodies add no field.
						if (body != null && body.length() != 0) {
							doc.add(createField("text", body, Field.Store.NO, Field.Index.ANALYZED, 1.0f));
						}
					}
					
					NumberFormat fmt = NumberFormat.getInstance();
					fmt.setMinimumFractionDigits(1);
					fmt.setMaximumFractionDigits(1);
					// Elapsed milliseconds are shown as seconds with one decimal, so 1234 ms
					// prints as "1.2".
					logger.info("Indexing document: " + document.getName() + " id: " + document.getId() + " mime: " + mimeType + " time: " + fmt.format((end_time-start_time)/1000f) + " sec.");
				}
			}
		} catch (DocumentHandlerException ex) {
    		String msg = "DocumentHandlerException doc_id: " + document.getId() + " title: " + artifactTitle;
			logger.warn(msg, ex);
		} catch (DocumentSccException ex) {
			//ignore
		} catch (Throwable ex) {
    		String msg = "Exception doc_id: " + document.getId() + " title: " + artifactTitle;
			logger.error(msg, ex);
		}
	}

}
