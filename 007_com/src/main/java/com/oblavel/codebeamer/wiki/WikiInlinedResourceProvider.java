/*
 * Turns a wiki reference string into the object it names, a URL for it, or a content stream,
 * through one shared instance. Each lookup parses the reference as an image reference, resolves it
 * through the current user's entity cache, then reads the resolved object, throwing a
 * WikiException when there is none. The stream lookup reuses the object lookup and needs
 * setArtifactManager to have been called first.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.wiki.refs.ImageReference;

import java.io.InputStream;

public class WikiInlinedResourceProvider
{
	/**
	 * Created eagerly; the artifact manager is injected afterwards through setArtifactManager.
	 */
	private static WikiInlinedResourceProvider instance = new WikiInlinedResourceProvider();
	private ArtifactManager artifactManager;

	private WikiInlinedResourceProvider()
	{
		// private
	}

	public static WikiInlinedResourceProvider getInstance()
	{
		return instance;
	}

	public void setArtifactManager(ArtifactManager artifactManager)
	{
		this.artifactManager = artifactManager;
	}

	public IdentifiableDto getArtifactOrAttachmentByReference(CodeBeamerWikiContext context, String reference) throws WikiException
	{
		ImageReference image = ImageReference.parse(context, reference, null);

		// Resolve runs before getDto is read, so the lookup on the next line sees the cache's
		// result for this user.
		EntityCache.getInstance(context.getUser()).resolve(image.getReference());
		IdentifiableDto object = ((IdentifiableDto) (image.getReference() != null ? image.getReference().getDto() : null));

		if (object == null)
		{
			throw new WikiException("Illegal document or attachment reference \"" + reference + "\".");
		}

		return object;
	}

	public String getArtifactOrAttachmentUrlByReference(CodeBeamerWikiContext context, String reference) throws WikiException
	{
		String url = null;
		// In external-link mode the reference is neither parsed nor checked, and every reference
		// yields the same fixed external URL.
		if (context.isUseExternalLinks())
		{
			url = ImageReference.EXTERNAL_URL;
		}
		else
		{
			ImageReference image = ImageReference.parse(context, reference, null);

			EntityCache.getInstance(context.getUser()).resolve(image.getReference());
			ReferableDto object = image.getReference() != null ? image.getReference().getDto() : null;

			if (object == null)
			{
				throw new WikiException("Illegal document or attachment reference \"" + reference + "\".");
			}
			url = image.getUrl(context, object, null);
		}
		return url;
	}

	public InputStream getArtifactOrAttachmentInputStreamByReference(CodeBeamerWikiContext context, String reference) throws WikiException
	{
		InputStream in = null;
		IdentifiableDto object = getArtifactOrAttachmentByReference(context, reference);
		// Only artifacts have their content read; any other object, or an artifact without
		// content, yields null, and the caller owns any returned stream.
		if (object instanceof ArtifactDto)
		{
			final BinaryStreamDto content = artifactManager.getContent(context.getUser(), (ArtifactDto) object, null);
			if (content != null)
			{
				in = content.getInputStream();
			}
		}
		return in;
	}
}
