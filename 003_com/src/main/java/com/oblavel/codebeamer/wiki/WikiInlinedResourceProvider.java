/*
 * Singleton that turns a reference string from wiki markup into the codeBeamer object it names,
 * that object's URL, or its binary content. Each lookup parses the string with ImageReference,
 * resolves it through the current user's EntityCache and throws WikiException when no DTO results.
 * The stream method chooses a source by type: artifacts come through ArtifactManager, comment
 * attachments through BinaryContentDao. Both collaborators are injected by setters and must be set
 * before streaming.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.wiki.refs.ImageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Resolves documents and attachments referenced from wiki markup for inlining.
 */
public class WikiInlinedResourceProvider {
	
	private static WikiInlinedResourceProvider instance = new WikiInlinedResourceProvider();

	private ArtifactManager artifactManager;
	
	private BinaryContentDao binaryContentDao;

	private WikiInlinedResourceProvider() {
		// private constructor to prevent creating instances
	}

	public static WikiInlinedResourceProvider getInstance() {
		return instance;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}
	
	public IdentifiableDto getArtifactOrAttachmentByReference(CodeBeamerWikiContext context, String reference) throws WikiException {
		// resolve reference
		ImageReference image = ImageReference.parse(context, reference, null);
		// Resolution runs before getDto is read; a null reference and a null DTO both end in the
		// WikiException below.
		EntityCache.getInstance(context.getUser()).resolve(image.getReference());
		IdentifiableDto object = (IdentifiableDto)( image.getReference() != null ? image.getReference().getDto() : null);
		if (object == null) {
			throw new WikiException("Illegal document or attachment reference \"" + reference + "\".");
		}
		return object;
	}

	public String getArtifactOrAttachmentUrlByReference(CodeBeamerWikiContext context, String reference) throws WikiException {
		String url = null;
		// In external-link mode the fixed EXTERNAL_URL is returned without parsing, so the
		// reference is not checked at all.
		if (context.isUseExternalLinks()) {
			url = ImageReference.EXTERNAL_URL;
		} else {
			// resolve reference
			ImageReference image = ImageReference.parse(context, reference, null);
			EntityCache.getInstance(context.getUser()).resolve(image.getReference());
			ReferableDto object = image.getReference() != null ? image.getReference().getDto() : null;
			if (object == null) {
				throw new WikiException("Illegal document or attachment reference \"" + reference + "\".");
			}
			// retrieve URL
			url = image.getUrl(context, object);
		}
		return url;
	}

	public InputStream getArtifactOrAttachmentInputStreamByReference(CodeBeamerWikiContext context, String reference) throws WikiException, DocumentSccException {
		// resolve reference
		InputStream in = null;
		IdentifiableDto object = getArtifactOrAttachmentByReference(context, reference);
		if (object instanceof ArtifactDto) {
			// artifact: retrieve by ArtifactManager
			byte[] bytes = artifactManager.download(context.getUser(), (ArtifactDto)object, null);
			if (bytes != null) {
				in = new ByteArrayInputStream(bytes);
			}
		} else if (object instanceof ArtifactCommentDto) {
			// attachment: retrieve by BinaryContentDao
			BinaryStreamDto binaryStream = binaryContentDao.loadArtifactCommentBlob((ArtifactCommentDto)object);
			if (binaryStream != null) {
				in = binaryStream.getInputStream();
			}
		}
		// Returns null for any other DTO type or when no content was found. Callers must check for
		// null and close the stream.
		return in;
	}

}
